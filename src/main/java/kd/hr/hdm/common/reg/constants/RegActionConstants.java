package kd.hr.hdm.common.reg.constants;

/**
 * Personnel-change action ids of regularisation; the "_NEW" ids are those of the new change standard.
 */
public final class RegActionConstants {

    /** 转正 */
    public static final Long REG_ACTION_ID = 1030L;

    /** 延期转正 */
    public static final Long REG_DELAY_ACTION_ID = 1080L;

    public static final Long REG_DELAY_ACTION_ID_NEW = 201080L;

    /** 试用期过程数据同步 */
    public static final Long REG_HALF_ACTION_ID = 1090L;

    public static final Long REG_HALF_ACTION_ID_NEW = 201090L;

    private RegActionConstants() {
    }
}
