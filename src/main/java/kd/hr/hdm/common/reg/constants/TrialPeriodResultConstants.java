package kd.hr.hdm.common.reg.constants;

/**
 * Ids of the trial-period result base data ({@code trialperiodrst}).
 */
public final class TrialPeriodResultConstants {

    /** 不予转正 */
    public static final Long REG_NOT_PASS = 1020L;

    private TrialPeriodResultConstants() {
    }
}
