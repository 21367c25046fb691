/*
 * Resolves the after-transfer job grade scheme of each imported transfer row from its number to an
 * id, checks it against the scheme tied to the row's evaluation job, position or standard
 * position, and fills in the job organization. cacheNumnbers gathers scheme numbers row by row.
 * The function from listAllIdByNumber joins them with the scheme numbers held by the position and
 * standard position handlers, queries them all in one call, and fills the number-to-id and
 * id-to-create-org maps. number2Id then rewrites each row from those maps and the evaluation job
 * handler's maps, so it must run after the query function.
 */
package kd.hr.hdm.business.domain.transfer.batchimport.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.common.batch.AbstractImportHandler;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;
import kd.hr.hdm.business.common.batch.JsonObjectUtil;
import kd.hr.hdm.business.domain.transfer.batchimport.TransferEntryImportNumberToIdBO;
import kd.hr.hdm.business.domain.transfer.service.external.JobExternalService;

/**
 * 描述：职等方案需要从基础数据处理，因为不是选择的基础数据，所以先缓存number->id，再修改id的值
 */
public class JobGradeScmImportHandler extends AbstractImportHandler {


    private final static Log LOGGER = LogFactory.getLog(JobGradeScmImportHandler.class);

    /**
     * Numbers from the rows' ajobgradescm field; being a set, a number used by many rows is
     * queried only once.
     */
    private final Set<String> jobGradeScmNumberSet = new HashSet<>(16);

    /**
     * Scheme number to scheme id (the returned boid), filled by the query function and read by
     * number2Id; stays empty when the query fails or is skipped.
     */
    private final Map<String, Long> jobGradeNumberAndIdMap = new HashMap<>(16);

    /**
     * 职等方案id与其创建组织id的映射
     */
    private final Map<Long,Long> jobGradeScmIdAndCrateOrgId = new HashMap<>(0);

    /**
     * 报错显示入口
     */
    private static final String ERROR_SCENE = "jobgradescmNumber2Id";

    /**
     * 描述：构造器
     *
     * @param transferEntryImportNumberToIdBO transferEntryImportNumberToIdBO
     */
    public JobGradeScmImportHandler(TransferEntryImportNumberToIdBO transferEntryImportNumberToIdBO) {
        super(transferEntryImportNumberToIdBO);
    }

    /**
     * 描述：缓存number
     *
     * @param entryImportWrapper entryImportWrapper
     */
    @Override
    public void cacheNumnbers(EntryImportWrapper entryImportWrapper) {
        JSONObject jsonObject = entryImportWrapper.getJsonObject();
        // An empty number means the row gave no scheme, so nothing is cached for it.
        String number = this.getJsonBaseDataDyNumber(jsonObject, "ajobgradescm");
        if (HRStringUtils.isEmpty(number)) {
            return;
        }
        jobGradeScmNumberSet.add(number);
    }

    /**
     * 根据缓存的number查询对应的职等方案id
     *
     * @return Function，入参为导入数据集合，返回值为处理后的导入数据集合
     */
    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> listAllIdByNumber() {
        return entryImportWrappers -> {
            // Sibling handlers are looked up by name in the shared registry; their sets are read
            // at the time the function runs, so whatever they have gathered by then is included in
            // the query.
            PositionImportHandler positionimporthandler = (PositionImportHandler) entryImportNumberToIdBO.getExecuteHandler().get("PositionImportHandler");
            StpositionImportHandler stdPositionImportHandler = (StpositionImportHandler) entryImportNumberToIdBO.getExecuteHandler().get("StpositionImportHandler");
            Set<String> positionNoRelJobGradeScmNumberSet = positionimporthandler.getNoRelJobGradeScmNumberSet();
            Set<String> StdPositionNoRelJobGradeScmNumberSet = stdPositionImportHandler.getNoRelJobGradeScmNumberSet();
            // Union of the position, standard position and row-entered numbers, so a single
            // external call serves all three.
            Set<String> queryJobGradeScmNumberSet = new HashSet<>(16);
            queryJobGradeScmNumberSet.addAll(positionNoRelJobGradeScmNumberSet);
            queryJobGradeScmNumberSet.addAll(StdPositionNoRelJobGradeScmNumberSet);
            queryJobGradeScmNumberSet.addAll(jobGradeScmNumberSet);
            // With no numbers the call is skipped; number2Id then flags any row that still has a
            // number, because the map stays empty.
            if (!queryJobGradeScmNumberSet.isEmpty()) {
                Map<String, Object> jobGradeScmInfo = JobExternalService.getInstance().invokeGetJobGradeScmIdByNumberMap(queryJobGradeScmNumberSet);
                // Only a response with code 200 counts as success; a null response or any other
                // code marks every row that has an ajobgradescm object with the no-match error.
                if (jobGradeScmInfo != null && jobGradeScmInfo.get("code").equals(200)) {
                    List<Map<String, Object>> data = (List<Map<String, Object>>) jobGradeScmInfo.get("data");
                    for (Map<String, Object> temp : data) {
                        String jobGradeNumber = (String) temp.get("number");
                        Long jobGradeScmId = (Long) temp.get("boid");
                        Long createOrg = (Long) temp.get("createorg");
                        // If the data repeats a number, the last entry wins in both maps.
                        jobGradeScmIdAndCrateOrgId.put(jobGradeScmId,createOrg);
                        jobGradeNumberAndIdMap.put(jobGradeNumber, jobGradeScmId);
                    }
                } else {
                    entryImportWrappers.forEach(temp -> {
                        if (temp.getJsonObject().getJSONObject("ajobgradescm") != null) {
                            temp.setCompleteValidResult(ERROR_SCENE,
                                    ResManager.loadKDString("职等方案编码无匹配的基础资料。",
                                            "JobGradeScmImportHandler_0", "hr-hdm-business"));
                        }
                    });
                }
            }
            // The same list is returned, with error marks added in place.
            return entryImportWrappers;
        };
    }

