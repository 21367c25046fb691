package kd.hr.hdm.business.common.batch;

import java.util.function.Predicate;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Cell checks for imported entry rows. A check records its message on the row under the field
 * name and answers true, so that chained checks all run and each row collects every failure.
 */
public enum EntryImportValidator {

    NOT_EMPTY;

    /**
     * The row fails when the field is absent, null or blank text.
     */
    public Predicate<EntryImportWrapper> testOnNotEmpty(String field, String message) {
        return entryImportWrapper -> {
            Object value = entryImportWrapper.getJsonObject().get(field);
            if (value == null || value instanceof CharSequence && HRStringUtils.isEmpty(value.toString().trim())) {
                entryImportWrapper.setCompleteValidResult(field, message);
            }
            return true;
        };
    }
}
