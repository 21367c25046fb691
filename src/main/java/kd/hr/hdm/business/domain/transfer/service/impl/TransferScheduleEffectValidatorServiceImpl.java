/*
 * Validates scheduled activation of transfer bills. It reuses every check of the confirm-transfer
 * validator and overrides only the person-change cross validation, which it hands to the
 * person-change service.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.service.ITransferPersonChangeService;
import kd.hr.hdm.business.domain.transfer.service.ITransferScheduleEffectValidatorService;

/**
 * 调动单定时生效校验：离职校验沿用确认调动的校验，交叉校验交给人事异动服务
 */
public class TransferScheduleEffectValidatorServiceImpl extends TransferConfirmValidatorServiceImpl
        implements ITransferScheduleEffectValidatorService {

    @Override
    public void excutePersonChangeCrossValidate(DataDiv dataDiv) {
        // The whole data division goes to the singleton service unchanged, so results and errors
        // are recorded there.
        ITransferPersonChangeService.getInstance().excutePersonChangeCrossValidate(dataDiv);
    }
}