    /**
     * 通过缓存的number查对应的id
     *
     * @param entryImportWrapper EntryImportWrapper
     */
    @Override
    public void number2Id(EntryImportWrapper entryImportWrapper) {
        JSONObject jsonObject = entryImportWrapper.getJsonObject();
        String postPattern = jsonObject.getString("postpattern");
        // The code below treats 0 as "no evaluation job".
        long evaluationJobId = getJsonBaseDataDyId(jsonObject, "aevaluationjob");
        String aJobGradeScmNumber = getJsonBaseDataDyNumber(jsonObject, "ajobgradescm");
        boolean evaluationJobIsCtr = entryImportWrapper.isEvaluationJobIsCtr();
        EvaluationJobImportHandler evaluationJobImportHandler = (EvaluationJobImportHandler) entryImportNumberToIdBO.getExecuteHandler().get("EvaluationJobImportHandler");
        Map<Long, Long> jobIdAndCrateOrgIdMap = evaluationJobImportHandler.getJobIdAndCrateOrgIdMap();
        Map<Long, Long> jobIdAndJobGradeScmIdMap = evaluationJobImportHandler.getJobIdAndJobGradeScmIdMap();
        // Scheme the row should have, derived from the evaluation job or, under control, from the
        // position; 0 when none is found.
        long relativeJobLevelScmId = getRelativeJobGradeScmId(jsonObject, jobIdAndJobGradeScmIdMap,
                postPattern, evaluationJobId, evaluationJobIsCtr);
        if (HRStringUtils.isNotEmpty(aJobGradeScmNumber)) {
            // A number missing from the map resolves to 0, which is reported as no match.
            long inputJobLevelScmId = Optional.ofNullable(jobGradeNumberAndIdMap.get(aJobGradeScmNumber)).orElse(0L);
            if (inputJobLevelScmId == 0) {
                entryImportWrapper.setCompleteValidResult(ERROR_SCENE, ResManager.loadKDString("职等方案编码无匹配的基础资料。",
                        "JobGradeScmImportHandler_0", "hr-hdm-business"));
                return;
            }
            // Accepted when the entered scheme equals the derived one, or when nothing is derived
            // and there is no evaluation job. Example: evaluation job 101 is linked to scheme 7
            // and the entered number resolves to 9, so the row gets an error and its scheme is set
            // to 7.
            if (!(relativeJobLevelScmId == inputJobLevelScmId
                    || relativeJobLevelScmId == 0 && evaluationJobId == 0)) {
                String validResult;
                if (evaluationJobIsCtr) {
                    validResult = String.format(Locale.ROOT, ResManager.loadKDString("已配置评定信息受任职信息控制，查询出“%1$S”关联的职等方案与填写的不一致。",
                            "JobGradeScmImportHandler_2", "hr-hdm-business"), postPattern);
                } else {
                    validResult = ResManager.loadKDString("调动后职等方案与调动后评定职位不匹配。",
                            "JobGradeScmImportHandler_1", "hr-hdm-business");
                }
                entryImportWrapper.setCompleteValidResult(ERROR_SCENE, validResult);
                // Even on error the field is overwritten with the derived id (possibly 0), so
                // later steps see the derived scheme rather than the entered one.
                jsonObject.put("ajobgradescm", JsonObjectUtil.genJSONObject.apply(relativeJobLevelScmId));
                if (relativeJobLevelScmId == 0 && evaluationJobIsCtr) {
                    // No derived scheme under control leaves the job grade without a scheme, so it
                    // is cleared.
                    jsonObject.put("ajobgrade", null);
                }
                return;
            }
            jsonObject.put("ajobgradescm", JsonObjectUtil.genJSONObject.apply(inputJobLevelScmId));
        } else {
            // No number entered: fill in the derived scheme, or clear the job grade when an
            // evaluation job or control exists but gives no scheme.
            if (relativeJobLevelScmId != 0) {
                jsonObject.put("ajobgradescm", JsonObjectUtil.genJSONObject.apply(relativeJobLevelScmId));
            } else if (evaluationJobId != 0 || evaluationJobIsCtr) {
                jsonObject.put("ajobgrade", null);
            }
        }
        // Reached only for rows without a scheme error. An evaluation job known to have a scheme
        // supplies its own create org; otherwise the create org of the scheme now stored in
        // ajobgradescm is used.
        Long aJobOrgId;
        if (jobIdAndJobGradeScmIdMap.containsKey(evaluationJobId)) {
            aJobOrgId = Optional.ofNullable(jobIdAndCrateOrgIdMap.get(evaluationJobId)).orElse(0L);
        } else {
            aJobOrgId = Optional.ofNullable(jobGradeScmIdAndCrateOrgId.get(getJsonBaseDataDyId(jsonObject,"ajobgradescm")))
                    .orElse(0L);
        }
        // An organization already present in the row is never overwritten, and 0 means none was
        // found.
        if (jsonObject.get("ajoborg") == null && aJobOrgId != 0) {
            jsonObject.put("ajoborg", JsonObjectUtil.genJSONObject.apply(aJobOrgId));
        }
    }

