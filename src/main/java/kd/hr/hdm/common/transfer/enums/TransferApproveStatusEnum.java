package kd.hr.hdm.common.transfer.enums;

/**
 * Approval status of the transfer-out side ({@code transferoutstatus}) and of the transfer-in side
 * ({@code transferinstatus}); both sides share one code table.
 */
public enum TransferApproveStatusEnum {
    /** 待调出部门提交 */
    transferOutInit("A"),
    /** 调出已提交 */
    transferOutSubmit("B"),
    /** 已废弃 */
    transferOutDiscard("F"),
    /** 待调入部门提交 */
    transferInInit("A"),
    /** 调入已提交 */
    transferInSubmit("B"),
    /** 已废弃 */
    transferInDiscard("F"),
    /** 待调入部门重新提交 */
    transferInReSubmit("G");

    private final String approveStatus;

    TransferApproveStatusEnum(String approveStatus) {
        this.approveStatus = approveStatus;
    }

    public String getApproveStatus() {
        return approveStatus;
    }
}
