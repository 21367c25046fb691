package kd.hr.hdm.common.parttime.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.hr.hdm.common.parttime.enums.ValidateRangeEnum;

/**
 * Validation results of one piece of data: every message under its key, in the order set, and the
 * most severe range reached so far (a new context passes).
 */
public class ValidateContext {

    private ValidateRangeEnum range = ValidateRangeEnum.VALIDATE_PASS;

    private final Map<String, String> validateResult = new LinkedHashMap<>();

    public ValidateRangeEnum getRange() {
        return range;
    }

    /**
     * Records a message under its key (a repeated key replaces the message) and raises the range
     * when the given one is more severe. A null message only raises the range.
     */
    public void setResult(ValidateRangeEnum range, String key, String message) {
        if (range != null && range.ordinal() > this.range.ordinal()) {
            this.range = range;
        }
        if (message != null) {
            validateResult.put(key, message);
        }
    }

    public Map<String, String> getValidateResult() {
        return validateResult;
    }
}
