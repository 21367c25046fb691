package kd.hr.hdm.common.parttime.entity;

/**
 * One piece of data under validation, together with the context that collects its results.
 */
public class DataValidate<T> {

    private final T data;

    private final ValidateContext validatorContext;

    public DataValidate(T data, ValidateContext validatorContext) {
        this.data = data;
        this.validatorContext = validatorContext;
    }

    public T getData() {
        return data;
    }

    public ValidateContext getValidatorContext() {
        return validatorContext;
    }
}
