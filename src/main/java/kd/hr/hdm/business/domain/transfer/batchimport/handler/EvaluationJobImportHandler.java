/*
 * Resolves the post-transfer evaluation job column of batch-imported transfer rows from job
 * numbers to ids. When a row is marked as controlled, it checks the job against the row's
 * position, standard position or job. Where job history was found, it fills the job's
 * organization, system, sequence, family and class fields. Work runs in three phases over shared
 * instance maps: cacheNumnbers collects numbers from each row, the function from listAllIdByNumber
 * queries the job services once for them plus the job ids held by the position, standard position
 * and job handlers, and number2Id reads those maps row by row. Failed lookups and checks are
 * recorded on the row under one scene key.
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

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.common.batch.AbstractImportHandler;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;
import kd.hr.hdm.business.common.batch.JsonObjectUtil;
import kd.hr.hdm.business.domain.transfer.batchimport.TransferEntryImportNumberToIdBO;
import kd.hr.hdm.business.domain.transfer.service.external.AdminOrgExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.JobExternalService;

/**
 * Instances hold state for one import run. The maps are only ever added to, never cleared, so
 * values from earlier calls stay visible to later ones.
 */
public class EvaluationJobImportHandler extends AbstractImportHandler {

    private static final Log LOGGER = LogFactory.getLog(EvaluationJobImportHandler.class);
    // 调动后评定职位
    private final Set<String> evaluationJobList = new HashSet<>(0);
    /**
     * Maps a number to a job id and is filled from the job history query. number2Id treats a
     * number missing here as unmatched.
     */
    private final Map<String, Long> evaluationJobMap = new HashMap<>(0);

    // 评定职位id 和 职位历史信息
    private final Map<Long, Map<String, Object>> jobGradeScmInfoMap = new HashMap<>(0);
    /**
     * Maps a job id to the long name of its job class, which is copied into ajobclasstext. An id
     * missing here gives an empty string.
     */
    private final Map<Long, String> jobClassInfoMap = new HashMap<>(0);

    // 评定职位id 和 创建来源组织id
    private final Map<Long, Long> jobIdAndCrateOrgIdMap = new HashMap<>(0);

    // 评定职位id 和 职等方案id
    private final Map<Long, Long> jobIdAndJobGradeScmIdMap = new HashMap<>(0);

    // 评定职位id 和 职级方案id
    private final Map<Long, Long> jobIdAndJobLevelScmIdMap = new HashMap<>(0);

    // 评定职位id 和 职级区间
    private final Map<Long, List<Long>> jobIdAndJobLevelRangeMap = new HashMap<>(0);

    // 评定职位id 和 职等区间
    private final Map<Long, List<Long>> jobIdAndJobGradeRangeMap = new HashMap<>(0);


    /**
     * Scene key passed with every validation message this handler records on a row.
     */
    private static final String ERROR_SCENE = "evaluationJobNumber2Id";

    /**
     * The BO's handler registry is how listAllIdByNumber and number2Id reach the position,
     * standard position and job handlers by name.
     */
    public EvaluationJobImportHandler(TransferEntryImportNumberToIdBO transferEntryImportNumberToIdBO) {
        super(transferEntryImportNumberToIdBO);
    }


    /**
     * Collects the row's evaluation job number, skipping empty ones, and the set keeps each number
     * once. It must run for every row before the listAllIdByNumber function, which only queries
     * numbers already collected.
     */
    @Override
    public void cacheNumnbers(EntryImportWrapper entryImportWrapper) {
        JSONObject jsonObject = entryImportWrapper.getJsonObject();

        String number = getJsonBaseDataDyNumber(jsonObject, "aevaluationjob");
        if(HRStringUtils.isNotEmpty(number)) {
            evaluationJobList.add(number);
        }
    }

