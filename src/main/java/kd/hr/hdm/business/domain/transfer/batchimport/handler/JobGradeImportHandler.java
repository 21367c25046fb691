/*
 * Resolves the job grade named on each import row to a grade id within the row's job grade scheme,
 * then checks that id against a grade range. cacheNumnbers runs per row first and collects scheme
 * id and grade name pairs into a shared parameter list. listAllIdByNumber sends the whole list in
 * one external call and fills a map keyed by scheme id joined with grade name. number2Id then
 * looks up each row, puts the id in place of the grade, and checks it against the evaluation job's
 * range. When the row has no evaluation job and its flag is set, it checks the position or
 * standard position range instead. These range maps come from other handlers in the shared handler
 * map, so their batch steps must run before number2Id.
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

/**
 * 职等相关处理
 */
public class JobGradeImportHandler extends AbstractImportHandler {

    private static final Log LOGGER = LogFactory.getLog(JobGradeImportHandler.class);

    /**
     * 外部服务查询参数
     */
    private final List<Map<String, Object>> queryJobGradeInfoParam = new ArrayList<>();

    /**
     * key:方案id+职等名称
     * value:职等id
     */
    private final Map<String, Long> jobGradeScmInfoMap = new HashMap<>();

    /**
     * 错误场景标识
     */
    private static final String ERROR_SCENE = "jobgradenumber2Id";

    public JobGradeImportHandler(TransferEntryImportNumberToIdBO transferEntryImportNumberToIdBO) {
        super(transferEntryImportNumberToIdBO);
    }

