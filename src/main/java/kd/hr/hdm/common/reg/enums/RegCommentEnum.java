package kd.hr.hdm.common.reg.enums;

/**
 * Regularisation comments ({@code regcomment} base data ids).
 */
public enum RegCommentEnum {
    /** 同意转正 */
    AGREE(1010L);

    private final Long id;

    RegCommentEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