    /**
     * Returns a function that runs the batch lookups and returns the same list it was given; rows
     * change only when an exception occurs. The function reads the sibling handlers' maps at the
     * moment it runs, so their job ids are included only if those handlers have already loaded
     * them.
     */
    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> listAllIdByNumber() {
        return importSource -> {
            try {
                LOGGER.info("start EvaluationJobImportHandler listAllIdByNumber");

                JobExternalService jobExternalService = JobExternalService.getInstance();
                // With no numbers collected the history query is skipped, but the grade, level and
                // history lookups still run for the sibling handlers' job ids.
                if (!evaluationJobList.isEmpty()) {
                    Map<String, Object> jobHisSimpleInfo = jobExternalService.invokeQueryJobHisSimpleInfo(new ArrayList<>(evaluationJobList), null);
                    // A null response or missing data ends the function early, before any grade,
                    // level or history lookup, including those for the sibling handlers' jobs. The
                    // finally block still logs the maps.
                    if (jobHisSimpleInfo == null) {
                        LOGGER.warn("EvaluationJobImportHandler listAllIdByNumber jobHisSimpleInfo is null");
                        return importSource;
                    }
                    Object data = jobHisSimpleInfo.get("data");
                    if (data == null) {
                        LOGGER.warn("EvaluationJobImportHandler listAllIdByNumber data is null");
                        return importSource;
                    }
                    // The data entry is cast directly; any other type throws and reaches the
                    // catch, which marks every row that has a number.
                    DynamicObjectCollection collection = (DynamicObjectCollection) data;
                    Map<String, Long> jobInfoMap = hisBaseDataToNumberBoIdGroupMap(collection);
                    evaluationJobMap.putAll(jobInfoMap);
                }

                // Job ids for the lookups come from four sources: resolved evaluation jobs, jobs
                // linked to positions, jobs linked to standard positions, and row jobs resolved by
                // the job handler. The list can hold the same id more than once.
                List<Long> jobIds = new ArrayList<>(evaluationJobMap.values());

                // The handlers are fetched by name and cast, and any failure here lands in the
                // catch block.
                PositionImportHandler positionimporthandler = (PositionImportHandler) entryImportNumberToIdBO.getExecuteHandler().get("PositionImportHandler");
                StpositionImportHandler stdPositionImportHandler = ( StpositionImportHandler) entryImportNumberToIdBO.getExecuteHandler().get("StpositionImportHandler");
                JobImportHandler jobImportHandler = (JobImportHandler)entryImportNumberToIdBO.getExecuteHandler().get("JobImportHandler");

                jobIds.addAll(positionimporthandler.getPositionJobIdAndNumberMap().keySet());
                jobIds.addAll(stdPositionImportHandler.getStdPositionJobIdAndNumberMap().keySet());
                jobIds.addAll(jobImportHandler.getJobNumberAndIdMap().values());


                // Both range queries and the history query use the current date.
                Map<Long, Map<String, Object>> jobGradeResult = jobExternalService.getJobGradeRangeByJobId(jobIds, new Date());
                if(jobGradeResult != null) {
                    jobGradeResult.forEach((jobId, jobGradeInfo) -> {
                        Long jobGradeScmId = (Long) jobGradeInfo.get("jobGradeScmId");

                        // Only non-null, non-zero creation org and scheme ids are stored, so zero
                        // never appears as a value in these maps.
                        Long createOrgId = (Long) jobGradeInfo.get("createOrgId");
                        if(createOrgId != null && createOrgId != 0L) {
                            jobIdAndCrateOrgIdMap.put(jobId, createOrgId);
                        }

                        if(jobGradeScmId != null && jobGradeScmId  != 0L) {
                            jobIdAndJobGradeScmIdMap.put(jobId, jobGradeScmId);
                        }

                        // Each range entry contributes its jobGradeId in list order; a null or
                        // empty range leaves the job without an entry.
                        List<Map<String, Object>> jobGradeRang = (List<Map<String, Object>>) jobGradeInfo.get("jobGradeRange");

                        if(CollectionUtils.isNotEmpty(jobGradeRang)) {
                            List<Long> jobGradeIds = jobGradeRang.stream().map(dy -> (Long)dy.get("jobGradeId")).collect(Collectors.toList());
                            jobIdAndJobGradeRangeMap.put(jobId, jobGradeIds);
                        }
                    });
                }


                Map<Long, Map<String, Object>> jobLevelResult = jobExternalService.getJobLevelRangeByJobId(jobIds, new Date());

                if(jobLevelResult != null) {
                    jobLevelResult.forEach((jobId, jobLevelInfo) -> {
                        Long jobLevelScmId = (Long) jobLevelInfo.get("jobLevelScmId");

                        // Level results are processed after grade results, so for a job present in
                        // both, the creation org stored here replaces the one taken from grades.
                        Long createOrgId = (Long) jobLevelInfo.get("createOrgId");
                        if(createOrgId != null && createOrgId != 0L) {
                            jobIdAndCrateOrgIdMap.put(jobId, createOrgId);
                        }

                        if(jobLevelScmId != null && jobLevelScmId  != 0L) {
                            jobIdAndJobLevelScmIdMap.put(jobId, jobLevelScmId);
                        }

                        List<Map<String, Object>> jobLevelRang = (List<Map<String, Object>>) jobLevelInfo.get("jobLevelRange");

                        if(CollectionUtils.isNotEmpty(jobLevelRang)) {
                            List<Long> jobLevelIds = jobLevelRang.stream().map(dy -> (Long)dy.get("jobLevelId")).collect(Collectors.toList());
                            jobIdAndJobLevelRangeMap.put(jobId, jobLevelIds);
                        }
                    });
                }


                // Current job history supplies the org, system, sequence, family and class ids
                // that number2Id copies into the row.
                Map<String, Object> jobHisInfoMap = AdminOrgExternalService.getInstance().invokeSelectJobHisinfo(jobIds, new Date());
                if (jobHisInfoMap != null) {
                    List<Map<String, Object>> jobHisInfoData = (List<Map<String, Object>>) jobHisInfoMap.get("data");
                    if (CollectionUtils.isNotEmpty(jobHisInfoData)) {

                        // History rows are keyed by boid. The merge function keeps the first row
                        // for a repeated boid, where toMap without it would throw
                        // IllegalStateException.
                        Map<Long, Map<String, Object>> jobGradeScmInfoMap = jobHisInfoData.stream()
                                .collect(Collectors.toMap(temp -> ((Long) temp.get("boid")), temp -> temp, (v1, v2) -> v1));
                        this.jobGradeScmInfoMap.putAll(jobGradeScmInfoMap);
                    }

                    // Class names are queried whenever the history response is non-null, even if
                    // its data list was empty.
                    Map<Long, String> jobClassInfoMap = jobExternalService.invokeGetJobClassLongNameByJobAndBsed(jobIds, new Date());
                    if (jobClassInfoMap != null) {
                        this.jobClassInfoMap.putAll(jobClassInfoMap);
                    }
                }

                LOGGER.info("end EvaluationJobImportHandler listAllIdByNumber");

            }catch (Exception e) {
                // Any exception in the lookups marks every row that has an evaluation job number
                // as unmatched. Rows without a number are left unchanged, and map entries filled
                // before the failure are kept.
                LOGGER.error("EntryImportSerivceImpl EvaluationJobImportHandler listAllIdByNumber error ", e);
                LOGGER.error("EntryImportSerivceImpl EvaluationJobImportHandler listAllIdByNumber invokeParam : {}", importSource.toString());
                importSource.forEach(temp -> {
                    JSONObject jsonObject = temp.getJsonObject();

                    String number = getJsonBaseDataDyNumber(jsonObject, "aevaluationjob");

                    if(HRStringUtils.isNotEmpty(number)) {
                        temp.setCompleteValidResult(ERROR_SCENE, String.format(Locale.ROOT,
                                ResManager.loadKDString("没有匹配到编码为“%1$s”对应的调动后评定职位ID，请检查。",
                                        "EntryImportNumberToIdBO_9", "hr-hdm-business", new Object[0]), number));
                    }

                });
            } finally {
                // Runs on every path, including the early returns, and logs the state that the
                // rows will be resolved against.
                LOGGER.info("EvaluationJobImportHandler evaluationJobMap:{}", evaluationJobMap);
                LOGGER.info("EvaluationJobImportHandler jobIdAndCrateOrgIdMap:{}", jobIdAndCrateOrgIdMap);
                LOGGER.info("EvaluationJobImportHandler jobIdAndJobGradeScmIdMap:{}", jobIdAndJobGradeScmIdMap);
                LOGGER.info("EvaluationJobImportHandler jobIdAndJobLevelScmIdMap:{}", jobIdAndJobLevelScmIdMap);
                LOGGER.info("EvaluationJobImportHandler jobIdAndJobGradeRangeMap:{}", jobIdAndJobGradeRangeMap);
                LOGGER.info("EvaluationJobImportHandler jobIdAndJobLevelRangeMap:{}", jobIdAndJobLevelRangeMap);
            }
            return importSource;
        };
    }


