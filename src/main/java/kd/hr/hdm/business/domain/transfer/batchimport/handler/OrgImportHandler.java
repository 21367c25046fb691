/*
 * Resolves the transfer-in org number of each imported row to an org id in three phases that share
 * this instance's state. cacheNumnbers collects the distinct "aorg" numbers of all rows. The
 * function returned by listAllIdByNumber looks them all up in one AdminOrgExternalService call
 * dated now and keeps only enabled orgs in orgNumberAndIdMap. number2Id then rewrites each row
 * from that map, so it must run after the batch lookup on the same instance.
 */
package kd.hr.hdm.business.domain.transfer.batchimport.handler;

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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.common.batch.AbstractImportHandler;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;
import kd.hr.hdm.business.common.batch.JsonObjectUtil;
import kd.hr.hdm.business.domain.transfer.batchimport.TransferEntryImportNumberToIdBO;
import kd.hr.hdm.business.domain.transfer.service.external.AdminOrgExternalService;

public class OrgImportHandler extends AbstractImportHandler {
    private static final Log LOGGER = LogFactory.getLog(OrgImportHandler.class);
    /**
     * Distinct numbers from cacheNumnbers; being a set, rows that share a number cause a single
     * lookup entry.
     */
    private final Set<String> orgNumbers = new HashSet<>(16);
    /**
     * Filled only by the batch lookup, and only with enabled orgs; number2Id treats a missing key
     * as no match.
     */
    private final Map<String, Long> orgNumberAndIdMap = new HashMap<>(16);
    /**
     * Grows by one per successful number2Id call, so an id repeats when several rows share an org.
     */
    private final List<Long> orgIds = new ArrayList<>(0);
    private static final String ERROR_SCENE = "orgNumber2Id";

    public OrgImportHandler(TransferEntryImportNumberToIdBO transferEntryImportNumberToIdBO) {
        super(transferEntryImportNumberToIdBO);
    }

    @Override
    public void cacheNumnbers(EntryImportWrapper entryImportWrapper) {
        JSONObject jsonObject = entryImportWrapper.getJsonObject();
        String number = getJsonBaseDataDyNumber(jsonObject, "aorg");
        // Rows with an empty or missing number are never added, so they are not part of the query.
        if (HRStringUtils.isNotEmpty(number)) {
            orgNumbers.add(number);
        }
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> listAllIdByNumber() {
        return importSource -> {
            try {
                LOGGER.info("start OrgImportHandler listAllIdByNumber");
                AdminOrgExternalService adminOrgExternalService = AdminOrgExternalService.getInstance();
                // The result is keyed by org number, and each value is a field map holding at
                // least "enable" and "id".
                Map<String, Map<String, Object>> adminOrg = adminOrgExternalService.queryAdminorgByNumber(new ArrayList<>(orgNumbers), new Date());
                adminOrg.forEach((key, value) -> {
                    // Only entries whose "enable" is the string "1" are kept; a disabled org stays
                    // out of the map and its rows fail later in number2Id.
                    if (HRStringUtils.equals((String) value.get("enable"), "1")) {
                        Long orgId = (Long)value.get("id");
                        orgNumberAndIdMap.put(key, orgId);
                    }
                });
                LOGGER.info("end OrgImportHandler listAllIdByNumber");
            } catch (Exception exception) {
                LOGGER.error("EntryImportSerivceImpl OrgImportHandler listAllIdByNumber error", exception);
                LOGGER.error("EntryImportSerivceImpl OrgImportHandler listAllIdByNumber invokeParam : {}", importSource.toString());
                // When the batch lookup throws, each row that has an "aorg" object gets the
                // no-match validation result and the list returns at once; rows without one stay
                // unmarked.
                importSource.forEach( temp -> {
                    // 设置异常
                    JSONObject org = temp.getJsonObject().getJSONObject("aorg");
                    if (org != null) {
                        temp.getValidateContext().setCompleteValidResult(ERROR_SCENE, ResManager.loadKDString("调入部门编码没有匹配的基础资料。", "EntryImportNumberToIdBO_3", "hr-hdm-business", new Object[0]));
                    }
                });
                return importSource;
            } finally {
                // Runs after both the normal path and the catch return, so the logged state is
                // always that after the lookup.
                LOGGER.info("OrgImportHandler orgIds:{}" , orgIds);
                LOGGER.info("OrgImportHandler orgNumberAndIdMap:{}" , orgNumberAndIdMap);
            }
            return importSource;
        };
    }

    @Override
    public void number2Id(EntryImportWrapper entryImportWrapper) {
        try {
            LOGGER.info("OrgImportHandler start number2Id");
            JSONObject jsonObject = entryImportWrapper.getJsonObject();
            String number = getJsonBaseDataDyNumber(jsonObject, "aorg");
            // Yields null for a row whose number was empty, disabled or not returned by the
            // lookup.
            Long orgId = orgNumberAndIdMap.get(number);
            if (orgId == null) {
                entryImportWrapper.setCompleteValidResult(ERROR_SCENE, ResManager.loadKDString("调入部门编码没有匹配的基础资料。", "EntryImportNumberToIdBO_3", "hr-hdm-business", new Object[0]));
                return;
            }
            // One id object goes into all three org fields, so the three always name the same org.
            JSONObject orgJson = JsonObjectUtil.genJSONObject.apply(orgId);
            jsonObject.put("aorg",orgJson);
            jsonObject.put("arealityorg",orgJson);
            jsonObject.put("aaffiliateorg",orgJson);
            // Recorded only after the row is rewritten, so a row that fails adds nothing here.
            orgIds.add(orgId);
            LOGGER.info("OrgImportHandler end number2Id orgId:{}", orgId);
        } catch (Exception exception) {
            LOGGER.error("OrgImportHandler error number2Id", exception);
            // Any exception during conversion is reported to the row with the same message as a
            // missing match.
            entryImportWrapper.setCompleteValidResult(ERROR_SCENE, ResManager.loadKDString("调入部门编码没有匹配的基础资料。", "EntryImportNumberToIdBO_3", "hr-hdm-business", new Object[0]));
        }
    }

    public Set<String> getOrgNumbers() {
        return orgNumbers;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public Map<String, Long> getOrgNumberAndIdMap() {
        return orgNumberAndIdMap;
    }
}
