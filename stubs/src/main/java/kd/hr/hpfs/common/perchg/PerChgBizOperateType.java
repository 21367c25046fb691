// Stand-in for the platform class kd.hr.hpfs.common.perchg.PerChgBizOperateType: the operations of a person-change request.
package kd.hr.hpfs.common.perchg;

public enum PerChgBizOperateType {

    CHGOPERATION_ADDNEW("addnew"),
    CHGOPERATION_EFFECT("effect"),
    CHGOPERATION_ADDNEWANDEFFECT("addnewandeffect");

    private final String code;

    PerChgBizOperateType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