    /**
     * Works on one row using the maps filled by listAllIdByNumber, so that function must have run
     * first. It replaces the number with its id, applies the controlled checks, then copies job
     * details. Each failing check records a message and returns, skipping the later steps.
     */
    @Override
    public void number2Id(EntryImportWrapper entryImportWrapper) {
        LOGGER.info("start EvaluationJobImportHandler number2Id");

        JSONObject importJson = entryImportWrapper.getJsonObject();

        String number = getJsonBaseDataDyNumber(importJson, "aevaluationjob");
        try {

            // For example, a row with number J01 that is missing from evaluationJobMap resolves to
            // 0, gets the no-match message and returns with the number left in place. An empty
            // number skips this step.
            long inputEvaluationJobId = 0L;
            if (HRStringUtils.isNotEmpty(number)) {
                inputEvaluationJobId = (long) Optional.ofNullable(evaluationJobMap.get(number)).orElse(0L);
                if (inputEvaluationJobId == 0L) {
                    entryImportWrapper.setCompleteValidResult(ERROR_SCENE, String.format(Locale.ROOT,
                            ResManager.loadKDString("没有匹配到编码为“%1$s”对应的调动后评定职位ID，请检查。",
                                    "EntryImportNumberToIdBO_9", "hr-hdm-business", new Object[0]), number));
                    return;
                }
                importJson.put("aevaluationjob", JsonObjectUtil.genJSONObject.apply(inputEvaluationJobId));
            }


            //调动后评定职位受控时，按岗位、标准岗位或职位带入并校验
            if(entryImportWrapper.isEvaluationJobIsCtr()) {

                // The row is read after the replacement above, so inputAEvaluationJobId holds the
                // resolved id when a number was given; 0 is treated as not filled.
                JSONObject jsonObject = entryImportWrapper.getJsonObject();

                // Compared with the localized texts for position and standard position; any other
                // value takes the job branch.
                String postPattern = jsonObject.getString("postpattern");
                long inputAEvaluationJobId = getJsonBaseDataDyId(jsonObject, "aevaluationjob");

                // 岗位
                if (HRStringUtils.equals(postPattern, ResManager.loadKDString("岗位", "EntryImportDataBuilder_11", "hr-hdm-business"))) {
                    PositionImportHandler positionimporthandler = (PositionImportHandler) entryImportNumberToIdBO.getExecuteHandler().get("PositionImportHandler");
                    Map<Long, Long> positionAndJobIdMap = positionimporthandler.getPositionAndJobIdMap();
                    Map<Long, String> positionJobIdAndNumberMap = positionimporthandler.getPositionJobIdAndNumberMap();

                    // The position's linked job replaces the evaluation job before the mismatch
                    // check. For example, a position linked to job 5 with job 7 filled leaves 5 in
                    // the row and records an error naming the post pattern and job 5's number.
                    long aPositionId = getJsonBaseDataDyId(importJson, "aposition");
                    long positionRelJobId = (long) Optional.ofNullable(positionAndJobIdMap.get(aPositionId)).orElse(0L);
                    if (positionRelJobId != 0L) {
                        importJson.put("aevaluationjob", JsonObjectUtil.genJSONObject.apply(positionRelJobId));

                        String positionRelJobIdNumber = positionJobIdAndNumberMap.get(positionRelJobId);
                        if(inputAEvaluationJobId != 0L && positionRelJobId != inputAEvaluationJobId) {
                            entryImportWrapper.setCompleteValidResult(ERROR_SCENE, String.format(Locale.ROOT,
                                    ResManager.loadKDString("调入“%1$s”关联的职位为“%2$s”，与填写的调动后评定职位不一致。",
                                            "EntryImportDataBuilder_21", "hr-hdm-business", new Object[0]),postPattern, positionRelJobIdNumber));
                            return;
                        }

                    } else if (inputAEvaluationJobId != 0L){
                        //兼容岗位没有关联的职位的情况
                        Map<Long, Long> noRelJobPositionIdAndJobGradeScmIdMap = positionimporthandler.getNoRelJobPositionIdAndJobGradeScmIdMap();
                        // For a position without a linked job, a filled evaluation job is rejected
                        // and cleared when the position has a grade or level scheme. With neither
                        // scheme it is kept as filled, and a position with no job and nothing
                        // filled changes nothing.
                        long positionRelJobGradeScmId = (long) Optional.ofNullable(noRelJobPositionIdAndJobGradeScmIdMap.get(aPositionId)).orElse(0L);
                        Map<Long, Long> noRelJobPositionIdAndJobLevelScmIdMap = positionimporthandler.getNoRelJobPositionIdAndJobLevelScmIdMap();
                        long positionRelJobLevelScmId = (long) Optional.ofNullable(noRelJobPositionIdAndJobLevelScmIdMap.get(aPositionId)).orElse(0L);

                        // 填写了评定职位 但是岗位没有关联职位，评定职位置空
                        if(positionRelJobGradeScmId != 0L || positionRelJobLevelScmId != 0L) {
                            entryImportWrapper.setCompleteValidResult(ERROR_SCENE, String.format(Locale.ROOT,
                                    ResManager.loadKDString("调入“%1$s”关联的职位为“%2$s”，与填写的调动后评定职位不一致。",
                                            "EntryImportDataBuilder_21", "hr-hdm-business", new Object[0]),postPattern, ResManager.loadKDString("空", "EntryImportDataBuilder_10", "hr-hdm-business", new Object[0])));

                            // The row keeps no evaluation job, and the return skips the detail
                            // fill below.
                            importJson.put("aevaluationjob", null);

                            return;

                        }


                    }
                // 标准岗位
                } else if (HRStringUtils.equals(postPattern, ResManager.loadKDString("标准岗位", "EntryImportDataBuilder_7", "hr-hdm-business"))) {

                    // Follows the same rules as the position branch, using the standard position
                    // id from astposition and the standard position handler's maps.
                    StpositionImportHandler stdPositionImportHandler = (StpositionImportHandler) entryImportNumberToIdBO.getExecuteHandler().get("StpositionImportHandler");
                    Map<Long, Long> stdPositionAndJobIdMap = stdPositionImportHandler.getStdPositionAndJobIdMap();
                    Map<Long, String> stdPositionJobIdAndNumberMap = stdPositionImportHandler.getStdPositionJobIdAndNumberMap();

                    long aStdPositionId = getJsonBaseDataDyId(importJson, "astposition");
                    long stdPositionRelJobId = (long) Optional.ofNullable(stdPositionAndJobIdMap.get(aStdPositionId)).orElse(0L);
                    if (stdPositionRelJobId != 0L) {
                        importJson.put("aevaluationjob", JsonObjectUtil.genJSONObject.apply(stdPositionRelJobId));
                        String stdPositionRelJobIdNumber = stdPositionJobIdAndNumberMap.get(stdPositionRelJobId);
                        if(inputAEvaluationJobId != 0L && stdPositionRelJobId != inputAEvaluationJobId) {

                            entryImportWrapper.setCompleteValidResult(ERROR_SCENE, String.format(Locale.ROOT,
                                    ResManager.loadKDString("调入“%1$s”关联的职位为“%2$s”，与填写的调动后评定职位不一致。",
                                            "EntryImportDataBuilder_21", "hr-hdm-business", new Object[0]),postPattern, stdPositionRelJobIdNumber));
                            return;
                        }
                    } else if (inputAEvaluationJobId != 0L){

                        //兼容标准岗位没有关联的职位的情况
                        Map<Long, Long> noRelJobStdPositionIdAndJobGradeScmIdMap =stdPositionImportHandler.getNoRelJobStdPositionIdAndJobGradeScmIdMap();
                        long stdPositionRelJobGradeScmId = (long) Optional.ofNullable(noRelJobStdPositionIdAndJobGradeScmIdMap.get(aStdPositionId)).orElse(0L);
                        Map<Long, Long> noRelJobStdPositionIdAndJobLevelScmIdMap = stdPositionImportHandler.getNoRelJobStdPositionIdAndJobLevelScmIdMap();
                        long stdPositionRelJobLevelScmId = (long) Optional.ofNullable(noRelJobStdPositionIdAndJobLevelScmIdMap.get(aStdPositionId)).orElse(0L);

                        // 填写了评定职位 但是标准岗位没有关联职位，评定职位置空
                        if(stdPositionRelJobGradeScmId != 0L || stdPositionRelJobLevelScmId != 0L) {
                            entryImportWrapper.setCompleteValidResult(ERROR_SCENE, String.format(Locale.ROOT,
                                    ResManager.loadKDString("调入“%1$s”关联的职位为“%2$s”，与填写的调动后评定职位不一致。",
                                            "EntryImportDataBuilder_21", "hr-hdm-business", new Object[0]), postPattern, ResManager.loadKDString("空", "EntryImportDataBuilder_10", "hr-hdm-business", new Object[0])));

                            importJson.put("aevaluationjob", null);

                            return;
                        }
                    }

                    // 无岗位，按职位带入
                } else {

                    // ajob must be present with an id here; otherwise the exception is caught
                    // below and reported with the no-match message.
                    JSONObject aJob = jsonObject.getJSONObject("ajob");
                    long aJobId = aJob.getLong("id");
                    JobImportHandler jobImportHandler = (JobImportHandler) entryImportNumberToIdBO.getExecuteHandler().get("JobImportHandler");
                    Map<Long, String> jobIdAndNumberMap = jobImportHandler.getJobIdAndNumberMap();
                    String aJobNumber = jobIdAndNumberMap.get(aJobId);

                    // An unfilled evaluation job defaults to the row's job. A filled one that
                    // differs is rejected, and the message names the job's number in both places.
                    if(inputAEvaluationJobId == 0L) {
                        importJson.put("aevaluationjob", JsonObjectUtil.genJSONObject.apply(aJobId)); // 未填写时评定职位取任职职位
                    } else if(aJobId != inputEvaluationJobId){
                        //填写的评定职位与任职职位不一致
                        entryImportWrapper.setCompleteValidResult(ERROR_SCENE, String.format(Locale.ROOT,
                                ResManager.loadKDString("已配置评定信息受任职信息控制，即员工任职到“%1$s”，评定职位也应为“%2$s”。",
                                        "EntryImportNumberToIdBO_10", "hr-hdm-business", new Object[0]), aJobNumber, aJobNumber));
                        return;
                    }
                }
            }

            // Runs for every row that passed the checks, whether the id came from the number, a
            // position, a standard position or the job.
            long aEvaluationJob = getJsonBaseDataDyId(importJson, "aevaluationjob");
            if (aEvaluationJob != 0L) {
                // Details are copied only when history was found for this id. The ids are wrapped
                // the same way as the evaluation job, and a missing class name gives an empty
                // text.
                Map<String, Object> jobInfo = jobGradeScmInfoMap.get(aEvaluationJob);
                if(jobInfo != null) {
                    importJson.put("ajoborg", JsonObjectUtil.genJSONObject.apply((Long) jobInfo.get("createorg"))); // 创建组织
                    importJson.put("ajobscm", JsonObjectUtil.genJSONObject.apply((Long) jobInfo.get("jobscmhrid"))); // 职位体系
                    importJson.put("ajobseq", JsonObjectUtil.genJSONObject.apply((Long) jobInfo.get("jobseqhrid"))); // 职位序列
                    importJson.put("ajobfamily", JsonObjectUtil.genJSONObject.apply((Long) jobInfo.get("jobfamilyhrid"))); // 职位族
                    importJson.put("ajobclass", JsonObjectUtil.genJSONObject.apply((Long) jobInfo.get("jobclasshrid"))); // 职位类
                    String jobAllClass = jobClassInfoMap.getOrDefault(aEvaluationJob, "");
                    importJson.put("ajobclasstext", jobAllClass); // 职位类全称
                }
            }
            LOGGER.info("end EvaluationJobImportHandler number2Id");

        }catch (Exception exception) {
            // Any exception, such as a missing ajob, is reported with the no-match message for the
            // row's number, even when the number itself was found.
            LOGGER.error("EvaluationJobImportHandler number2Id error", exception);
            entryImportWrapper.setCompleteValidResult(ERROR_SCENE, String.format(Locale.ROOT,
                    ResManager.loadKDString("没有匹配到编码为“%1$s”对应的调动后评定职位ID，请检查。",
                            "EntryImportNumberToIdBO_9", "hr-hdm-business", new Object[0]), number));
        }
    }




