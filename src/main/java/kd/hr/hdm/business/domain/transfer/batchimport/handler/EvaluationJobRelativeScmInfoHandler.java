/*
 * Collects reference data for evaluation jobs that another handler has already resolved. It does
 * no per-row work: the batch step reads the evaluation job ids from the EvaluationJobImportHandler
 * registered in the shared handler map. It queries job history info for those ids as of today and
 * groups the rows by their "number" value. It also fetches a job class long name per job id. Both
 * results are stored in fields that other code reads through the getters. That other handler's
 * batch step must have filled its map first, or this step does nothing.
 */
package kd.hr.hdm.business.domain.transfer.batchimport.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.common.ExternalResultExecutor;
import kd.hr.hdm.business.common.batch.AbstractImportHandler;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;
import kd.hr.hdm.business.domain.transfer.batchimport.TransferEntryImportNumberToIdBO;
import kd.hr.hdm.business.domain.transfer.service.external.AdminOrgExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.JobExternalService;

public class EvaluationJobRelativeScmInfoHandler extends AbstractImportHandler {
    private static final Log LOGGER = LogFactory.getLog(EvaluationJobRelativeScmInfoHandler.class);

    /**
     * jobgradeNumber关联scm信息
     */
    Map<String, List<Map<String, Object>>> jobgradeScmInfo = new HashMap<>();

    /**
     * 评定职位关联的序列信息
     */
    Map<Long, String> jobClassInfoMap = new HashMap<>();

    public EvaluationJobRelativeScmInfoHandler(TransferEntryImportNumberToIdBO transferEntryImportNumberToIdBO) {
        super(transferEntryImportNumberToIdBO);
    }

    /**
     * Nothing is cached per row, because the ids come from EvaluationJobImportHandler's map
     * instead.
     */
    @Override
    public void cacheNumnbers(EntryImportWrapper importWp) {

    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> listAllIdByNumber() {
        return importWps -> {

            LOGGER.info("start genEvaluationJobBoid");

            // The cast assumes the entry under this key is an EvaluationJobImportHandler, and its
            // map must already be filled when this function runs.
            EvaluationJobImportHandler evaluationJobImportHandler = (EvaluationJobImportHandler) entryImportNumberToIdBO.getExecuteHandler().get("EvaluationJobImportHandler");
            Map<String, Long> evaluationJobMap = evaluationJobImportHandler.getEvaluationJobMap();
            // With no resolved evaluation jobs, both fields keep their previous values and the
            // rows pass through unchanged.
            if (evaluationJobMap == null || evaluationJobMap.isEmpty()) {
                return importWps;
            }
            //1.查询评定职位信息
            Collection<Long> values = evaluationJobMap.values();
            ArrayList<Long> evalueationJobIds = new ArrayList<>(values);
            // The query date is the moment the import runs, so the info returned is the version in
            // effect then.
            Map<String, Object> invokeResult = AdminOrgExternalService.getInstance().invokeSelectJobHisinfo(evalueationJobIds, new Date());
            String errMsg = ResManager.loadKDString("调入评定职位编码没有关联的职位信息。", "EntryImportDataBuilder_22", "hr-hdm-business", new Object[0]);
            // The predicate accepts any result, and errMsg is passed on to the executor. A null
            // return skips both lookups and leaves the fields as they were.
            Object apply = ExternalResultExecutor.execute(temp -> true, "listAllIdByNumber", errMsg).apply(importWps, invokeResult);

            if (apply == null) {
                return importWps;
            }

            List<Map<String, Object>> data = (List<Map<String, Object>>) apply;
            //2.按评定职位编码分组
            Map<String, List<Map<String, Object>>> jobgradeScmInfo = data.stream().collect(Collectors.groupingBy(temp -> (String) temp.get("number")));

            setJobgradeScmInfo(jobgradeScmInfo);

            //3.查询评定职位关联的序列信息
            Map<Long, String> jobClassInfoMap = JobExternalService.getInstance().invokeGetJobClassLongNameByJobAndBsed(evalueationJobIds, new Date());
            setJobClassInfoMap(jobClassInfoMap);

            LOGGER.info("end genEvaluationJobBoid");
            return importWps;
        };
    }

    /**
     * Does nothing per row; the collected maps are read by other handlers through the getters.
     */
    @Override
    public void number2Id(EntryImportWrapper importWp) {

    }

    public Map<String, List<Map<String, Object>>> getJobgradeScmInfo() {
        return jobgradeScmInfo;
    }

    public void setJobgradeScmInfo(Map<String, List<Map<String, Object>>> jobgradeScmInfo) {
        this.jobgradeScmInfo = jobgradeScmInfo;
    }

    public Map<Long, String> getJobClassInfoMap() {
        return jobClassInfoMap;
    }

    public void setJobClassInfoMap(Map<Long, String> jobClassInfoMap) {
        this.jobClassInfoMap = jobClassInfoMap;
    }
}
