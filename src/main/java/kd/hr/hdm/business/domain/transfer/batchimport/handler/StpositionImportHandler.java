/*
 * Turns the incoming standard position numbers on imported transfer rows into ids, fills each
 * row's job from that position, and checks that the position's applicable organization range
 * includes the row's incoming organization. cacheNumnbers runs per row and collects the numbers,
 * and the function from listAllIdByNumber then makes batched remote lookups and fills this
 * instance's maps and sets. number2Id then works per row from those caches alone, so it has to run
 * after the batch function. The range check reads the org number-to-id map held by the handler
 * registered as OrgImportHandler, so that map has to be filled before the batch function runs, or
 * no row passes the check.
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

/**
 * One instance holds the state for one run of number-to-id conversion. Its collections are written
 * by the batch function and read by number2Id, and the getters at the end return these same live
 * collections rather than copies.
 */
public class StpositionImportHandler extends AbstractImportHandler {

    private static final Log LOGGER = LogFactory.getLog(StpositionImportHandler.class);

    /**
     * 调入标准岗位ID集合
     */
    private final List<Long> stdPositionIds = new ArrayList<>(16);

    /**
     * 调入标准岗位number集合
     */
    private final Set<String> stdPositionNumbers = new HashSet<>(16);

    /**
     * 调入标准岗位 number-id
     */
    private final Map<String, Long> stdPositionNumberAdnIdMap = new HashMap<>(16);

    /**
     * 调入标准岗位-岗位
     */
    private final Map<Long, Long> stdPositionAndJobIdMap = new HashMap<>(0);

    /**
     * 调入岗位ID-编号
     */
    private final Map<Long, String> stdPositionJobIdAndNumberMap = new HashMap<>(0);

    /**
     * 标准岗位-适用范围内的组织的集合
     */
    private final Set<String> sdtPositionBelongOrgSet = new HashSet<>(16);

    /**
     * 无关联岗位的标准岗位-任职资格标准 Map
     */
    private final Map<Long, Long> noRelJobStdPositionIdAndJobLevelScmIdMap = new HashMap<>(0);

    /**
     * 无关联岗位的标准岗位-职务等级方案 Map
     */
    private final Map<Long, Long> noRelJobStdPositionIdAndJobGradeScmIdMap = new HashMap<>(0);

    /**
     * 无关联岗位的任职资格标准编号集合
     */
    private final Set<String> noRelJobLevelScmNumberSet = new HashSet<>(0);

    /**
     * 无关联岗位的职务等级方案编号集合
     */
    private final Set<String> noRelJobGradeScmNumberSet = new HashSet<>(0);

    /**
     * 无关联岗位标准岗位中任职资格职级范围id集合
     */
    private final Map<Long, List<Long>> noRelJobLevelRangMap = new HashMap<>(0);

    /**
     * 无关联岗位标准岗位中职务等级id集合
     */
    private final Map<Long, List<Long>> noRelJobGradeRangMap = new HashMap<>(0);

    /**
     * Key under which lookup failures are recorded on a row; the organization range failure in
     * number2Id uses the separate key "validateStdPosition".
     */
    private static final String ERROR_SCENE = "stpositionNumber2Id";

    /**
     * Hands the business object to the parent; listAllIdByNumber later reaches the registered
     * handlers through entryImportNumberToIdBO.
     */
    public StpositionImportHandler(TransferEntryImportNumberToIdBO transferEntryImportNumberToIdBO) {
        super(transferEntryImportNumberToIdBO);
    }