    /**
     * The getters return the live fields, not copies, so changes made by callers are seen by this
     * handler.
     */
    public Set<String> getEvaluationJobList() {
        return evaluationJobList;
    }

    public Map<String, Long> getEvaluationJobMap() {
        return evaluationJobMap;
    }

    /**
     * Keyed by job boid; the values are the raw history rows.
     */
    public Map<Long, Map<String, Object>> getJobGradeScmInfoMap() {
        return jobGradeScmInfoMap;
    }

    public Map<Long, String> getJobClassInfoMap() {
        return jobClassInfoMap;
    }

    public Map<Long, Long>  getJobIdAndCrateOrgIdMap() {
        return jobIdAndCrateOrgIdMap;
    }

    public Map<Long, Long> getJobIdAndJobGradeScmIdMap() {
        return jobIdAndJobGradeScmIdMap;
    }

    public Map<Long, Long> getJobIdAndJobLevelScmIdMap() {
        return jobIdAndJobLevelScmIdMap;
    }

    public Map<Long, List<Long>> getJobIdAndJobLevelRangeMap() {
        return jobIdAndJobLevelRangeMap;
    }

    public Map<Long, List<Long>> getJobIdAndJobGradeRangeMap() {
        return jobIdAndJobGradeRangeMap;
    }
}
