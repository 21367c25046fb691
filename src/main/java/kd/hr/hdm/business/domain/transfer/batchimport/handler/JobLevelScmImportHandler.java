/*
 * Resolves each transfer row's job level scheme number to a scheme id and reconciles it with the
 * scheme implied by the evaluation job. When evaluation info is controlled by post data, the
 * scheme may instead come from the position or standard position. cacheNumnbers gathers scheme
 * numbers per row. The function returned by listAllIdByNumber adds the numbers collected by the
 * position and standard position handlers and fetches ids and creating organizations in one
 * external call. number2Id then validates the scheme, writes the scheme id back, may clear the job
 * level, and fills a blank job level organization.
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

public class JobLevelScmImportHandler extends AbstractImportHandler {
    private static final Log LOGGER = LogFactory.getLog(JobLevelScmImportHandler.class);
    /**
     * Holds the distinct scheme numbers typed in the rows; the set drops duplicates, so each
     * number is queried once.
     */
    private final Set<String> jobLevelScmNumberSet = new HashSet<>(16);
    // key=职级方案number value=jobLevelScmId
    private final Map<String, Long> jobLevelNumberAndIdMap = new HashMap<>(16);
    /**
     * Maps a scheme id to the id of the organization that created it, which is used to default
     * ajoborg.
     */
    private final Map<Long,Long> jobLevelScmIdAndCrateOrgId = new HashMap<>(0);
    private static final String ERROR_SCENE = "jobLevelScm2Id";
    public JobLevelScmImportHandler(TransferEntryImportNumberToIdBO transferEntryImportNumberToIdBO) {
        super(transferEntryImportNumberToIdBO);
    }

    @Override
    public void cacheNumnbers(EntryImportWrapper entryImportWrapper) {
        JSONObject jsonObject = entryImportWrapper.getJsonObject();
        String number = getJsonBaseDataDyNumber(jsonObject, "ajoblevelscm");

        // Blank scheme numbers are not queried; number2Id derives a scheme for such rows later.
        if (HRStringUtils.isEmpty(number)) {
            return;
        }
        this.jobLevelScmNumberSet.add(number);
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> listAllIdByNumber() {
        // The position and standard position handlers' number sets must already be filled when
        // this runs, because their numbers are merged into the same query.
        return entryImportWrappers -> {
            // 岗位不受任职信息控制评定职级无法查询出来
            PositionImportHandler positionimporthandler = (PositionImportHandler) entryImportNumberToIdBO.getExecuteHandler().get(PositionImportHandler.class.getSimpleName());
            StpositionImportHandler stdPositionImportHandler = (StpositionImportHandler) entryImportNumberToIdBO.getExecuteHandler().get(StpositionImportHandler.class.getSimpleName());
            Set<String> positionNoRelJobLevelScmNumberSet = positionimporthandler.getNoRelJobLevelScmNumberSet();
            Set<String> StdPositionNoRelJobLevelScmNumberSet = stdPositionImportHandler.getNoRelJobLevelScmNumberSet();
            // The union of three sets lets one call cover both the schemes typed by users and
            // those needed for position-driven ranges.
            Set<String> queryJobLevelScmNumberSet = new HashSet<>(16);
            queryJobLevelScmNumberSet.addAll(positionNoRelJobLevelScmNumberSet);
            queryJobLevelScmNumberSet.addAll(StdPositionNoRelJobLevelScmNumberSet);
            queryJobLevelScmNumberSet.addAll(jobLevelScmNumberSet);
            if (!queryJobLevelScmNumberSet.isEmpty()){
                Map<String, Object> jobLevelScmInfo = JobExternalService.getInstance().invokeGetJobLevelScmIdByNumberMap(queryJobLevelScmNumberSet);
                // Success requires a code equal to the boxed Integer 200. Any other code, or a
                // null response, marks an error on every row that has a scheme cell; rows without
                // one are left alone.
                if (jobLevelScmInfo != null && jobLevelScmInfo.get("code").equals(200)){
                    List<Map<String, Object>> jobLevelData = (List<Map<String, Object>>) jobLevelScmInfo.get("data");
                    // A later entry with the same number or id overwrites an earlier one.
                    for (Map<String, Object> temp : jobLevelData) {
                        String jobLevelNumber = (String)temp.get("number");
                        Long jobLevelScmId = (Long) temp.get("boid");
                        Long createOrg = (Long) temp.get("createorg");
                        jobLevelScmIdAndCrateOrgId.put(jobLevelScmId,createOrg);
                        jobLevelNumberAndIdMap.put(jobLevelNumber,jobLevelScmId);
                    }
                }else{
                    entryImportWrappers.forEach(temp ->{
                        if (temp.getJsonObject().getJSONObject("ajoblevelscm")!=null) {
                            temp.setCompleteValidResult(ERROR_SCENE,
                                    ResManager.loadKDString("职级方案编码无匹配的基础资料。","JobLevelScmImportHandler_0",
                                            "hr-hdm-business"));
                        }
                    });
                }
            }
            return entryImportWrappers;
        };
    }



    @Override
    public void number2Id(EntryImportWrapper entryImportWrapper) {
        JSONObject jsonObject = entryImportWrapper.getJsonObject();
        String postPattern = jsonObject.getString("postpattern");
        long evaluationJobId = getJsonBaseDataDyId(jsonObject, "aevaluationjob");
        String aJobLevelScmNumber = getJsonBaseDataDyNumber(jsonObject, "ajoblevelscm");
        boolean evaluationJobIsCtr = entryImportWrapper.isEvaluationJobIsCtr();
        EvaluationJobImportHandler evaluationJobImportHandler = (EvaluationJobImportHandler) entryImportNumberToIdBO.getExecuteHandler().get(EvaluationJobImportHandler.class.getSimpleName());
        // Creating-organization ids per evaluation job, used below to default the job level
        // organization.
        Map<Long, Long> jobIdAndCrateOrgIdMap = evaluationJobImportHandler.getJobIdAndCrateOrgIdMap();

        // 调动后信息的职级方案 = 调动后评定信息受任职信息控制 ? 任职信息,岗位,(标准岗位).(岗位/标准岗位受或者不受任职信息控制时候对应的职级方案):调动后评定职位.(受任职信息控制的职级方案)
        Map<Long, Long> jobIdAndJobLevelScmIdMap = evaluationJobImportHandler.getJobIdAndJobLevelScmIdMap();
        // The derived scheme is computed before the typed scheme is checked, so both branches
        // below can compare against it or fill from it. A value of 0 means no scheme could be
        // derived.
        long relativeJobLevelScmId = getRelativeJobLevelScmId(jsonObject, jobIdAndJobLevelScmIdMap, postPattern, evaluationJobId, evaluationJobIsCtr);

        if(HRStringUtils.isNotEmpty(aJobLevelScmNumber)){
            // A number missing from the query result maps to 0 and is reported as having no
            // matching base data.
            long inputJobLevelScmId = Optional.ofNullable(this.jobLevelNumberAndIdMap.get(aJobLevelScmNumber)).orElse(0L);
            if (inputJobLevelScmId == 0) {
                entryImportWrapper.setCompleteValidResult(ERROR_SCENE, ResManager.loadKDString("职级方案编码无匹配的基础资料。", "JobLevelScmImportHandler_0", "hr-hdm-business"));
                return;
            }
            // A mismatch counts only when a scheme was derived or an evaluation job was given. For
            // example, if the typed scheme resolves to 7 and the evaluation job maps to 9, the
            // error is set and the row is overwritten with 9. If nothing was derived and there is
            // no evaluation job, 7 is kept.
            if (relativeJobLevelScmId != inputJobLevelScmId && (relativeJobLevelScmId != 0L || evaluationJobId != 0L)) {
                // Controlled rows get a message naming the post pattern through %1$S, which prints
                // the argument upper-cased. Other rows get the evaluation job mismatch message.
                String validResult = evaluationJobIsCtr
                    ? String.format(
                        Locale.ROOT,
                        ResManager.loadKDString("已配置评定信息受任职信息控制，查询出的“%1$S”关联的职级方案与填写的不一致。", "JobLevelScmImportHandler_2", "hr-hdm-business"),
                        postPattern)
                    : ResManager.loadKDString("调动后职级方案与调动后评定职位不匹配。", "JobLevelScmImportHandler_1", "hr-hdm-business");
                entryImportWrapper.setCompleteValidResult(ERROR_SCENE, validResult);
                // The derived scheme is written even though an error was recorded, and it may be
                // the id 0.
                jsonObject.put("ajoblevelscm", JsonObjectUtil.genJSONObject.apply(relativeJobLevelScmId));
                // 当找不到职级方案，且评定信息受任职控制
                if (relativeJobLevelScmId == 0L && evaluationJobIsCtr){
                    // When no scheme can be derived under control, the job level is cleared as
                    // well.
                    jsonObject.put("ajoblevel", null);
                }
                // Returning here skips the organization defaulting below.
                return;

            } else {
                // 回写职级方案
                jsonObject.put("ajoblevelscm", JsonObjectUtil.genJSONObject.apply(inputJobLevelScmId));
            }
        }else{

            // 职级方案为空，但存在调动后评定职位或者调动后评定信息受任职信息控制
            if (relativeJobLevelScmId != 0L ) {
                // A blank typed scheme is filled from the derived one.
                jsonObject.put("ajoblevelscm", JsonObjectUtil.genJSONObject.apply(relativeJobLevelScmId));
            }else if (evaluationJobId != 0L || evaluationJobIsCtr){
                // When a scheme was expected from an evaluation job or from controlled post data
                // but none was found, the job level is cleared instead.
                jsonObject.put("ajoblevel", null);
            }
        }

        // 回写职级组织：评定职位有对应职级方案时取评定职位的创建组织，否则根据职级方案获取创建组织
        long aJobLevelScmId = 0L;
        // The test checks the scheme map, not the organization map. A job that has a scheme but no
        // organization entry yields 0, so no defaulting happens; the value taken here is an
        // organization id.
        if (jobIdAndJobLevelScmIdMap.containsKey(evaluationJobId)){
            aJobLevelScmId = Optional.ofNullable(jobIdAndCrateOrgIdMap.get(evaluationJobId)).orElse(0L);
        } else{
            // Otherwise the organization comes from the creator of the scheme now on the row,
            // which is either the typed or the derived scheme. An unresolved scheme gives 0.
            aJobLevelScmId = Optional.ofNullable(jobLevelScmIdAndCrateOrgId.get(getJsonBaseDataDyId(jsonObject, "ajoblevelscm"))).orElse(0L);
        }

        // An organization the user already filled is kept, and a value of 0 leaves the field
        // untouched.
        if(jsonObject.get("ajoborg")== null && aJobLevelScmId != 0L){
            jsonObject.put("ajoborg", JsonObjectUtil.genJSONObject.apply(aJobLevelScmId));
        }



    }

    /**
     * 优先取评定职位对应的职级方案；
     * 取不到且评定信息受任职信息控制时，按岗位或标准岗位获取
     * */
    private long getRelativeJobLevelScmId(JSONObject jsonObject, Map<Long, Long> jobIdAndJobLevelScmIdMap, String postPattern, long evaluationJobId, boolean evaluationJobIsCtr) {

        // The evaluation job's mapping is tried first; 0 means no scheme was found.
        long jobLevelScmId = 0;
        if (evaluationJobId != 0){
            jobLevelScmId = Optional.ofNullable(jobIdAndJobLevelScmIdMap.get(evaluationJobId)).orElse(0L);
        }

        // The position-based lookup runs only when the evaluation job gave nothing and evaluation
        // info is controlled by post data.
        if (jobLevelScmId == 0 && evaluationJobIsCtr) {
            // 任职信息受控，信息受岗位or标准岗位控制
            if (HRStringUtils.equals(postPattern,ResManager.loadKDString("岗位","EntryImportDataBuilder_11",
                    "hr-hdm-business"))){
                // The position's scheme comes from the position handler's map, keyed by the
                // aposition id; a missing entry yields 0.
                PositionImportHandler positionimporthandler = (PositionImportHandler) entryImportNumberToIdBO.getExecuteHandler().get(PositionImportHandler.class.getSimpleName());
                Map<Long, Long> positionIdAndJobLevelScmIdMap = positionimporthandler.getNoRelJobPositionIdAndJobLevelScmIdMap();
                long aPositionId = getJsonBaseDataDyId(jsonObject, "aposition");
                jobLevelScmId = Optional.ofNullable(positionIdAndJobLevelScmIdMap.get(aPositionId)).orElse(0L);

            }else if (HRStringUtils.equals(postPattern,ResManager.loadKDString("标准岗位","EntryImportDataBuilder_7",
                    "hr-hdm-business"))){
                // The standard position's scheme comes from its handler's map, keyed by the
                // astposition id; a missing entry yields 0.
                StpositionImportHandler stdPositionImportHandler = (StpositionImportHandler) entryImportNumberToIdBO.getExecuteHandler().get(StpositionImportHandler.class.getSimpleName());
                long aStdPositionId = getJsonBaseDataDyId(jsonObject, "astposition");
                Map<Long, Long> stdPositionIdAndJobLevelScmIdMap = stdPositionImportHandler.getNoRelJobStdPositionIdAndJobLevelScmIdMap();
                jobLevelScmId = Optional.ofNullable(stdPositionIdAndJobLevelScmIdMap.get(aStdPositionId)).orElse(0L);
            }

        }

        // A postpattern that matches neither label leaves the result at 0.
        return jobLevelScmId;
    }

    /**
     * Returns the live set rather than a copy.
     */
    public Set<String> getJobLevelScmNumberSet() {
        return jobLevelScmNumberSet;
    }

    public Map<String, Long> getJobLevelNumberAndIdMap() {
        return jobLevelNumberAndIdMap;
    }
}
