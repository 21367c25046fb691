/*
 * Provides the replaceable step that makes a transfer bill take effect. The standard version logs
 * the bill id and delegates to ITransferPersonChangeService with the same operation type.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.domain.transfer.service.ITransferEffectForSecondDevelopService;
import kd.hr.hdm.business.domain.transfer.service.ITransferPersonChangeService;
import kd.hr.hdm.common.transfer.enums.PersonChangeOperateTypeEnum;

/**
 * 调动单生效（二开扩展点）：标准实现执行人事异动生效
 */
public class TransferEffectForSecondDevelopServiceImpl implements ITransferEffectForSecondDevelopService {

    private static final Log LOGGER = LogFactory.getLog(TransferEffectForSecondDevelopServiceImpl.class);

    @Override
    public void excutePersonChangeEffect(Long billId, PersonChangeOperateTypeEnum operateTypeEnum) throws Exception {
        LOGGER.info("TransferEffectForSecondDevelopServiceImpl excutePersonChangeEffect, the billId is : [{}]", billId);
        // Nothing is caught here, so any exception from the delegate reaches the caller unchanged.
        ITransferPersonChangeService.getInstance().excutePersonChangeEffect(billId, operateTypeEnum);
    }
}
