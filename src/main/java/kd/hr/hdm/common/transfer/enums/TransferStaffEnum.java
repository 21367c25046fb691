package kd.hr.hdm.common.transfer.enums;

/**
 * Staffing occupation request kinds, passed by name: a new occupation or an update of one.
 */
public enum TransferStaffEnum {
    NEW,
    UPDATE
}
