/*
 * Builds the column headers and row maps for the confirmation-dialog spreadsheets that show which
 * transfer bills an operation can or cannot act on. The two commit methods form a pair.
 * initCommitConfirmExcelHead produces HRExportHeadObject columns keyed name, person.number, org,
 * transferstatus, auditstatus, islegal and reason, and initCommitConfirmExportData fills those
 * same keys for each bill, so headers and rows must be changed together. The uncommit pair works
 * the same way with only name, islegal and reason. Status codes become localized labels through a
 * static transfer-status table and an audit-status table that is rebuilt on each call from
 * menuFlag and confirmPageId.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.entity.ValidateContext;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillListService;

public class TransferBillListServiceImpl implements ITransferBillListService {

    /**
     * Keys shared by both header methods and both data methods; a row contains FIELD_REASON only
     * when its bill failed validation.
     */
    private final static String FIELD_ISLEGAL = "islegal";
    private final static String FIELD_REASON = "reason";

    /**
     * Maps transfer-status codes to labels; it is filled once in the static block and read only by
     * transferStatusMapping.
     */
    private final static Map<String, String> AUDISTATUSMAPPING = new HashMap<>();

    @Override
    public List<HRExportHeadObject> initCommitConfirmExcelHead(String keywords, String menuFlag, String confirmPageId) {
        List<HRExportHeadObject> headObjectList = new ArrayList<>();
        String audistatus = "";
        if ("in".equals(menuFlag)) {
            audistatus = ResManager.loadKDString("调入", "TransferBillListServiceImpl_0", "hr-hdm-business");
        } else if ("out".equals(menuFlag)) {
            audistatus = ResManager.loadKDString("调出", "TransferBillListServiceImpl_1", "hr-hdm-business");
        }

        headObjectList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "TransferBillListServiceImpl_2", "hr-hdm-business")));
        headObjectList.add(new HRExportHeadObject("person.number", ResManager.loadKDString("工号", "TransferBillListServiceImpl_3", "hr-hdm-business")));
        headObjectList.add(new HRExportHeadObject("org", ResManager.loadKDString("人事管理组织", "TransferBillListServiceImpl_4", "hr-hdm-business")));
        headObjectList.add(new HRExportHeadObject("transferstatus", ResManager.loadKDString("调动状态", "TransferBillListServiceImpl_5", "hr-hdm-business")));
        // This condition mirrors the billstatus branch in initCommitConfirmExportData, so the
        // header names the status that is actually exported.
        if ("hdm_deletecomfirm".equals(confirmPageId) && "apply".equals(menuFlag)) {
            headObjectList.add(new HRExportHeadObject("auditstatus", ResManager.loadKDString("单据状态", "TransferBillListServiceImpl_31", "hr-hdm-business")));
        } else {
            headObjectList.add(new HRExportHeadObject("auditstatus", String.format(Locale.ROOT, ResManager.loadKDString("%s审批状态", "TransferBillListServiceImpl_6", "hr-hdm-business"), audistatus)));
        }
        headObjectList.add(
                new HRExportHeadObject(FIELD_ISLEGAL, String.format(Locale.ROOT, ResManager.loadKDString("是否可%s", "TransferBillListServiceImpl_7", "hr-hdm-business"), keywords)));
        headObjectList.add(
                new HRExportHeadObject(FIELD_REASON, String.format(Locale.ROOT, ResManager.loadKDString("不可%s原因", "TransferBillListServiceImpl_8", "hr-hdm-business"), keywords)));
        return headObjectList;
    }

    @Override
    public List<Map<String, Object>> initCommitConfirmExportData(List<DataDiv> transferBills, String menuFlag, String confirmPageId) {
        List<Map<String, Object>> exportDataList = Lists.newArrayListWithExpectedSize(transferBills.size() << 1);
        for (int index = 0; index < transferBills.size(); index++) {
            DynamicObject transferBill = transferBills.get(index).getDynamicObject();
            Map<String, Object> exportData = Maps.newHashMapWithExpectedSize(16);
            exportData.put("id", transferBill.getLong("id"));
            exportData.put("name", transferBill.getString("person.name"));
            exportData.put("person.number", transferBill.getString("person.number"));
            String orgName;
            // Outgoing transfers report the bmainorg name; every other flag reports the org name.
            if ("out".equals(menuFlag)) {
                orgName = transferBill.getDynamicObject("bmainorg").getLocaleString("name").toString();
            } else {
                orgName = transferBill.getDynamicObject("org").getLocaleString("name").toString();
            }
            exportData.put("org", orgName);
            exportData.put("transferstatus", transferStatusMapping(transferBill.getString("transferstatus")));
            String status;
            // The status source field is transferinstatus for "in", transferoutstatus for "out",
            // billstatus for the apply-menu delete confirmation, and auditstatus otherwise. The
            // code is then labelled by audistatusMapping using the same flags, so the two checks
            // must stay aligned.
            if ("in".equals(menuFlag)) {
                status = transferBill.getString("transferinstatus");
            } else if ("out".equals(menuFlag)) {
                status = transferBill.getString("transferoutstatus");
            } else if ("hdm_deletecomfirm".equals(confirmPageId) && "apply".equals(menuFlag)) {
                status = transferBill.getString("billstatus");
            } else {
                status = transferBill.getString("auditstatus");
            }
            exportData.put("auditstatus", audistatusMapping(status, menuFlag, confirmPageId));
            ValidateContext validateContext = transferBills.get(index).getValidatorContext();
            String level = validateContext.getResultLevel();
            // A result level of "1" marks a failed bill: the row gets the localized "no" label and
            // the context's messages as the reason. Any other level, including null, gets "yes"
            // and no reason entry.
            if ("1".equals(level)) {
                exportData.put(FIELD_ISLEGAL, ResManager.loadKDString("否", "TransferBillListServiceImpl_9", "hr-hdm-business"));
                exportData.put(FIELD_REASON, validateContext.map2String());
            } else {
                exportData.put(FIELD_ISLEGAL, ResManager.loadKDString("是", "TransferBillListServiceImpl_10", "hr-hdm-business"));
            }
            exportDataList.add(exportData);
        }
        return exportDataList;
    }

    @Override
    public List<HRExportHeadObject> inituncommitConfirmExcelHead() {
        List<HRExportHeadObject> headObjectList = new ArrayList<>();
        headObjectList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "TransferBillListServiceImpl_2", "hr-hdm-business")));
        headObjectList.add(new HRExportHeadObject(FIELD_ISLEGAL, ResManager.loadKDString("是否可撤销", "TransferBillListServiceImpl_12", "hr-hdm-business")));
        headObjectList
                .add(new HRExportHeadObject(FIELD_REASON, ResManager.loadKDString("不可撤销原因", "TransferBillListServiceImpl_13", "hr-hdm-business")));
        return headObjectList;
    }

    @Override
    public List<Map<String, Object>> inituncommitConfirmExportData(DynamicObject[] quitBills, Map<Integer, String> errorlog) {
        List<Map<String, Object>> exportDataList = Lists.newArrayListWithExpectedSize(quitBills.length);
        for (int index = 0; index < quitBills.length; index++) {
            DynamicObject quitBill = quitBills[index];
            Map<String, Object> exportData = Maps.newHashMapWithExpectedSize(16);
            exportData.put("id", quitBill.getLong("id"));
            if (errorlog.get(index) != null) {
                exportData.put(FIELD_ISLEGAL, ResManager.loadKDString("否", "TransferBillListServiceImpl_9", "hr-hdm-business"));
                exportData.put(FIELD_REASON, errorlog.get(index));
            } else {
                exportData.put(FIELD_ISLEGAL, ResManager.loadKDString("是", "TransferBillListServiceImpl_10", "hr-hdm-business"));
            }
            exportDataList.add(exportData);
        }
        return exportDataList;
    }

    static {
        // Codes "0" to "4" are the only transfer statuses listed; any other code exports as null.
        AUDISTATUSMAPPING.put("0", ResManager.loadKDString("待调动", "TransferBillListServiceImpl_14", "hr-hdm-business"));
        AUDISTATUSMAPPING.put("1", ResManager.loadKDString("调动中", "TransferBillListServiceImpl_15", "hr-hdm-business"));
        AUDISTATUSMAPPING.put("2", ResManager.loadKDString("调动完成", "TransferBillListServiceImpl_16", "hr-hdm-business"));
        AUDISTATUSMAPPING.put("3", ResManager.loadKDString("调动终止", "TransferBillListServiceImpl_17", "hr-hdm-business"));
        AUDISTATUSMAPPING.put("4", ResManager.loadKDString("待生效", "TransferBillListServiceImpl_18", "hr-hdm-business"));
    }

    /**
     * Returns null for an unknown or null code, because the lookup is a plain HashMap get.
     */
    private static String transferStatusMapping(String transferStatus) {
        return AUDISTATUSMAPPING.get(transferStatus);
    }

    /**
     * Builds a fresh code-to-label map on every call and then looks up audistatus, returning null
     * for unknown codes. The title is the in/out direction label, or empty for any other flag such
     * as "apply". For "apply", A, G and C get bill-lifecycle labels, and H is added only outside
     * the delete confirmation. For in/out, A, G and C name the pending or approved department
     * step. B, D, E, F and LD are shared by all flags. For example, menuFlag "out" with code "D"
     * gives the in-approval pattern formatted with the outgoing label.
     */
    private static String audistatusMapping(String audistatus, String menuFlag, String confirmPageId) {
        Map<String, String> mapping = new HashMap<>();
        String title = "";
        if ("in".equals(menuFlag)) {
            title = ResManager.loadKDString("调入", "TransferBillListServiceImpl_0", "hr-hdm-business");
        } else if ("out".equals(menuFlag)) {
            title = ResManager.loadKDString("调出", "TransferBillListServiceImpl_1", "hr-hdm-business");
        }
        if ("apply".equals(menuFlag)) {
            mapping.put("A", ResManager.loadKDString("暂存", "TransferBillListServiceImpl_27", "hr-hdm-business"));
            mapping.put("G", ResManager.loadKDString("待重新提交", "TransferBillListServiceImpl_28", "hr-hdm-business"));
            if ("hdm_deletecomfirm".equals(confirmPageId)) {
                mapping.put("C",
                        String.format(Locale.ROOT, ResManager.loadKDString("%s审批通过", "TransferBillListServiceImpl_21", "hr-hdm-business"), title));
            } else {
                mapping.put("C", ResManager.loadKDString("已审核", "TransferBillListServiceImpl_29", "hr-hdm-business"));
                mapping.put("H", ResManager.loadKDString("处理完成", "TransferBillListServiceImpl_30", "hr-hdm-business"));
            }
        } else {
            mapping.put("A",
                    String.format(Locale.ROOT, ResManager.loadKDString("待%s部门提交。", "TransferBillListServiceImpl_19", "hr-hdm-business"), title));
            mapping.put("G",
                    String.format(Locale.ROOT, ResManager.loadKDString("待%s部门重新提交。", "TransferBillListServiceImpl_25", "hr-hdm-business"), title));
            mapping.put("C",
                    String.format(Locale.ROOT, ResManager.loadKDString("%s审批通过", "TransferBillListServiceImpl_21", "hr-hdm-business"), title));
        }
        mapping.put("B", String.format(Locale.ROOT, ResManager.loadKDString("%s已提交", "TransferBillListServiceImpl_20", "hr-hdm-business"), title));
        mapping.put("D", String.format(Locale.ROOT, ResManager.loadKDString("%s审批中", "TransferBillListServiceImpl_22", "hr-hdm-business"), title));
        mapping.put("E",
                String.format(Locale.ROOT, ResManager.loadKDString("%s审批不通过。", "TransferBillListServiceImpl_23", "hr-hdm-business"), title));
        mapping.put("F", ResManager.loadKDString("已废弃", "TransferBillListServiceImpl_24", "hr-hdm-business"));
        mapping.put("LD", String.format(Locale.ROOT, ResManager.loadKDString("%s已删除", "TransferBillListServiceImpl_26", "hr-hdm-business"), title));
        return mapping.get(audistatus);
    }
}
