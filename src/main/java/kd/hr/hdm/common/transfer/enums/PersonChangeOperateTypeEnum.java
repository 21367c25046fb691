package kd.hr.hdm.common.transfer.enums;

/**
 * Operation announced to the personnel-change service for a transfer bill.
 */
public enum PersonChangeOperateTypeEnum {
    /** 新增变动 */
    OPERATE_TYPE_PERSON_CHANGE_CREATE(1),
    /** 终止变动 */
    OPERATE_TYPE_PERSON_CHANGE_TERMINATIO(2),
    /** 变动生效 */
    OPERATE_TYPE_PERSON_CHANGE_EFFECT(3);

    private final Integer value;

    PersonChangeOperateTypeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
