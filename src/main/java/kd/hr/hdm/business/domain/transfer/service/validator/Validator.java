/*
 * Validation kinds whose members build Predicate checks over a DataDiv. A failing check writes a
 * field-keyed error into that item's validator context. The predicate's boolean comes from the
 * context flag or a fixed value, not directly from the check.
 */
package kd.hr.hdm.business.domain.transfer.service.validator;

import java.util.Date;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.common.transfer.util.TransferCommonUtil;

/**
 * @Description 校验类型枚举
 */
public enum Validator{
    /**
     * 调动日期校验
     */
    COMPAREDATE, CUSTOMIZE;

    /**
     * The field name is trimmed first, so " plandate" and "plandate" record errors under the same
     * key.
     */
    public Predicate<DataDiv> testOnCustomized(String field, String errorMsg,
                                               Function<DataDiv, Boolean> func){
        return doCheckCustomized(field.trim(), func, errorMsg);
    }

    /**
     * 定制化校验
     */
    private Predicate<DataDiv> doCheckCustomized(String field, Function<DataDiv, Boolean> func, String errorMsg){
        // func must not return null, since its Boolean is unboxed by the negation below. The
        // returned value reflects the context flag as read after any error is recorded.
        return temp->{
            Boolean result = func.apply(temp);
            if(!result){
                temp.getValidatorContext().setResult(field, errorMsg);
            }
            return getFlag(temp.getValidatorContext().getFlag());
        };
    }

    /**
     * True only for the exact string "1"; null or any other text gives false.
     */
    public boolean getFlag(String flag){
        return "1".equals(flag);
    }

    /**
     * (拟)调动日期为已过去的日期，则校验不通过
     */
    public Predicate<DataDiv> compareDate = planDate->{
        // The check fails only when the plan date is strictly earlier than the time from
        // GETZEROCLOCK; an equal or later date passes.
        boolean result = TransferCommonUtil.GETZEROCLOCK.get().getTime() > planDate.getDynamicObject().getDate("plandate").getTime();
        if (result) {
            planDate.getValidatorContext().setResult("plandate", ResManager.loadKDString("不支持对调动日期为过去日期的单据进行“提交”操作，请修改“拟调动日期”。", "Validator_0", "hr-hdm-business"));
        }
        // Returns true whatever the comparison gave, so a failure is reported only through the
        // recorded error.
        return true;
    };



}
