package kd.hr.hdm.common.transfer.enums;

/**
 * Workflow stage counter of a transfer bill ({@code transferstage}); each submit adds one.
 */
public enum TransferStageEnum {
    INIT("0");

    private final String name;

    TransferStageEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