    @Override
    public void cacheNumnbers(EntryImportWrapper entryImportWrapper) {
        // A row is collected only when its postpattern equals the localized standard position
        // label and it carries an incoming standard position number; the label comes from the
        // resource bundle, so the file text has to match the label in the current language.
        JSONObject jsonObject = entryImportWrapper.getJsonObject();
        String number = getJsonBaseDataDyNumber(jsonObject, "astposition");
        String postPattern = jsonObject.getString("postpattern");
        // 标准岗位才需要缓存，同时清空调入职位和岗位
        if(HRStringUtils.equals(postPattern, ResManager.loadKDString("标准岗位",
                "EntryImportNumberToIdBO_2", "hr-hdm-business")) && HRStringUtils.isNotEmpty(number)){
            // The job and position given in the file are dropped for these rows, because number2Id
            // sets the job from the standard position instead; a row that later fails in number2Id
            // keeps these nulls.
            jsonObject.put("ajob",null);
            jsonObject.put("aposition",null);
            // The set removes duplicates, so three rows that share one number add a single entry
            // to the remote query.
            stdPositionNumbers.add(number);
        }
    }

    /**
     * 查询调入标准岗位id及其关联信息
     */
    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> listAllIdByNumber() {
        // The function fills the handler's caches and hands back the same list it received. On
        // each early return the caches stay partly empty, so rows then fail in number2Id, either
        // on a missing id or on the organization range check.
        return (importSource) -> {
            try{
                LOGGER.info("start StpositionImportHandler listAllIdByNumber");
                // With no standard position rows there is nothing to look up, so no remote call is
                // made.
                if (stdPositionNumbers.isEmpty()){
                    return importSource;
                }
                // The number query below passes new Date(), so it resolves the position versions
                // in effect at import time.
                AdminOrgExternalService adminOrgExternalService = AdminOrgExternalService.getInstance();
                // 根据标准岗位编号查询出标准岗位Id和job
                Map<String, Object> stdPositionHisInfo = adminOrgExternalService
                        .queryStdPositionByNumber(new ArrayList<>(stdPositionNumbers), new Date());
                if (stdPositionHisInfo == null){
                    LOGGER.warn("StpositionImportHandler listAllIdByNumber stdPositionHisInfo is null");
                    return importSource;
                }
                Object data = stdPositionHisInfo.get("data");
                if (data == null){
                    LOGGER.warn("StpositionImportHandler listAllIdByNumber data is null");
                    return importSource;
                }
                // The payload is expected to be a list of maps; any other shape throws here, and
                // the catch then marks every row that has a number.
                List<Map<String, Object>> dataList = (List<Map<String, Object>>) data;

                // Numbers that the query does not return get no entry, and number2Id reports those
                // rows one by one.
                Map<String, Long> stdPositionMap = hisBaseDataMapToNumberBoIdGroupMap(dataList);

                // 缓存岗位number与岗位id，补数时使用
                stdPositionNumberAdnIdMap.putAll(stdPositionMap);

                // 查询并缓存岗位Id与岗位关联关系
                Map<String, Object> stdMap = adminOrgExternalService.invokeQueryStandardPosition(new ArrayList<>(stdPositionMap.values()));
                if (stdMap == null){
                    LOGGER.warn("StpositionImportHandler listAllIdByNumber stdMap is null");
                    return importSource;
                }
                Object stdData = stdMap.get("data");
                if (stdData == null){
                    LOGGER.warn("StpositionImportHandler listAllIdByNumber stdData is null");
                    return importSource;
                }
                final List<Map<String, Object>> resultList = (List<Map<String, Object>>) stdData;

                // This return comes after the number-to-id map is filled but before the range
                // check, so rows whose ids were found still fail number2Id on the organization
                // range.
                if (CollectionUtils.isEmpty(resultList)) {
                    LOGGER.warn("StpositionImportHandler listAllIdByNumber resultList is null");
                    return importSource;
                }

                // The evaluation flag is read from the first wrapper only and then governs every
                // position in this batch.
                final boolean evaluationJobIsCtr = importSource.get(0).isEvaluationJobIsCtr();

                Set<Long> noJobStdPositionIds = new HashSet<>(16);

                // A job id of 0 means the position has no linked job. Only with the flag on are
                // job numbers recorded and job-less positions gathered; for example, boid 101 with
                // job 0 goes into noJobStdPositionIds, while boid 102 with job 55 "J1" stores 55
                // -> "J1".
                resultList.forEach(stdPosition -> {
                    Long stdPositionId = (Long) stdPosition.get("boid");
                    Long jobId = (Long) stdPosition.get("job.id");
                    String jobNumber = (String) stdPosition.get("job.number");
                    // 缓存岗位Id与岗位关联关系，补数时使用
                    stdPositionAndJobIdMap.put(stdPositionId, jobId);
                    if (evaluationJobIsCtr){
                        if (jobId != 0L){
                            stdPositionJobIdAndNumberMap.put(jobId,jobNumber);
                        }else {
                            noJobStdPositionIds.add(stdPositionId);
                        }
                    }
                });

                // The scheme lookup below runs only for job-less positions, so the noRel maps stay
                // empty whenever the flag is off or every position has a job.
                if (noJobStdPositionIds.size() > 0){
                    // 查询无岗位标准岗位关联的任职资格标准和职务等级方案 id number 职级范围 职等范围
                    Map<Long, Object> noJobPositionData = IHBPMService.getInstance().queryJobLevelGradeRangeAndScmByStdPositionVersion(new ArrayList<Long>(noJobStdPositionIds),null);
                    if (noJobPositionData != null){

                        // The result is keyed by standard position id, and each value holds a
                        // jobGradeData part and a jobLevelData part that are handled the same way.
                        noJobPositionData.forEach((stdPositionId,jobLevelGradeRangeAndScmData) -> {
                            Map<String,Object> jobLevelGradeRangeAndScm = (Map<String,Object>)jobLevelGradeRangeAndScmData;

                            // A grade scheme is recorded only when its id is present and non-zero.
                            // The ids of its range objects become the position's list; for
                            // example, ranges with ids 7 and 8 give 101 -> [7, 8]. The number set
                            // is shared by all positions, so a scheme used twice appears once.
                            Map<String,Object> jobGradeData = (Map<String,Object>)jobLevelGradeRangeAndScm.get("jobGradeData");
                            if (jobGradeData != null){
                                Long jobGradeScmId = ((Long) jobGradeData.get("id"));
                                if (jobGradeScmId != null && jobGradeScmId != 0L){
                                    String jobGradeScmNumber = ((String) jobGradeData.get("number"));
                                    List<DynamicObject> jobGradeRang = (List<DynamicObject>)jobGradeData.get("ranges");
                                    noRelJobStdPositionIdAndJobGradeScmIdMap.put(stdPositionId,jobGradeScmId);
                                    noRelJobGradeScmNumberSet.add(jobGradeScmNumber);
                                    if (CollectionUtils.isNotEmpty(jobGradeRang)){
                                        List<Long> jobGradeIds = jobGradeRang.stream().map(dy -> {
                                            return dy.getLong("id");
                                        }).collect(Collectors.toList());
                                        noRelJobGradeRangMap.put(stdPositionId,jobGradeIds);
                                    }
                                }
                            }

                            // Same handling as the grade part: the level scheme id, its number and
                            // the ids of its level range are kept only for a non-zero scheme id.
                            Map<String,Object> jobLevelData = (Map<String,Object>)jobLevelGradeRangeAndScm.get("jobLevelData");
                            if (jobLevelData !=null){
                                Long jobLevelScmId = ((Long) jobLevelData.get("id"));
                                if (jobLevelScmId != null && jobLevelScmId != 0L){
                                    String jobLevelScmNumber = ((String) jobLevelData.get("number"));
                                    List<DynamicObject> jobLevelRang = (List<DynamicObject>)jobLevelData.get("ranges");
                                    noRelJobStdPositionIdAndJobLevelScmIdMap.put(stdPositionId,jobLevelScmId);
                                    noRelJobLevelScmNumberSet.add(jobLevelScmNumber);

                                    if (CollectionUtils.isNotEmpty(jobLevelRang)){
                                        List<Long> jobLevelIds = jobLevelRang.stream().map(dy -> {
                                            return dy.getLong("id");
                                        }).collect(Collectors.toList());
                                        noRelJobLevelRangMap.put(stdPositionId,jobLevelIds);
                                    }
                                }
                            }
                        });

                    }
                }

                // 校验岗位适用范围
                if (!stdPositionNumberAdnIdMap.isEmpty()){
                    // The cast expects the handler registered under this name to be an
                    // OrgImportHandler; its org number-to-id map supplies the incoming org ids.
                    OrgImportHandler orgImporthandler = (OrgImportHandler)entryImportNumberToIdBO.getExecuteHandler().get("OrgImportHandler");
                    Map<String, Long> orgNumberAndIdMap = orgImporthandler.getOrgNumberAndIdMap();
                    // The resultList size only sets the starting capacity; one pair is added for
                    // each qualifying row, so rows that share a position and an org are sent more
                    // than once.
                    List<Map<String, Long>> stdPositionAndOrgMapList = new ArrayList<>(resultList.size());
                    importSource.forEach(entryImportWrapper -> {
                        JSONObject jsonObject = entryImportWrapper.getJsonObject();
                        String postPattern = jsonObject.getString("postpattern");
                        if (HRStringUtils.equals(postPattern, ResManager.loadKDString("标准岗位",
                                "EntryImportNumberToIdBO_2", "hr-hdm-business"))) {
                            String aOrgNumber = getJsonBaseDataDyNumber(jsonObject, "aorg");
                            String aStdPositionNumber = getJsonBaseDataDyNumber(jsonObject, "astposition");
                            Long aStdPositionId = stdPositionNumberAdnIdMap.get(aStdPositionNumber);
                            Long aOrgId = orgNumberAndIdMap.get(aOrgNumber);
                            // A pair is built only when both ids are known and non-zero. Rows that
                            // are skipped never reach the belong set, so number2Id rejects them on
                            // the range check.
                            if (aStdPositionId != null && aStdPositionId != 0L && aOrgId != null && aOrgId != 0L) {
                                Map<String, Long> stdPositionAndOrgMap = new HashMap<>(2);
                                stdPositionAndOrgMap.put("orgId", aOrgId);
                                stdPositionAndOrgMap.put("standardPositionId", aStdPositionId);
                                stdPositionAndOrgMapList.add(stdPositionAndOrgMap);
                            }
                        }
                    });
                    if (stdPositionAndOrgMapList.size() > 0){
                        Map<String, Object> validResult = adminOrgExternalService.validStandardPositionAndOrg(stdPositionAndOrgMapList);
                        if (validResult != null){
                            List<Map<String, Object>> validData = (List<Map<String, Object>>)validResult.get("data");
                            if (CollectionUtils.isNotEmpty(validData)){
                                validData.forEach(valid -> {
                                    Long stdPositionId = (Long) valid.get("standardPositionId");
                                    Long orgId = (Long) valid.get("orgId");
                                    Boolean isBelong = (Boolean) valid.get("valide");
                                    // Only pairs that the service marks valide are recorded, as
                                    // "positionId_orgId"; for example, position 101 with org 9
                                    // gives "101_9".
                                    if (stdPositionId != null && stdPositionId != 0L && orgId != null && orgId != 0L && isBelong){
                                        sdtPositionBelongOrgSet.add(String.format("%s_%s",stdPositionId,orgId));
                                    }
                                });
                            }
                        }
                    }
                }
                LOGGER.info("end StpositionImportHandler listAllIdByNumber");
            } catch (Exception e){
                LOGGER.error("EntryImportSerivceImpl StpositionImportHandler listAllIdByNumber error",e);
                LOGGER.error("EntryImportSerivceImpl StpositionImportHandler listAllIdByNumber invokeParam : {}",importSource.toString());
                importSource.forEach(temp -> {
                    JSONObject jsonObject = temp.getJsonObject();
                    String number = getJsonBaseDataDyNumber(jsonObject, "astposition");
                    if (HRStringUtils.isNotEmpty(number)){
                        temp.setCompleteValidResult(ERROR_SCENE, String.format(Locale.ROOT,
                                ResManager.loadKDString("没有匹配到编码为“%1$s”对应的调入标准岗位ID，请检查。","EntryImportNumberToIdBO_5","hr-hdm-business"),
                                number));
                    }
                });
                return importSource;
            } finally {
                LOGGER.info("StpositionImportHandler stdPositionAndJobIdMap:{}",stdPositionAndJobIdMap);
                LOGGER.info("StpositionImportHandler stdPositionJobIdAndNumberMap:{}",stdPositionJobIdAndNumberMap);
                LOGGER.info("StpositionImportHandler noRelJobStdPositionIdAndJobLevelScmIdMap:{}",noRelJobStdPositionIdAndJobLevelScmIdMap);
                LOGGER.info("StpositionImportHandler noRelJobStdPositionIdAndJobGradeScmIdMap:{}",noRelJobStdPositionIdAndJobGradeScmIdMap);
                LOGGER.info("StpositionImportHandler noRelJobLevelScmNumberSet:{}",noRelJobLevelScmNumberSet);
                LOGGER.info("StpositionImportHandler noRelJobGradeScmNumberSet:{}",noRelJobGradeScmNumberSet);
                LOGGER.info("StpositionImportHandler noRelJobLevelRangMap:{}",noRelJobLevelRangMap);
                LOGGER.info("StpositionImportHandler noRelJobGradeRangMap:{}",noRelJobGradeRangMap);
            }
            // Reached only after the try block completes without returning.
            return importSource;
        };
    }

