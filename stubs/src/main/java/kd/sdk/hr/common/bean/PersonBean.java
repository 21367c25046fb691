// Stand-in for the platform class kd.sdk.hr.common.bean.PersonBean: the person id a person change ends with.
package kd.sdk.hr.common.bean;

public class PersonBean {

    private final Long aPersonId;

    public PersonBean(Long aPersonId) {
        this.aPersonId = aPersonId;
    }

    public Long getaPersonId() {
        return aPersonId;
    }
}
