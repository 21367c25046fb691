/*
 * Resolves the job level named in each imported transfer row to a job level id within the row's
 * job level scheme, then checks that id against allowed level ranges. Each row's call to
 * cacheNumnbers adds a scheme id and level name pair to queryJobLevelInfoParam. The function
 * returned by listAllIdByNumber sends all pairs in one external query and fills
 * jobLevelScmInfoMap. number2Id then looks up each row, writes the id back, and checks it against
 * range maps held by the evaluation job, position and standard position handlers, which it fetches
 * from the shared import business object.
 */
package kd.hr.hdm.business.domain.transfer.batchimport.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.common.batch.AbstractImportHandler;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;
import kd.hr.hdm.business.common.batch.JsonObjectUtil;
import kd.hr.hdm.business.domain.transfer.batchimport.TransferEntryImportNumberToIdBO;
import kd.hr.hdm.business.domain.transfer.service.external.JobExternalService;

public class JobLevelImportHandler extends AbstractImportHandler {
    private static final Log LOGGER = LogFactory.getLog(JobLevelImportHandler.class);
    /**
     * Holds one query entry per row that has both a job level and a scheme. Entries are not
     * deduplicated, so two rows with the same pair add two entries.
     */
    private final List<Map<String, Object>> queryJobLevelInfoParam = new ArrayList<>();
    // key=scmid + jobLevelName --> value=jobLevelId
    private final Map<String, Long> jobLevelScmInfoMap = new HashMap<>();
    /**
     * Scene key under which every validation message of this handler is recorded on a row.
     */
    private static final String ERROR_SCENE = "joblevelnumber2Id";
    public JobLevelImportHandler(TransferEntryImportNumberToIdBO transferEntryImportNumberToIdBO) {
        super(transferEntryImportNumberToIdBO);
    }

    @Override
    public void cacheNumnbers(EntryImportWrapper entryImportWrapper) {

        JSONObject jsonObject = entryImportWrapper.getJsonObject();

        // 取职级名称
        JSONObject jobLevel = jsonObject.getJSONObject("ajoblevel");
        // Rows without a job level are skipped and add no query entry; a missing job level is not
        // reported here.
        if (jobLevel == null){
            return;
        }
        // 取职级方案id
        long jobLevelScmId = getJsonBaseDataDyId(jsonObject, "ajoblevelscm");

        // A scheme id of 0 means the scheme cell is empty or unresolved. The row gets the "both
        // must be filled" error and adds no query entry.
        if (jobLevelScmId == 0L) {
            entryImportWrapper.setCompleteValidResult(ERROR_SCENE,
                    ResManager.loadKDString("“职级”和“职级方案”需同时填写。","JobLevelImportHandler_0",
                            "hr-hdm-business"));
            // 职级方案未维护，不处理
            return;
        }

        String jobLevelName = jobLevel.getString("name");

        // The keys "scmId" and "joblevelName" form the parameter map handed to the external job
        // service.
        Map<String, Object> jobGradeQueryParam = new HashMap<>(8);
        jobGradeQueryParam.put("scmId", jobLevelScmId);
        jobGradeQueryParam.put("joblevelName", jobLevelName);
        
        queryJobLevelInfoParam.add(jobGradeQueryParam);
    }


    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> listAllIdByNumber() {
        // The batch step is returned lazily, so jobLevelScmInfoMap is filled only when this
        // function runs, and number2Id relies on it having run. The rows themselves pass through
        // unchanged.
        return importSource -> {
            // With no collected entries, no external call is made and the lookup map keeps
            // whatever it already holds.
            if (queryJobLevelInfoParam.isEmpty()) {
                // 没有需要获取的职级id，不处理
                return importSource;
            }
            LOGGER.info("###EntryImportNumberToIdBO.genJoblevelBoid, invokeGetJobLevelRangeByScmId params is :{}",JSONObject.toJSONString(queryJobLevelInfoParam));
            Map<String, Object> result = JobExternalService.getInstance().invokeGetJobLevelRangeByScmId(queryJobLevelInfoParam);

            List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");

            // The key is the scheme id followed by the level's localized name, so scheme 1001 with
            // name "P3" gives "1001P3", the same form that number2Id builds. If any part is
            // missing or of the wrong type, the error is logged and the key becomes the empty
            // string.
            Map<String, Long> jobLevelInfoMap = data.stream().collect(Collectors.toMap(jobLevelInfo -> {
                try {
                    Long jobLevelId = (Long)jobLevelInfo.get("scmId");
                    DynamicObject jobLevel = (DynamicObject) jobLevelInfo.get("joblevel");
                    OrmLocaleValue name = (OrmLocaleValue)jobLevel.get("name");
                    return jobLevelId + name.getLocaleValue();
                }catch (Exception exception){
                    if(jobLevelInfo != null){
                        LOGGER.error("JobLevelImportHandler listAllIdByNumber foreach error map info :{}",jobLevelInfo.toString());
                    }else{
                        LOGGER.error("JobLevelImportHandler listAllIdByNumber foreach error map is empty");
                    }
                    return "";
                }

            }, temp -> {
                DynamicObject jobLevel =(DynamicObject) temp.get("joblevel");
                return HRObjectUtils.isEmpty(jobLevel) ? 0L : jobLevel.getLong("id");
            }, (k1, k2) -> k1));

            // Results are merged into the instance map rather than replacing it, so entries from
            // earlier runs remain.
            jobLevelScmInfoMap.putAll(jobLevelInfoMap);

            return importSource;
        };
    }