    /**
     * 编号转id
     */
    @Override
    public void number2Id(EntryImportWrapper entryImportWrapper) {
        // Works only from the caches built by the batch function and makes no remote calls. It
        // stops with a message on a missing id or on a failed range check; otherwise it writes the
        // position and job into the row and may turn off the row's evaluation flag.
        LOGGER.info("start StpositionImportHandler number2Id");
        JSONObject jsonObject = entryImportWrapper.getJsonObject();
        String postPattern = jsonObject.getString("postpattern");
        // Rows of any other post pattern are left untouched.
        if (!HRStringUtils.equals(postPattern, ResManager.loadKDString("标准岗位",
                "EntryImportNumberToIdBO_2", "hr-hdm-business"))) {
            return ;
        }

        String number = getJsonBaseDataDyNumber(jsonObject, "astposition");

        Long stdPositionId = stdPositionNumberAdnIdMap.get(number);

        try{
            // The id is null when the batch query did not return this number or when the batch
            // step ended before filling the map.
            if (stdPositionId == null){
                entryImportWrapper.setCompleteValidResult(ERROR_SCENE, String.format(Locale.ROOT,
                        ResManager.loadKDString("没有匹配到编码为“%1$s”对应的调入标准岗位ID，请检查。","EntryImportNumberToIdBO_5","hr-hdm-business"),
                        number));
                return;
            }

            // aorg has to hold an id by now. With a null id the key becomes "101_null", which is
            // never in the set, so the row fails the range check.
            Long aOrgId = getJsonBaseDataDyId(jsonObject, "aorg");
            // The key has to be built in exactly the format written in the batch function's
            // valid-pair loop.
            if (!sdtPositionBelongOrgSet.contains(String.format("%s_%s",stdPositionId,aOrgId))){
                entryImportWrapper.setCompleteValidResult("validateStdPosition",
                        ResManager.loadKDString("导入失败，该调动标准岗位的适用组织范围没有包含调动部门。",
                        "EntryImportDataBuilder_8", "hr-hdm-business"));
                return;
            }

            // The same JSON object goes into both the planned and the actual standard position
            // fields, and the job is handled the same way below.
            JSONObject stdPositionJson = JsonObjectUtil.genJSONObject.apply(stdPositionId);
            jsonObject.put("astposition", stdPositionJson);

            jsonObject.put("arealitystposition", stdPositionJson);


            // A position id with no entry here gives a null job. The comparison with 0L further
            // down then throws, and the catch reports the not-found message.
            Long jobId = stdPositionAndJobIdMap.get(stdPositionId);

            JSONObject jobJson = JsonObjectUtil.genJSONObject.apply(jobId);
            jsonObject.put("ajob", jobJson);
            jsonObject.put("arealityjob", jobJson);


            // A missing entry defaults to 0. That is the case for positions that have a job, for
            // positions without a valid scheme, and for every position when the batch ran with the
            // flag off.
            Long jobLevelScmId = Optional.ofNullable(noRelJobStdPositionIdAndJobLevelScmIdMap.get(stdPositionId)).orElse(0L);
            Long jobGradeScmId = Optional.ofNullable(noRelJobStdPositionIdAndJobGradeScmIdMap.get(stdPositionId)).orElse(0L);
            // The flag is switched off only when there is no job and no scheme of either kind. For
            // example, job 0 with no entries turns it off, while job 0 with grade scheme 12 leaves
            // it on.
            if (jobId == 0L && jobLevelScmId == 0L && jobGradeScmId == 0L){
                entryImportWrapper.setEvaluationJobIsCtr(false);
            }
            LOGGER.info("end StpositionImportHandler number2Id stpositionId:{}",stdPositionId);
        } catch (Exception e){
            LOGGER.error("StpositionImportHandler number2Id error",e);
            entryImportWrapper.setCompleteValidResult(ERROR_SCENE, String.format(Locale.ROOT,
                    ResManager.loadKDString("没有匹配到编码为“%1$s”对应的调入标准岗位ID，请检查。","EntryImportNumberToIdBO_5","hr-hdm-business"),
                    number));
        }
    }