    /**
     * 获取关联的职等方案id
     *
     * @param jsonObject        导入json数据
     * @param jobIdAndJobGradeScmIdMap 评定职位id与职等方案id的映射
     * @param postPattern       调动后职位模式
     * @param evaluationJobId        调动后评定职位
     * @param evaluationJobIsCtr 评定信息是否受任职信息控制
     * @return long
     */
    private long getRelativeJobGradeScmId(JSONObject jsonObject, Map<Long, Long> jobIdAndJobGradeScmIdMap,
                                          String postPattern, long evaluationJobId, boolean evaluationJobIsCtr) {
        // The evaluation job's scheme takes priority; position and standard position schemes are
        // used only when it yields 0 and the row is under control. The post pattern is matched
        // against the localized mode labels.
        long jobGradeScmId = 0L;
        if (evaluationJobId != 0L) {
            jobGradeScmId = Optional.ofNullable(jobIdAndJobGradeScmIdMap.get(evaluationJobId)).orElse(0L);
        }
        if (jobGradeScmId == 0L && evaluationJobIsCtr) {
            if (HRStringUtils.equals(postPattern,
                    ResManager.loadKDString("岗位", "EntryImportDataBuilder_11", "hr-hdm-business"))) {
                PositionImportHandler positionimporthandler = (PositionImportHandler) entryImportNumberToIdBO.getExecuteHandler().get("PositionImportHandler");
                Map<Long, Long> positionIdAndJobGradeScmIdMap = positionimporthandler.getNoRelJobPositionIdAndJobGradeScmIdMap();
                long aPositionId = getJsonBaseDataDyId(jsonObject, "aposition");
                jobGradeScmId = Optional.ofNullable(positionIdAndJobGradeScmIdMap.get(aPositionId)).orElse(0L);
            } else if (HRStringUtils.equals(postPattern,
                    ResManager.loadKDString("标准岗位", "EntryImportDataBuilder_7", "hr-hdm-business"))) {
                StpositionImportHandler stdPositionImportHandler = (StpositionImportHandler) entryImportNumberToIdBO.getExecuteHandler().get("StpositionImportHandler");
                Map<Long, Long> stdPositionIdAndJobGradeScmIdMap = stdPositionImportHandler.getNoRelJobStdPositionIdAndJobGradeScmIdMap();
                long aStdPositionId = getJsonBaseDataDyId(jsonObject, "astposition");
                jobGradeScmId = Optional.ofNullable(stdPositionIdAndJobGradeScmIdMap.get(aStdPositionId)).orElse(0L);
            }
        }
        // 0 when no source yields a scheme.
        return jobGradeScmId;
    }

    /**
     * Returns the field itself, so callers share the live set.
     */
    public Set<String> getJobGradeScmNumberSet() {
        return jobGradeScmNumberSet;
    }

    public Map<String, Long> getJobGradeNumberAndIdMap() {
        return jobGradeNumberAndIdMap;
    }

}
