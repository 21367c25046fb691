// Stand-in for the platform class kd.sdk.hr.common.bean.DepempBean: the employment (depemp) and file ids a person change ends with.
package kd.sdk.hr.common.bean;

public class DepempBean {

    private final Long aDeempId;
    private final Long aErfileId;

    public DepempBean(Long aDeempId, Long aErfileId) {
        this.aDeempId = aDeempId;
        this.aErfileId = aErfileId;
    }

    public Long getaDeempId() {
        return aDeempId;
    }

    public Long getaErfileId() {
        return aErfileId;
    }
}