    /**
     * Nothing in this class adds to this list, so it stays as built in this class.
     */
    public List<Long> getStdPositionIds() {
        return stdPositionIds;
    }

    public Set<String> getStdPositionNumbers() {
        return stdPositionNumbers;
    }

    public Map<String, Long> getStdPositionNumberAdnIdMap() {
        return stdPositionNumberAdnIdMap;
    }

    public Map<Long, Long> getStdPositionAndJobIdMap() {
        return stdPositionAndJobIdMap;
    }

    public Map<Long, String> getStdPositionJobIdAndNumberMap() {
        return stdPositionJobIdAndNumberMap;
    }

    /**
     * The four noRel maps and both noRel number sets hold entries only for positions without a
     * linked job, and only when the batch ran with the evaluation flag on.
     */
    public Map<Long,Long> getNoRelJobStdPositionIdAndJobLevelScmIdMap(){
        return noRelJobStdPositionIdAndJobLevelScmIdMap;
    }

    public Map<Long,Long> getNoRelJobStdPositionIdAndJobGradeScmIdMap(){
        return noRelJobStdPositionIdAndJobGradeScmIdMap;
    }

    public Set<String> getNoRelJobLevelScmNumberSet(){
        return noRelJobLevelScmNumberSet;
    }

    public Set<String> getNoRelJobGradeScmNumberSet(){
        return noRelJobGradeScmNumberSet;
    }

    /**
     * Each list holds the ids of the range objects returned for that position's scheme; positions
     * whose scheme had no ranges have no entry.
     */
    public Map<Long,List<Long>> getNoRelJobLevelRangMap(){
        return noRelJobLevelRangMap;
    }

    public Map<Long,List<Long>> getNoRelJobGradeRangMap(){
        return noRelJobGradeRangMap;
    }

}
