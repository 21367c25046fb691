/*
 * Resolves the transfer-in position number of rows whose "postpattern" equals the localized
 * position value, and gathers each position's org, job and, for positions without a job, job level
 * and grade scheme data. cacheNumnbers collects distinct "aposition" numbers and clears the job
 * fields of those rows. The listAllIdByNumber function then queries position history twice, first
 * by number to get ids and then by those ids for details, and fills the maps keyed by position id.
 * number2Id writes position and job ids per row and checks that the position belongs to the row's
 * "aorg", which must already hold an id. All maps are instance state read after the batch phase,
 * by number2Id and through the getters.
 */
package kd.hr.hdm.business.domain.transfer.batchimport.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.common.batch.AbstractImportHandler;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;
import kd.hr.hdm.business.common.batch.JsonObjectUtil;
import kd.hr.hdm.business.domain.service.hbpm.IHBPMService;
import kd.hr.hdm.business.domain.transfer.batchimport.TransferEntryImportNumberToIdBO;
import kd.hr.hdm.business.domain.transfer.service.external.AdminOrgExternalService;

public class PositionImportHandler extends AbstractImportHandler {
    private static final Log LOGGER = LogFactory.getLog(PositionImportHandler.class);
    private final Set<String> positionNumbers = new HashSet<>(16);
    /**
     * Position number to position id, built from the "boid" values of the first history query.
     */
    private final Map<String, Long> positionNumberAndIdMap = new HashMap<>(16);
    /**
     * Position id to job id; a job id of 0 is treated as "no job" by the batch phase and
     * number2Id.
     */
    private final Map<Long, Long> positionAndJobIdMap = new HashMap<>(0);
    /**
     * Filled only when the batch's evaluation flag is set and the position has a nonzero job.
     */
    private final Map<Long, String> positionJobIdAndNumberMap = new HashMap<>(0);
    /**
     * Position id to its admin org id, used by number2Id to check the position belongs to the
     * row's org.
     */
    private final Map<Long, Long> positionAndOrgIdMap = new HashMap<>(16);
    /**
     * This and the following scheme maps and sets are filled only for positions whose job id is 0,
     * and only when the evaluation flag is set.
     */
    private final Map<Long, Long> noRelJobPositionIdAndJobLevelScmIdMap = new HashMap<>(0);
    private final Map<Long, Long> noRelJobPositionIdAndJobGradeScmIdMap = new HashMap<>(0);
    private final Set<String> noRelJobLevelScmNumberSet = new HashSet<>(0);
    private final Set<String> noRelJobGradeScmNumberSet = new HashSet<>(0);
    /**
     * Position id to the ids of the allowed job levels in its scheme; absent when the scheme has
     * no ranges.
     */
    private final Map<Long, List<Long>> noRelJobLevelRangMap = new HashMap<>(0);
    private final Map<Long, List<Long>> noRelJobGradeRangMap = new HashMap<>(0);
    private static final String ERROR_SCENE = "positionNumber2Id";

    public PositionImportHandler(TransferEntryImportNumberToIdBO transferEntryImportNumberToIdBO) {
        super(transferEntryImportNumberToIdBO);
    }


