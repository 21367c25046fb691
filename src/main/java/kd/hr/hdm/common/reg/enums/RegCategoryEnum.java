package kd.hr.hdm.common.reg.enums;

/**
 * Regularisation categories ({@code regcategory} base data ids).
 */
public enum RegCategoryEnum {
    /** 提前转正 */
    INADVANCE(1020L),
    /** 延期转正 */
    POSTPHONE(1030L);

    private final Long id;

    RegCategoryEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
