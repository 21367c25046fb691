package kd.hr.hdm.common.parttime.entity;

/**
 * Builds {@link DataValidate} holders that start with a passing context.
 */
public final class DataValidateBuilder {

    private DataValidateBuilder() {
    }

    public static <T> DataValidate<T> builderSinge(T data) {
        return new DataValidate<>(data, new ValidateContext());
    }
}
