// Stand-in for the platform class kd.sdk.hr.common.bean.EmpBean: the employee id a person change ends with.
package kd.sdk.hr.common.bean;

public class EmpBean {

    private final Long aEmpId;

    public EmpBean(Long aEmpId) {
        this.aEmpId = aEmpId;
    }

    public Long getaEmpId() {
        return aEmpId;
    }
}
