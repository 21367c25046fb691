package kd.hr.hdm.common.transfer.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Operations of a batch bill, with the type code stored as {@code operatetype}.
 */
public enum TransferOperateTypeEnum {
    SUBMIT("1", "提交"),
    SUBMITEFFECT("4", "提交并生效");

    private final String type;
    private final String name;

    TransferOperateTypeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return ResManager.loadKDString(name, "TransferOperateTypeEnum_" + type, "hr-hdm-common");
    }
}
