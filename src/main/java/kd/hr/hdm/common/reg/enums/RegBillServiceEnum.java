package kd.hr.hdm.common.reg.enums;

/**
 * Level of a regularisation check message; the code keys the message lists.
 */
public enum RegBillServiceEnum {
    ERROR("error"),
    WARNING("warning");

    private final String code;

    RegBillServiceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
