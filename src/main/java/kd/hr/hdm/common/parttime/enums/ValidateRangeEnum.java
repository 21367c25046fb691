package kd.hr.hdm.common.parttime.enums;

/**
 * Outcome of a validation, declared from the least to the most severe.
 */
public enum ValidateRangeEnum {
    VALIDATE_PASS,
    VALIDATE_WARN,
    VALIDATE_CONFIRM,
    VALIDATE_ERROR
}
