package kd.hr.hdm.business.domain.transfer.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A transfer bill under validation together with the context its checks write their results into.
 * The flag tells a single bill (keyed by billno) from an entry of a batch bill (keyed by ebillno).
 */
public class DataDiv {

    private final DynamicObject dynamicObject;

    private final ValidateContext validatorContext;

    private final int flag;

    public DataDiv(DynamicObject dynamicObject, ValidateContext validatorContext) {
        this(dynamicObject, validatorContext, DataType.singleBill.getFlag());
    }

    public DataDiv(DynamicObject dynamicObject, ValidateContext validatorContext, int flag) {
        this.dynamicObject = dynamicObject;
        this.validatorContext = validatorContext;
        this.flag = flag;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public ValidateContext getValidatorContext() {
        return validatorContext;
    }

    public int getFlag() {
        return flag;
    }

    /**
     * 数据类型：单据或批量单据分录
     */
    public enum DataType {
        singleBill(0),
        batchBill(1);

        private final int flag;

        DataType(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }
    }
}
