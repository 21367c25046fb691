package kd.hr.hdm.common.transfer.constants;

/**
 * Base data ids that the transfer rules test.
 */
public final class TransferLabRelConstants {

    /** Labour-relation status class 离职 ({@code labrelstatuscls}). */
    public static final Long QUIT = 1040L;

    /** Employment file type 任职档案 of an employee ({@code filetype}). */
    public static final Long FILE_TYPE_EMP = 1010L;

    private TransferLabRelConstants() {
    }
}