    @Override
    public void cacheNumnbers(EntryImportWrapper entryImportWrapper) {
        JSONObject jsonObject = entryImportWrapper.getJsonObject();
        JSONObject jsonObjectJobGrade = jsonObject.getJSONObject("ajobgrade");
        // A row without a grade is skipped, even if a scheme is filled.
        if (jsonObjectJobGrade == null) {
            return;
        }
        //职等方案
        long aJobGradeScmId = getJsonBaseDataDyId(jsonObject, "ajobgradescm");
        // A scheme id of 0 means the scheme is not filled; the row is flagged and adds no query
        // parameter.
        if (aJobGradeScmId == 0L) {
            entryImportWrapper.setCompleteValidResult(ERROR_SCENE, ResManager.loadKDString(
                    "“职等”和“职等方案”需同时填写。", "JobGradeImportHandler_0", "hr-hdm-business", new Object[0]));
            return;
        }
        //职等名称
        String jobGradeName = jsonObjectJobGrade.getString("name");
        //获取查询参数
        Map<String, Object> jobGradeQueryParam = new HashMap<>(2);
        jobGradeQueryParam.put("scmId", aJobGradeScmId);
        jobGradeQueryParam.put("jobgradeName", jobGradeName);
        queryJobGradeInfoParam.add(jobGradeQueryParam);

    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> listAllIdByNumber() {
        return importSource -> {
            //查询职等信息
            try {
                // If no row was cached, no external call is made.
                if (queryJobGradeInfoParam.isEmpty()) {
                    return importSource;
                }
                LOGGER.info("###EntryImportNumberToIdBO.genJobGradeBoid, invokeGetJobLevelRangeByScmId params is :{}", JSONObject.toJSONString(queryJobGradeInfoParam));
                Map<String, Object> result = JobExternalService.getInstance().invokeGetJobGradeRangeByScmId(queryJobGradeInfoParam);
                // The cast assumes "data" holds a list. A missing list fails on stream(), is
                // caught below, and leaves the map unchanged.
                List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");
                /**
                 * 转换成map，key为方案id+职等名称，value为职等id
                 */
                Map<String, Long> scmInfos = data.stream().collect(Collectors.toMap(jobGradeInfo -> {
                    // The key joins the row's scmId value with the grade's localized name, in the
                    // same form as the lookup in number2Id. Any failure logs the row and returns
                    // "", so all such rows share one empty key.
                    try {
                        Long jobGradeId = (Long) jobGradeInfo.get("scmId");
                        DynamicObject jobGrade = (DynamicObject) jobGradeInfo.get("jobgrade");
                        OrmLocaleValue name = (OrmLocaleValue) jobGrade.get("name");
                        return jobGradeId + name.getLocaleValue();
                    } catch (Exception e) {
                        if (jobGradeInfo != null) {
                            LOGGER.error("JobLevelImportHandler listAllIdByNumber foreach error map info :{}", jobGradeInfo.toString());
                        } else {
                            LOGGER.error("JobLevelImportHandler listAllIdByNumber foreach error map is empty");
                        }
                        return "";
                    }
                }, temp -> {
                    // The value is the grade id, or 0 when HRObjectUtils reports the grade empty;
                    // number2Id treats 0 as not found.
                    DynamicObject jobGrade = (DynamicObject) temp.get("jobgrade");
                    return HRObjectUtils.isEmpty(jobGrade) ? 0L : jobGrade.getLong("id");
                }, (k1, k2) -> k1));

                //更新职等scm信息
                jobGradeScmInfoMap.putAll(scmInfos);
            } catch (Exception ex) {
                // A failure is logged and swallowed, and the affected rows then fail the lookup in
                // number2Id with the mismatch message.
                LOGGER.error("JobLevelImportHandler listAllIdByNumber error ", ex);
            }

            // The rows pass through unchanged; this step only fills the map.
            return importSource;
        };
    }

    @Override
    public void number2Id(EntryImportWrapper importWp) {
        LOGGER.info("start genJobGradeName2Id");

        JSONObject jsonObject = importWp.getJsonObject();
        JSONObject aJobGrade = jsonObject.getJSONObject("ajobgrade");
        long aJobGradeScmId = getJsonBaseDataDyId(jsonObject, "ajobgradescm");
        // These rows were already skipped or flagged in cacheNumnbers, so there is nothing to
        // resolve.
        if (aJobGrade == null || aJobGradeScmId == 0L) {
            return;
        }

        String aJobGradeName = aJobGrade.getString("name");

        // Concatenating the long id with the name gives the same key form that listAllIdByNumber
        // built.
        Long jobGradeId = jobGradeScmInfoMap.get(aJobGradeScmId + aJobGradeName);

        // A missing or 0 id means the name was not found in that scheme's results.
        if (jobGradeId == null || jobGradeId == 0L) {
            importWp.setCompleteValidResult(ERROR_SCENE, ResManager.loadKDString(
                    "职等与职等范围不匹配。", "JobGradeImportHandler_1", "hr-hdm-business", new Object[0]));
            return;
        }
        // Puts an id-based grade object in place of the name-based one, so later steps see the
        // resolved id.
        jsonObject.put("ajobgrade", JsonObjectUtil.genJSONObject.apply(jobGradeId));
        boolean evaluationJobIsCtr = importWp.isEvaluationJobIsCtr();
        //获取相关评定职位
        long aEvaluationJobId = getJsonBaseDataDyId(jsonObject, "aevaluationjob");
        // When a row has an evaluation job, its range is the only one checked; position ranges are
        // checked only when no evaluation job is given.
        if (aEvaluationJobId != 0L) {
            EvaluationJobImportHandler evaluationJobImportHandler = (EvaluationJobImportHandler) entryImportNumberToIdBO.getExecuteHandler().get("EvaluationJobImportHandler");
            Map<Long, List<Long>> jobIdAndJobGradeRangeMap = evaluationJobImportHandler.getJobIdAndJobGradeRangeMap();
            //校验评定职等范围
            List<Long> aEvaluationJobGradeRange = jobIdAndJobGradeRangeMap.get(aEvaluationJobId);
            // An empty or missing range passes, and only a non-empty range that lacks the id
            // fails. For example, range [5, 6] with id 7 gives an error, while no range entry
            // means the id is accepted.
            if (CollectionUtils.isNotEmpty(aEvaluationJobGradeRange) && !aEvaluationJobGradeRange.contains(jobGradeId)) {
                importWp.setCompleteValidResult(ERROR_SCENE, ResManager.loadKDString(
                        "职等与职等范围不匹配。", "JobGradeImportHandler_1", "hr-hdm-business", new Object[0]));
            }
        } else if (evaluationJobIsCtr) {

            String postPattern = jsonObject.getString("postpattern");
            // The check compares against a localized label, so postpattern must match that text;
            // any other pattern gets no range check.
            if (HRStringUtils.equals(postPattern, ResManager.loadKDString("岗位", "EntryImportNumberToIdBO_0",
                    "hr-hdm-business", new Object[0]))) {
                PositionImportHandler positionImportHandler = (PositionImportHandler) entryImportNumberToIdBO.getExecuteHandler().get("PositionImportHandler");
                Map<Long, List<Long>> noRelJobGradeRangMap = positionImportHandler.getNoRelJobGradeRangMap();
                long aPositionId = getJsonBaseDataDyId(jsonObject, "aposition");
                // Looks up the range by the row's position id, and a position with no entry
                // passes.
                List<Long> aPositionJobGradeRange = noRelJobGradeRangMap.get(aPositionId);
                if (CollectionUtils.isNotEmpty(aPositionJobGradeRange) && !aPositionJobGradeRange.contains(jobGradeId)) {
                    importWp.setCompleteValidResult(ERROR_SCENE, ResManager.loadKDString(
                            "职等与职等范围不匹配。", "JobGradeImportHandler_1", "hr-hdm-business", new Object[0]));
                }
            } else if (HRStringUtils.equals(postPattern, ResManager.loadKDString("标准岗位", "EntryImportNumberToIdBO_2",
                    "hr-hdm-business", new Object[0]))) {
                StpositionImportHandler stdPositionImportHandler = (StpositionImportHandler) entryImportNumberToIdBO.getExecuteHandler().get("StpositionImportHandler");
                Map<Long, List<Long>> noRelJobGradeRangMap = stdPositionImportHandler.getNoRelJobGradeRangMap();
                long aStdPositionId = getJsonBaseDataDyId(jsonObject, "astposition");
                // Does the same check for standard positions, using the map kept by
                // StpositionImportHandler.
                List<Long> aStdPositionJobGradeRange = noRelJobGradeRangMap.get(aStdPositionId);
                if (CollectionUtils.isNotEmpty(aStdPositionJobGradeRange) && !aStdPositionJobGradeRange.contains(jobGradeId)) {
                    importWp.setCompleteValidResult(ERROR_SCENE, ResManager.loadKDString(
                            "职等与职等范围不匹配。", "JobGradeImportHandler_1", "hr-hdm-business", new Object[0]));
                }
            }
        }

        LOGGER.info("end genJobGradeName2Id");

    }

    /**
     * Returns the live list, so any change to it alters the next batch query.
     */
    public List<Map<String, Object>> getQueryJobGradeInfoParam() {
        return queryJobGradeInfoParam;
    }

    /**
     * Returns the live map that number2Id reads from.
     */
    public Map<String, Long> getJobGradeScmInfoMap() {
        return jobGradeScmInfoMap;
    }

}
