/*
 * Mutable bean with no checks: both fields are boxed, start out null, and toString prints them as
 * they are.
 */
package kd.hr.hdm.business.domain.transfer.dto;

import java.io.Serializable;

/**
 * 调动人事异动生效协同消息：生效的调动单及生效后新的部门任职id
 */
public class TransferCoordinationMsgDTO implements Serializable {

    /**
     * Explicit serialVersionUID: changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /** 调动单id */
    private Long billId;

    /** 生效后新的部门任职id */
    private Long newDepEmpId;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getNewDepEmpId() {
        return newDepEmpId;
    }

    public void setNewDepEmpId(Long newDepEmpId) {
        this.newDepEmpId = newDepEmpId;
    }

    @Override
    public String toString() {
        return "TransferCoordinationMsgDTO{billId=" + billId + ", newDepEmpId=" + newDepEmpId + "}";
    }
}
