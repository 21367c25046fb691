/*
 * Resolves the after-transfer job number to a job id for rows whose post pattern is the job mode.
 * cacheNumnbers collects the numbers and clears those rows' position and standard position values.
 * The function from listAllIdByNumber queries job history info once for all collected numbers and
 * builds a number-to-id map. number2Id then writes the id into ajob and arealityjob and records
 * the reverse mapping. It must therefore run after the query function.
 */
package kd.hr.hdm.business.domain.transfer.batchimport.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.common.batch.AbstractImportHandler;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;
import kd.hr.hdm.business.common.batch.JsonObjectUtil;
import kd.hr.hdm.business.domain.transfer.batchimport.TransferEntryImportNumberToIdBO;
import kd.hr.hdm.business.domain.transfer.entity.ValidateContext;
import kd.hr.hdm.business.domain.transfer.service.external.JobExternalService;

public class JobImportHandler extends AbstractImportHandler {


    private final static Log LOGGER = LogFactory.getLog(JobImportHandler.class);

    /**
     * A list, so a number used by several rows is kept once per row.
     */
    private final List<String> jobNumbers = new ArrayList<>(0);

    /**
     * Filled only by the query function; a number absent here makes number2Id report no match.
     */
    private final Map<String, Long> jobNumberAndIdMap = new HashMap<>(0);

    /**
     * Filled by number2Id for rows that resolved, keyed by job id.
     */
    private final Map<Long, String> jobIdAndNumberMap = new HashMap<>(0);

    /**
     * 报错显示入口
     **/
    private static final String ERROR_SCENE = "jobNumber2Id";

    public JobImportHandler(TransferEntryImportNumberToIdBO transferEntryImportNumberToIdBO) {
        super(transferEntryImportNumberToIdBO);
    }

    @Override
    public void cacheNumnbers(EntryImportWrapper entryImportWrapper) {
        JSONObject jsonObject = entryImportWrapper.getJsonObject();
        //暂存任职职位编码
        String number = getJsonBaseDataDyNumber(jsonObject, "ajob");
        //调动后职位模式
        String postPattern = jsonObject.getString("postpattern");
        // Only job-mode rows with a number are collected; their position and standard position are
        // nulled so the row carries only the job.
        if (HRStringUtils.equals(postPattern,
                ResManager.loadKDString("职位", "EntryImportNumberToIdBO_7", "hr-hdm-business"))
                && HRStringUtils.isNotEmpty(number)) {
            jsonObject.put("aposition", null);
            jsonObject.put("astposition", null);
            jobNumbers.add(number);
        }
    }
    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> listAllIdByNumber() {
        return importSource -> {
            try {
                LOGGER.info("start JobImportHandler listAllIdByNumber");
                // With no numbers the external call is skipped and the map stays empty.
                if (!jobNumbers.isEmpty()) {
                    JobExternalService jobExternalService = JobExternalService.getInstance();
                    Map<String, Object> jobHisSimpleInfo = jobExternalService.invokeQueryJobHisSimpleInfo(jobNumbers, null);
                    // A null result or null data returns without errors here; number2Id later
                    // flags each job-mode row, because its number is not in the map.
                    if (jobHisSimpleInfo == null) {
                        LOGGER.warn("JobImportHandler listAllIdByNumber jobHisSimpleInfo is null");
                        return importSource;
                    }
                    Object data = jobHisSimpleInfo.get("data");
                    if (data == null) {
                        LOGGER.warn("JobImportHandler listAllIdByNumber data is null");
                        return importSource;
                    }
                    DynamicObjectCollection collection = (DynamicObjectCollection) data;
                    // The base-class helper turns the history collection into a number-to-id map,
                    // which is merged into the shared map.
                    Map<String, Long> jobInfoMap = hisBaseDataToNumberBoIdGroupMap(collection);
                    jobNumberAndIdMap.putAll(jobInfoMap);
                }
                LOGGER.info("end JobImportHandler listAllIdByNumber");
            } catch (Exception e) {
                //查询失败时，为填写了职位编码的数据写入校验提示
                LOGGER.error("EntryImportSerivceImpl JobImportHandler listAllIdByNumber error", e);
                LOGGER.error("EntryImportSerivceImpl JobImportHandler JobImportHandler invokeParam : {}", importSource.toString());
                // On any failure, every row with a non-empty job number is flagged, whatever its
                // post pattern.
                importSource.forEach(temp -> {
                    JSONObject jsonObject = temp.getJsonObject();
                    ValidateContext validateContext = temp.getValidateContext();
                    String number = getJsonBaseDataDyNumber(jsonObject, "ajob");
                    if (HRStringUtils.isNotEmpty(number)) {
                        validateContext.setCompleteValidResult(ERROR_SCENE,
                                String.format(Locale.ROOT,
                                        ResManager.loadKDString("没有匹配到编码为“%1$s”对应的调入任职职位ID，请检查。",
                                                "EntryImportNumberToIdBO_6", "hr-hdm-business"), number));
                    }
                });
                return importSource;
            } finally {
                // Runs on every path, logging the map as it stands.
                LOGGER.info("JobImportHandler jobNumberAndIdMap:{}", jobNumberAndIdMap);
            }
            return importSource;
        };
    }