    @Override
    public void cacheNumnbers(EntryImportWrapper entryImportWrapper) {
        JSONObject jsonObject = entryImportWrapper.getJsonObject();
        String number = getJsonBaseDataDyNumber(jsonObject, "aposition");
        String postPattern = jsonObject.getString("postpattern");
        // Rows with another postpattern or no number are skipped and keep their job fields.
        if (HRStringUtils.equals(postPattern, ResManager.loadKDString("岗位", "EntryImportNumberToIdBO_0", "hr-hdm-business", new Object[0])) && HRStringUtils.isNotEmpty(number)) {
            // These are cleared before any lookup; number2Id later writes "ajob" from the
            // position's job.
            jsonObject.put("ajob",null);
            jsonObject.put("astposition",null);
            positionNumbers.add(number);
        }
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> listAllIdByNumber() {
        return importSource -> {
            try {
                LOGGER.info("start PositionImportHandler listAllIdByNumber");
                // With nothing to look up, every map stays empty and number2Id reports each
                // position row as unmatched.
                if (positionNumbers.isEmpty()) {
                    return importSource;
                }
                AdminOrgExternalService adminOrgExternalService = AdminOrgExternalService.getInstance();
                // The first query is by number, dated now; its "data" list is turned into a
                // number-to-id map.
                Map<String, Object> positionHisSimpleInfo = adminOrgExternalService.queryPositionHisByNumber(new ArrayList<>(positionNumbers), new Date());
                if (positionHisSimpleInfo == null) {
                    LOGGER.warn("PositionImportHandler listAllIdByNumber positionHisSimpleInfo is null");
                    return importSource;
                }
                Object positionHisSimpleData = positionHisSimpleInfo.get("data");
                if (positionHisSimpleData == null) {
                    LOGGER.warn("PositionImportHandler listAllIdByNumber positionHisSimpleData is null");
                    return importSource;
                }
                List<Map<String, Object>> dataList = (List<Map<String, Object>>)positionHisSimpleData;
                Map<String, Long> positionMap = hisBaseDataMapToNumberBoIdGroupMap(dataList);
                positionNumberAndIdMap.putAll(positionMap);
                // The second query uses the resolved ids to fetch history details such as job and
                // admin org.
                Map<String, Object> positionHisInfo = adminOrgExternalService.invokeQueryPositionHis(new ArrayList<>(positionMap.values()), new Date());
                Map<String, List<Map<String, Object>>> positionHisData = (Map<String, List<Map<String, Object>>>)positionHisInfo.get("data");
                // An early return here leaves the id map filled but positionAndOrgIdMap empty, so
                // number2Id then fails every position row on the org membership check.
                if (positionHisData == null) {
                    LOGGER.warn("PositionImportHandler positionHisData is null");
                    return importSource;
                }
                List<Map<String, Object>> hisData = positionHisData.get("hisdata");
                if (hisData == null) {
                    LOGGER.warn("PositionImportHandler hisData is null");
                    return importSource;
                }
                // The flag is read from the first row only and applies to the whole batch.
                boolean evaluationJobIsCtr = importSource.get(0).isEvaluationJobIsCtr();
                Set<Long> noJobPositionIds = new HashSet<>(16);
                hisData.forEach(temp -> {
                    Long positionId = (Long) temp.get("boid");
                    Long jobId = (Long) temp.get("job");
                    String jobNumber = (String) temp.get("jobVnumber");
                    Long adminOrgId = (Long) temp.get("adminorg");
                    positionAndOrgIdMap.put(positionId, adminOrgId);
                    positionAndJobIdMap.put(positionId, jobId);
                    if (evaluationJobIsCtr) {
                        // Example: with the flag set, a record with job 0 puts its position into
                        // noJobPositionIds, while job 7 maps 7 to its job number.
                        if (jobId != 0) {
                            positionJobIdAndNumberMap.put(jobId, jobNumber);
                        } else {
                            noJobPositionIds.add(positionId);
                        }
                    }
                });
                if (noJobPositionIds.size() > 0) {
                    List<Long> noJobPositionIdList = new ArrayList<>(noJobPositionIds);
                    // One call covers all positions without a job; the result maps each position
                    // id to its level and grade data.
                    Map<Long, Object> noJobPositionData = IHBPMService.getInstance().queryJobLevelGradeRangeAndScmByPositionVersion(noJobPositionIdList, null);
                    if (noJobPositionData != null) {
                        noJobPositionData.forEach((positionId, jobLevelGradeRangeAndScmData) -> {
                            Map<String, Object> jobLevelGradeRangeAndScm = (Map<String, Object>)jobLevelGradeRangeAndScmData;
                            // 不关联岗位职等
                            Map<String, Object> jobGradeData = (Map<String, Object>)jobLevelGradeRangeAndScm.get("jobGradeData");
                            if (jobGradeData != null) {
                                Long jobGradeScmId = (Long) jobGradeData.get("id");
                                // A scheme id that is null or 0 is skipped, so that position gets
                                // no grade scheme entry.
                                if (jobGradeScmId != null && jobGradeScmId != 0) {
                                    String jobGradeScmNumber = (String) jobGradeData.get("number");
                                    List<DynamicObject> jobGradeRang = (List<DynamicObject>)jobGradeData.get("ranges");
                                    noRelJobPositionIdAndJobGradeScmIdMap.put(positionId, jobGradeScmId);
                                    noRelJobGradeScmNumberSet.add(jobGradeScmNumber);
                                    if (CollectionUtils.isNotEmpty(jobGradeRang)) {
                                        // Each range object becomes its "id"; ranges with ids 11
                                        // and 12 give the list [11, 12].
                                        List<Long> jobGradeIds = jobGradeRang.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                                        noRelJobGradeRangMap.put(positionId, jobGradeIds);
                                    }
                                }
                            }
                            // 不关联岗位职级
                            Map<String, Object> jobLevelData = (Map<String, Object>)jobLevelGradeRangeAndScm.get("jobLevelData");
                            if (jobLevelData != null) {
                               Long jobLevelScmId = (Long) jobLevelData.get("id");
                                // Same handling as the grade scheme above, applied to the job
                                // level scheme.
                                if (jobLevelScmId != null && jobLevelScmId != 0) {
                                    String jobLevelScmNumber = (String) jobLevelData.get("number");
                                    List<DynamicObject> jobLevelRang = (List<DynamicObject>)jobLevelData.get("ranges");
                                    noRelJobPositionIdAndJobLevelScmIdMap.put(positionId, jobLevelScmId);
                                    noRelJobLevelScmNumberSet.add(jobLevelScmNumber);
                                    if (CollectionUtils.isNotEmpty(jobLevelRang)) {
                                        List<Long> jobLevelIds = jobLevelRang.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                                        noRelJobLevelRangMap.put(positionId, jobLevelIds);
                                    }
                                }
                            }
                        });
                    }
                }
                LOGGER.info("end PositionImportHandler listAllIdByNumber");
            } catch (Exception e) {
                LOGGER.error("EntryImportSerivceImpl PositionImportHandler listAllIdByNumber error ", e);
                LOGGER.error("EntryImportSerivceImpl PositionImportHandler listAllIdByNumber invokeParam : {}", importSource.toString());
                // On failure every row with a non-empty position number gets the no-match message
                // containing that number, whatever its postpattern.
                importSource.forEach(temp -> {
                    JSONObject jsonObject = temp.getJsonObject();
                    String number = getJsonBaseDataDyNumber(jsonObject, "aposition");
                    if (HRStringUtils.isNotEmpty(number)) {
                        temp.setCompleteValidResult(ERROR_SCENE, String.format(Locale.ROOT, ResManager.loadKDString("没有匹配到编码为“%1$s”对应的调入岗位ID，请检查。", "EntryImportNumberToIdBO_4", "hr-hdm-business", new Object[0]), number));
                    }
                });
                return importSource;
            } finally {
                // Logs the collected state after every path, including the early returns and the
                // catch.
                LOGGER.info("PositionImportHandler positionAndJobIdMap:{}", positionAndJobIdMap);
                LOGGER.info("PositionImportHandler positionJobIdAndNumberMap:{}", positionJobIdAndNumberMap);
                LOGGER.info("PositionImportHandler noRelJobPositionIdAndJobLevelScmIdMap:{}", noRelJobPositionIdAndJobLevelScmIdMap);
                LOGGER.info("PositionImportHandler noRelJobPositionIdAndJobGradeScmIdMap:{}", noRelJobPositionIdAndJobGradeScmIdMap);
                LOGGER.info("PositionImportHandler noRelJobLevelScmNumberSet:{}", noRelJobLevelScmNumberSet);
                LOGGER.info("PositionImportHandler noRelJobGradeScmNumberSet:{}", noRelJobGradeScmNumberSet);
                LOGGER.info("PositionImportHandler noRelJobLevelRangMap:{}", noRelJobLevelRangMap);
                LOGGER.info("PositionImportHandler noRelJobGradeRangMap:{}", noRelJobGradeRangMap);
            }
            return importSource;
        };
    }

    @Override
    public void number2Id(EntryImportWrapper entryImportWrapper) {
        LOGGER.info("start PositionImportHandler number2Id");
        JSONObject jsonObject = entryImportWrapper.getJsonObject();
        String postPattern = jsonObject.getString("postpattern");
        // Rows with another postpattern are left untouched, matching the filter in cacheNumnbers.
        if (!HRStringUtils.equals(postPattern, ResManager.loadKDString("岗位", "EntryImportNumberToIdBO_0", "hr-hdm-business", new Object[0]))) {
            return;
        }
        String number = getJsonBaseDataDyNumber(jsonObject, "aposition");
        try {
            Long positionId = positionNumberAndIdMap.get(number);
            if (positionId == null) {
                // The number is inserted into the message's %1$s placeholder with Locale.ROOT.
                entryImportWrapper.setCompleteValidResult(ERROR_SCENE, String.format(Locale.ROOT, ResManager.loadKDString("没有匹配到编码为“%1$s”对应的调入岗位ID，请检查。", "EntryImportNumberToIdBO_4", "hr-hdm-business", new Object[0]), number));
                return;
            }
            jsonObject.put("aposition", JsonObjectUtil.genJSONObject.apply(positionId));
            jsonObject.put("arealityposition", JsonObjectUtil.genJSONObject.apply(positionId));
            // 转换后的标识
            long aOrgId = getJsonBaseDataDyId(jsonObject, "aorg");
            Long positionOrgId = positionAndOrgIdMap.get(positionId);
            // Example: position org 100 against row org 200, or no org recorded, sets the
            // membership result and stops before any job field is written.
            if (positionOrgId == null || positionOrgId != aOrgId) {
                entryImportWrapper.setCompleteValidResult("validatePositionBelongsToOrg", ResManager.loadKDString("调入部门下不存在所填写的调入岗位。", "EntryImportDataBuilder_6", "hr-hdm-business", new Object[0]));
                return;
            }
            // A position without a recorded job gets job id 0, which is still written as an id
            // object.
            Long jobId = Optional.ofNullable(positionAndJobIdMap.get(positionId)).orElse(0L);
            JSONObject jobJson = JsonObjectUtil.genJSONObject.apply(jobId);
            jsonObject.put("ajob",jobJson);
            jsonObject.put("arealityjob",jobJson);
            Long jobLevelScmId = Optional.ofNullable(noRelJobPositionIdAndJobLevelScmIdMap.get(positionId)).orElse(0L);
            Long jobGradeScmId = Optional.ofNullable(noRelJobPositionIdAndJobGradeScmIdMap.get(positionId)).orElse(0L);
            // 岗位无职位且无职级、职等方案时该值设置false
            if (jobId == 0 && jobLevelScmId == 0 && jobGradeScmId == 0) {
                entryImportWrapper.setEvaluationJobIsCtr(false);
            }
            LOGGER.info("end PositionImportHandler number2Id positionId:{}", positionId);
        } catch (Exception e) {
            LOGGER.error("PositionImportHandler number2Id error:", e);
            // Any exception is reported to the row with the same message as a missing position.
            entryImportWrapper.setCompleteValidResult(ERROR_SCENE, String.format(Locale.ROOT, ResManager.loadKDString("没有匹配到编码为“%1$s”对应的调入岗位ID，请检查。", "EntryImportNumberToIdBO_4", "hr-hdm-business", new Object[0]), number));
        }
    }

    /**
     * This and the other getters return the live internal collections, so changes made through
     * them are seen by number2Id.
     */
    public Set<String> getPositionNumbers() {
        return positionNumbers;
    }

    public Map<String, Long> getPositionNumberAndIdMap() {
        return positionNumberAndIdMap;
    }

    public Map<Long, Long> getPositionAndJobIdMap() {
        return positionAndJobIdMap;
    }

    public Map<Long, String> getPositionJobIdAndNumberMap() {
        return positionJobIdAndNumberMap;
    }

    public Map<Long, Long> getNoRelJobPositionIdAndJobLevelScmIdMap() {
        return noRelJobPositionIdAndJobLevelScmIdMap;
    }

    public Map<Long, Long> getNoRelJobPositionIdAndJobGradeScmIdMap() {
        return noRelJobPositionIdAndJobGradeScmIdMap;
    }

    public Set<String> getNoRelJobLevelScmNumberSet() {
        return noRelJobLevelScmNumberSet;
    }

    public Set<String> getNoRelJobGradeScmNumberSet() {
        return noRelJobGradeScmNumberSet;
    }

    public Map<Long, List<Long>> getNoRelJobLevelRangMap() {
        return noRelJobLevelRangMap;
    }

    public Map<Long, List<Long>> getNoRelJobGradeRangMap() {
        return noRelJobGradeRangMap;
    }
}
