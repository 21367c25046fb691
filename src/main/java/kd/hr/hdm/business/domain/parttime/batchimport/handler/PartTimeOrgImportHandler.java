/*
 * Resolves the part-time department (admin org) number on each import row to its id, name and
 * number. cacheNumnbers fills orgList, the function from listAllIdByNumber queries the admin-org
 * service once with those numbers at the current date and stores the result map in orgMap, and
 * number2Id then checks each row against orgMap. That order is required because each step reads
 * the state left by the one before. Resolved ids accumulate in orgIds for later use by callers.
 */
package kd.hr.hdm.business.domain.parttime.batchimport.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.common.batch.AbstractImportHandler;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;
import kd.hr.hdm.business.common.batch.JsonObjectUtil;
import kd.hr.hdm.business.domain.parttime.batchimport.PartTimeEntryImportNumberToIdBO;
import kd.hr.hdm.business.domain.transfer.batchimport.handler.OrgImportHandler;
import kd.hr.hdm.business.domain.transfer.service.external.AdminOrgExternalService;

/**
 * @Description 任职信息导入-兼职部门导入处理器
 */
public class PartTimeOrgImportHandler extends AbstractImportHandler {

    private static final Log LOGGER = LogFactory.getLog(OrgImportHandler.class);

    /**
     * A HashSet, so repeated department numbers are queried only once.
     */
    private Set<String> orgList = new HashSet<>();
    /**
     * Number to the org record returned by the service. The record's "enable", "id" and "name"
     * entries are read in number2Id.
     */
    private Map<String, Map<String, Object>> orgMap = new HashMap<>();

    /**
     * One id is added per successfully resolved row, so duplicates remain when several rows name
     * the same department.
     */
    private List<Long> orgIds = new ArrayList<>();

    public PartTimeOrgImportHandler(PartTimeEntryImportNumberToIdBO entryImportNumberToIdBO) {
        super(entryImportNumberToIdBO);
    }

    @Override
    public void cacheNumnbers(EntryImportWrapper entryImportWrapper) {
        JSONObject baseData = entryImportWrapper.getJsonObject().getJSONObject("aadminorg");
        if (baseData == null) {
            return;
        }
        String number = baseData.getString("number");
        orgList.add(number);
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> listAllIdByNumber() {
        return importSource -> {
            try {
                LOGGER.info("start genOrgNumberIdMap");
                // Unlike the job and position handlers, this query runs even when orgList is
                // empty. The Date pins the lookup to the moment of import.
                Map<String, Map<String, Object>> adminorg = AdminOrgExternalService.getInstance().queryAdminorgByNumber(new ArrayList<>(this.orgList), new Date());
                // The full result is logged only for batches of at most 500 rows, which keeps
                // large imports out of the log.
                if (importSource.size() <= 500) {
                    LOGGER.info("EntryImportSerivceImpl adminorgNumber2Id invokeResult : {} ", adminorg.toString());
                }

                this.setOrgMap(adminorg);
                LOGGER.info("end genOrgNumberIdMap");
            } catch (Exception e) {
                LOGGER.error("EntryImportSerivceImpl adminorgNumber2Id error exception is : ", e);
                LOGGER.error("EntryImportSerivceImpl adminorgNumber2Id invokeParam : {}", importSource.toString());
                // On failure, orgMap is not replaced. Only rows that carry an aadminorg object
                // receive the error.
                importSource.forEach(temp -> {
                    JSONObject org = temp.getJsonObject().getJSONObject("aadminorg");
                    if (org != null) {//待导入参数里面有才做处理
                        temp.getValidateContext().setCompleteValidResult("orgNumber2Id", ResManager.loadKDString("兼职部门编码无匹配的基础资料。", "PartTimeOrgImportHandler_0", "hr-hdm-business"));
                    }
                });
            }
            return importSource;
        };
    }

    /**
     * Runs for every row regardless of position type. A row with no aadminorg object fails on the
     * cast and falls through to the catch, which records the same message as an unmatched number.
     */
    @Override
    public void number2Id(EntryImportWrapper entryImportWrapper) {
        try {
            LOGGER.info("start orgNumber2Id");
            String number = (String) ((JSONObject) entryImportWrapper.getJsonObject().get("aadminorg")).get("number");
            Map<String, Object> orgInfoMap = this.orgMap.get(number);
            if (orgInfoMap == null) {
                entryImportWrapper.getValidateContext().setCompleteValidResult("orgNumber2Id", ResManager.loadKDString("兼职部门编码无匹配的基础资料。", "PartTimeOrgImportHandler_0", "hr-hdm-business"));
                return;
            }
            // The enabled check happens here per row rather than when filtering the query result.
            // A disabled department therefore gets the same message as an unknown one.
            if(!orgInfoMap.get("enable").equals("1")){
                entryImportWrapper.getValidateContext().setCompleteValidResult("orgNumber2Id", ResManager.loadKDString("兼职部门编码无匹配的基础资料。", "PartTimeOrgImportHandler_0", "hr-hdm-business"));
                return;
            }
            Long orgId = (Long) orgInfoMap.get("id");
            // The number-only object is replaced by one built from the id. Number and name are
            // copied into aadminorg_no and aadminorg_name for later display.
            JSONObject aadminorg = JsonObjectUtil.genJSONObject.apply(orgId);
            aadminorg.put("boid", orgId);
            entryImportWrapper.getJsonObject().put("aadminorg", aadminorg);
            entryImportWrapper.getJsonObject().put("aadminorg_no", number);
            entryImportWrapper.getJsonObject().put("aadminorg_name", orgInfoMap.get("name"));
            orgIds.add(orgId);
            LOGGER.info("end orgNumber2Id orgId:", orgId);
        } catch (Exception e) {
            LOGGER.error("error orgNumber2id :", e);
            entryImportWrapper.getValidateContext().setCompleteValidResult("orgNumber2Id", ResManager.loadKDString("兼职部门编码无匹配的基础资料。", "PartTimeOrgImportHandler_0", "hr-hdm-business"));
        }
    }

    public Set<String> getOrgList() {
        return this.orgList;
    }

    public Map<String, Map<String, Object>> getOrgMap() {
        return this.orgMap;
    }

    public void setOrgList(Set<String> orgList) {
        this.orgList = orgList;
    }

    public void setOrgMap(Map<String, Map<String, Object>> orgMap) {
        this.orgMap = orgMap;
    }


    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }
}
