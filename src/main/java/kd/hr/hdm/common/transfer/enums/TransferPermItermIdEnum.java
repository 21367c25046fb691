/*
 * Pairs each transfer operation with the permission item id that data rules check, and builds the
 * localized no-permission text. The bill kind, picked from a menu flag, fills the first slot of
 * the message and the operation name fills the second.
 */
package kd.hr.hdm.common.transfer.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Permission items of the transfer operations checked against data rules, and the texts shown
 * when a rule denies a bill.
 */
public enum TransferPermItermIdEnum {
    SUBMIT("submit"),
    SUBMITEFFECT("submiteffect"),
    UNSUBMIT("unsubmit"),
    DELETE("delete");

    /**
     * Public and final, so callers read it directly. The four ids are the constant names in lower
     * case.
     */
    public final String itermId;

    TransferPermItermIdEnum(String itermId) {
        this.itermId = itermId;
    }

    /**
     * The caller supplies the operation name, so one method covers any operation label. The undo
     * and delete variants load their own label instead.
     */
    public static String getSubmitMsg(String menuFlag, String opName) {
        return noPermissionMsg(menuFlag, opName);
    }

    public static String getUnSubmitMsg(String origin) {
        return noPermissionMsg(origin, ResManager.loadKDString("撤销", "TransferPermItermIdEnum_0", "hr-hdm-common"));
    }

    public static String getDeleteMsg(String origin) {
        return noPermissionMsg(origin, ResManager.loadKDString("删除", "TransferPermItermIdEnum_1", "hr-hdm-common"));
    }

    /**
     * The positional markers %1$s and %2$s let a translated pattern reorder the bill kind and the
     * operation.
     */
    private static String noPermissionMsg(String menuFlag, String opName) {
        return String.format(ResManager.loadKDString("没有%1$s单据“%2$s”的数据权限。", "TransferPermItermIdEnum_2",
                "hr-hdm-common"), billName(menuFlag), opName);
    }

    /**
     * Any flag other than out, in or batch, null included, falls back to the transfer-application
     * name.
     */
    private static String billName(String menuFlag) {
        if ("out".equals(menuFlag)) {
            return ResManager.loadKDString("调出", "TransferPermItermIdEnum_3", "hr-hdm-common");
        }
        if ("in".equals(menuFlag)) {
            return ResManager.loadKDString("调入", "TransferPermItermIdEnum_4", "hr-hdm-common");
        }
        if ("batch".equals(menuFlag)) {
            return ResManager.loadKDString("批量调动", "TransferPermItermIdEnum_5", "hr-hdm-common");
        }
        return ResManager.loadKDString("调动申请", "TransferPermItermIdEnum_6", "hr-hdm-common");
    }
}