    @Override
    public void number2Id(EntryImportWrapper entryImportWrapper) {
        LOGGER.info("start genJobLevelName2Id");

        JSONObject jsonObject = entryImportWrapper.getJsonObject();

        JSONObject aJobLevel =jsonObject.getJSONObject("ajoblevel");
        long aJobLevelScmId = getJsonBaseDataDyId(jsonObject, "ajoblevelscm");

        // Without both a level and a resolved scheme there is nothing to resolve; cacheNumnbers
        // has already reported a missing scheme.
        if(aJobLevel == null  || aJobLevelScmId == 0L){
            return;
        }

        String aJobLevelName = aJobLevel.getString("name");

        // A long plus a String concatenates, so scheme 1001 with level "P3" looks up "1001P3".
        Long jobLevelId = this.jobLevelScmInfoMap.get(aJobLevelScmId + aJobLevelName);
        // Null means the pair was not returned by the query; 0 means it was returned without a
        // level object.
        if(jobLevelId == null  || jobLevelId == 0 ){
            // 如果职级与职级方案不匹配导致获取不到正确的id需要输出提示信息
            entryImportWrapper.setCompleteValidResult(ERROR_SCENE,
                    ResManager.loadKDString("职级与职级范围不匹配。","JobLevelImportHandler_1",
                            "hr-hdm-business"));
            return;
        } else {
            // The level name object is replaced by one built from the resolved id, so later steps
            // see an id instead of a name.
            jsonObject.put("ajoblevel", JsonObjectUtil.genJSONObject.apply(jobLevelId));
        }
        // 校验职级和评定信息
        // 评定信息是否受任职信息控制
        boolean evaluationJobIsCtr = entryImportWrapper.isEvaluationJobIsCtr();
        long aEvaluationJobId = getJsonBaseDataDyId(jsonObject, "aevaluationjob");

        // When an evaluation job is present, its allowed level range is the only check, and the
        // position checks are skipped.
        if (aEvaluationJobId != 0L){
            EvaluationJobImportHandler evaluationJobImportHandler = (EvaluationJobImportHandler) entryImportNumberToIdBO.getExecuteHandler().get(EvaluationJobImportHandler.class.getSimpleName());
            Map<Long, List<Long>> jobIdAndJobLevelRangeMap = evaluationJobImportHandler.getJobIdAndJobLevelRangeMap();
            List<Long> aEvaluationJobLevelRange = jobIdAndJobLevelRangeMap.get(aEvaluationJobId);
            // An empty or missing range imposes no limit. The error is raised only when a
            // non-empty range lacks the id, and the written id stays in place.
            if (CollectionUtils.isNotEmpty(aEvaluationJobLevelRange) && !aEvaluationJobLevelRange.contains(jobLevelId)) {
                entryImportWrapper.setCompleteValidResult(ERROR_SCENE,
                        ResManager.loadKDString("职级与职级范围不匹配。","JobLevelImportHandler_1",
                                "hr-hdm-business"));
            }
        }else if(evaluationJobIsCtr){
            // The position checks run only when no evaluation job was given and evaluation info is
            // controlled by post data. postpattern holds a localized label that is compared below.
            String postPattern = jsonObject.getString("postpattern");

            // Only rows whose pattern equals the localized label for position are checked here;
            // rows with any other pattern get no range check.
            if (HRStringUtils.equals(postPattern,ResManager.loadKDString("岗位","EntryImportNumberToIdBO_0",
                    "hr-hdm-business"))) {
                PositionImportHandler positionImportHandler = (PositionImportHandler) entryImportNumberToIdBO.getExecuteHandler().get(PositionImportHandler.class.getSimpleName());
                Map<Long, List<Long>> noRelJobLevelRangMap = positionImportHandler.getNoRelJobLevelRangMap();
                long aPositionId = getJsonBaseDataDyId(jsonObject, "aposition");
                List<Long> aPositionJobLevelRange = noRelJobLevelRangMap.get(aPositionId);

                if (CollectionUtils.isNotEmpty(aPositionJobLevelRange) && !aPositionJobLevelRange.contains(jobLevelId)) {
                    entryImportWrapper.setCompleteValidResult(ERROR_SCENE,
                            ResManager.loadKDString("职级与职级范围不匹配。","JobLevelImportHandler_1",
                                    "hr-hdm-business"));
                }

            }else if (HRStringUtils.equals(postPattern,ResManager.loadKDString("标准岗位","EntryImportNumberToIdBO_2",
                    "hr-hdm-business"))){
                // Applies the same range check using the standard position's range, keyed by the
                // astposition id.
                StpositionImportHandler stdPositionImportHandler = (StpositionImportHandler) entryImportNumberToIdBO.getExecuteHandler().get(StpositionImportHandler.class.getSimpleName());
                Map<Long, List<Long>> noRelJobLevelRangMap = stdPositionImportHandler.getNoRelJobLevelRangMap();

                long aStdPositionId = getJsonBaseDataDyId(jsonObject, "astposition");
                List<Long> aStdPositionJobLevelRange = noRelJobLevelRangMap.get(aStdPositionId);

                if (CollectionUtils.isNotEmpty(aStdPositionJobLevelRange) && !aStdPositionJobLevelRange.contains(jobLevelId)) {
                    entryImportWrapper.setCompleteValidResult(ERROR_SCENE,
                            ResManager.loadKDString("职级与职级范围不匹配。","JobLevelImportHandler_1",
                                    "hr-hdm-business"));
                }
            }
        }


        LOGGER.info("end genJobLevelName2Id");
    }

    /**
     * Returns the live list rather than a copy, so a caller that changes it also changes the next
     * query.
     */
    public List<Map<String, Object>> getQueryJobLevelInfoParam() {
        return queryJobLevelInfoParam;
    }

}
