/*
 * Resolves the part-time job number on each import row to the job's boid. The three steps must run
 * in this order and share this instance's state: cacheNumnbers collects every row's number into
 * jobList, the function from listAllIdByNumber sends that list to the job service once per batch
 * and stores enabled numbers with their boids in jobMap, and number2Id reads jobMap to rewrite
 * each row. Any row that cannot be resolved gets a "jobNumber2Id" validation message instead of an
 * exception.
 */
package kd.hr.hdm.business.domain.parttime.batchimport.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.common.batch.AbstractImportHandler;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;
import kd.hr.hdm.business.common.batch.JsonObjectUtil;
import kd.hr.hdm.business.domain.parttime.batchimport.PartTimeEntryImportNumberToIdBO;
import kd.hr.hdm.business.domain.transfer.service.external.JobExternalService;

/**
 * @Description 任职信息导入-兼职职位导入处理器
 */
public class PartTimeJobImportHandler extends AbstractImportHandler {

    private static final Log LOGGER = LogFactory.getLog(PartTimeJobImportHandler.class);

    /**
     * Numbers gathered from rows that carry a bjob object. As an ArrayList it keeps duplicates,
     * and the whole list is passed unchanged to the job query.
     */
    private List<String> jobList = new ArrayList<>();
    /**
     * Enabled job number to boid. It stays empty until listAllIdByNumber replaces it, so number2Id
     * called earlier finds no match for any row.
     */
    private Map<String, Long> jobMap = new HashMap<>();

    public PartTimeJobImportHandler(PartTimeEntryImportNumberToIdBO partTimeEntryImportNumberToIdBO) {
        super(partTimeEntryImportNumberToIdBO);
    }

    @Override
    public void cacheNumnbers(EntryImportWrapper entryImportWrapper) {
        JSONObject baseData = entryImportWrapper.getJsonObject().getJSONObject("bjob");
        if (baseData == null) {
            return;
        }
        String number = baseData.getString("number");
        jobList.add(number);
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> listAllIdByNumber() {
        return importSource -> {
            try {
                LOGGER.info("start JobImportHandler genOrgNumberIdMap");
                // With no numbers collected, no query is made and jobMap keeps whatever value it
                // already had.
                if (!jobList.isEmpty()) {
                    Map<String, Object> jobHisSimpleInfo = JobExternalService.getInstance().invokeQueryJobHisSimpleInfo(jobList, null);
                    DynamicObjectCollection data = (DynamicObjectCollection) jobHisSimpleInfo.get("data");
                    // Keeps only records whose "enable" equals "1" and maps number to boid. If two
                    // enabled records share a number, the merge keeps the first. For example, J01
                    // with boid 10 and then J01 with boid 11 yields J01→10.
                    Map<String, Long> jobinfoMap = data.stream().filter(temp -> temp.get("enable").equals("1")).collect(Collectors.toMap(temp -> (String)temp.get("number"), temp -> (Long) temp.get("boid"), (k1, k2) -> k1));
                    this.setJobMap(jobinfoMap);
                }
                LOGGER.info("end JobImportHandler genOrgNumberIdMap");
            } catch (Exception e) {
                LOGGER.error("EntryImportSerivceImpl JobImportHandler listAllIdByNumber error exception is : ", e);
                LOGGER.error("EntryImportSerivceImpl JobImportHandler JobImportHandler invokeParam : {}", importSource.toString());
                // On any failure, jobMap is not replaced. Only rows that have a bjob are flagged,
                // so rows importing no job pass through untouched.
                importSource.forEach(temp -> {
                    JSONObject ajob = temp.getJsonObject().getJSONObject("bjob");
                    if (ajob != null) {//待导入参数里面有才做处理
                        temp.getValidateContext().setCompleteValidResult("jobNumber2Id", ResManager.loadKDString("兼职职位编码无匹配的基础资料。", "PartTimeJobImportHandler_0", "hr-hdm-business"));
                    }
                });
            }
            return importSource;
        };
    }

    @Override
    public void number2Id(EntryImportWrapper entryImportWrapper) {
        try {
            LOGGER.info("start jobNumber2Id");
            JSONObject importSource = entryImportWrapper.getJsonObject();
            String postpattern = importSource.getString("apositiontype");
            // Only rows whose position type equals the localized job label (resource
            // EntryImportNumberToIdBO_7) are resolved here. Every other row is left for other
            // handlers.
            if (!postpattern.equals(ResManager.loadKDString("职位", "EntryImportNumberToIdBO_7", "hr-hdm-business"))) {
                return;
            }
            String number = (String) ((JSONObject) entryImportWrapper.getJsonObject().get("bjob")).get("number");
            Long jobId = this.jobMap.get(number);
            // Null means the number was not returned by the query or its record was not enabled.
            if (jobId == null) {
                entryImportWrapper.getValidateContext()
                        .setCompleteValidResult(
                                "jobNumber2Id", String.format(ResManager.loadKDString("兼职职位编码无匹配的基础资料。", "PartTimeJobImportHandler_0", "hr-hdm-business"), number));
                return;
            }
            // The number-only bjob object is replaced by one built from the id, with boid set
            // explicitly. The original number is kept separately in bjob_no.
            JSONObject bjob = JsonObjectUtil.genJSONObject.apply(jobId);
            bjob.put("boid", jobId);
            entryImportWrapper.getJsonObject().put("bjob", bjob);
            entryImportWrapper.getJsonObject().put("bjob_no", number);
            LOGGER.info("end jobNumber2Id jobId :",jobId);
        } catch (Exception e) {
            // Any failure in this row, including a missing bjob or position type, ends here and
            // records the same message as an unmatched number.
            LOGGER.error("error jobNumber2Id exception:", e);
            JSONObject sourceJob = (JSONObject) entryImportWrapper.getJsonObject().get("bjob");
            String number = sourceJob == null ? null : (String) sourceJob.get("number");
            entryImportWrapper.getValidateContext()
                    .setCompleteValidResult(
                            "jobNumber2Id", String.format(ResManager.loadKDString("兼职职位编码无匹配的基础资料。", "PartTimeJobImportHandler_0", "hr-hdm-business"), number));
        }
    }

    public List<String> getJobList() {
        return jobList;
    }

    public Map<String, Long> getJobMap() {
        return jobMap;
    }

    public void setJobList(List<String> jobList) {
        this.jobList = jobList;
    }

    public void setJobMap(Map<String, Long> jobMap) {
        this.jobMap = jobMap;
    }
}