    @Override
    public void number2Id(EntryImportWrapper entryImportWrapper) {
        JSONObject jsonObject = entryImportWrapper.getJsonObject();
        ValidateContext validateContext = entryImportWrapper.getValidateContext();
        LOGGER.info("start JobImportHandler number2Id");
        // Rows not in job mode are left untouched, matching the filter used when caching.
        String postPattern = jsonObject.getString("postpattern");
        //调动后职位模式非职位模式，不执行当前类的number2Id
        if (!HRStringUtils.equals(postPattern,
                ResManager.loadKDString("职位", "EntryImportNumberToIdBO_7", "hr-hdm-business"))) {
            return;
        }
        String number = getJsonBaseDataDyNumber(jsonObject, "ajob");
        try {
            // A row without a number looks up null, finds no id and gets the no-match message.
            Long jobId = jobNumberAndIdMap.get(number);
            if(jobId==null){
                validateContext.setCompleteValidResult(ERROR_SCENE,
                        String.format(Locale.ROOT, ResManager.loadKDString("没有匹配到编码为“%1$s”对应的调入任职职位ID，请检查。",
                                "EntryImportNumberToIdBO_6", "hr-hdm-business"), number));
                return;
            }
            // Records which number produced each id, for lookups by other code through the getter.
            jobIdAndNumberMap.put(jobId,number);
            //调动后任职职位
            jsonObject.put("ajob", JsonObjectUtil.genJSONObject.apply(jobId));
            //调动后实际任职职位
            jsonObject.put("arealityjob", JsonObjectUtil.genJSONObject.apply(jobId));
            // Both the assigned and the actual job now hold the same id.
            LOGGER.info("end JobImportHandler number2Id jobId :{}",jobId);
        } catch (Exception e) {
            // Any failure while writing is reported on the row as the same no-match message.
            LOGGER.error("JobImportHandler number2Id error", e);
            validateContext.setCompleteValidResult(ERROR_SCENE,
                    String.format(Locale.ROOT, ResManager.loadKDString("没有匹配到编码为“%1$s”对应的调入任职职位ID，请检查。",
                            "EntryImportNumberToIdBO_6", "hr-hdm-business"), number));
        }
    }

    /**
     * Returns the field itself, so callers share the live list.
     */
    public List<String> getJobNumbers() {
        return jobNumbers;
    }

    public Map<String, Long> getJobNumberAndIdMap() {
        return jobNumberAndIdMap;
    }

    public Map<Long, String> getJobIdAndNumberMap() {
        return jobIdAndNumberMap;
    }
    
}
