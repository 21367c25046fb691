package kd.hr.hdm.common.reg.constants;

/**
 * How a regularisation bill was raised ({@code regbilltype}).
 */
public enum RegBillTypeEnum {
    /** 员工自助申请 */
    EMP("1"),
    /** 快速转正 */
    QUICKSINGLE("2");

    private final String status;

    RegBillTypeEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
