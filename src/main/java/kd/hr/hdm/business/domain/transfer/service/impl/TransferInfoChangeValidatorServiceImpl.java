package kd.hr.hdm.business.domain.transfer.service.impl;

import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.service.ITransferInfoChangeValidatorService;
import kd.hr.hdm.business.domain.transfer.service.validator.Validator;
import kd.hr.hdm.common.transfer.enums.TransferStatusEnum;

/**
 * Status predicates used before an information change of a transfer bill. A failure records the
 * given message and stops an {@code and} chain.
 */
public class TransferInfoChangeValidatorServiceImpl implements ITransferInfoChangeValidatorService {

    @Override
    public Predicate<DataDiv> confirmInfoChangeValidate(String errorMsg) {
        // Passes only when transferstatus is "4" (待生效).
        return Validator.CUSTOMIZE.testOnCustomized("transferstatus", errorMsg, temp ->
                HRStringUtils.equals(temp.getDynamicObject().getString("transferstatus"),
                        TransferStatusEnum.TO_EFFECT.getStatus()));
    }

    @Override
    public Predicate<DataDiv> infochangeValidate(String errorMsg) {
        // Passes when transferstatus is "4" and transfereffectstatus is not "1" (同步中).
        return Validator.CUSTOMIZE.testOnCustomized("transfereffectstatus", errorMsg, temp -> {
            DynamicObject bill = temp.getDynamicObject();
            return HRStringUtils.equals(bill.getString("transferstatus"), TransferStatusEnum.TO_EFFECT.getStatus())
                    && !HRStringUtils.equals(bill.getString("transfereffectstatus"), "1");
        });
    }
}
