package kd.hr.hdm.common.reg.constants;

/**
 * Labour-relation status class ids ({@code labrelstatuscls}) that the regularisation and part-time
 * rules test.
 */
public final class LabRelConstants {

    /** 试用 */
    public static final Long PROBATION = 1020L;

    /** 离职 */
    public static final Long QUIT = 1040L;

    private LabRelConstants() {
    }
}
