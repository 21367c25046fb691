package kd.hr.hdm.common.transfer.enums;

/**
 * The transfer step that asks for cross validation with other personnel actions.
 */
public enum TransferCrossVerifyEnum {
    CROSS_TRANSFERBILL_SAVE_NEW,
    CROSS_TRANSFERBILL_SAVE_EDIT,
    CROSS_TRANSFERBILL_IN,
    CROSS_TRANSFERBILL_OUT,
    CROSS_TRANSFER_APPLY,
    CROSS_CONFIRM,
    CROSS_INFOCHANGE
}
