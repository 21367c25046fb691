/*
 * Handles the result reported back after a transfer's personnel change takes effect.
 * transferStatusValidate is the gate. It loads only id and transferstatus, and it answers true
 * only for a bill in the to-effect status, logging a missing bill as an error and any other status
 * as a warning. The success and failure callbacks hand the bill id to ITransferPersonChangeService
 * and do not repeat the status check themselves.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.domain.transfer.dto.TransferCoordinationMsgDTO;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.business.domain.transfer.service.ITransferCallBackService;
import kd.hr.hdm.business.domain.transfer.service.ITransferPersonChangeService;
import kd.hr.hdm.common.transfer.enums.TransferStatusEnum;

/**
 * 调动人事异动生效结果回调：待生效的调动单按结果置为生效成功或失败
 */
public class TransferCallBackServiceImpl implements ITransferCallBackService {

    private static final Log LOGGER = LogFactory.getLog(TransferCallBackServiceImpl.class);

    @Override
    public boolean transferStatusValidate(Long billId) {
        // Only the two fields needed here are read.
        DynamicObject transferBill = ITransferBillService.getInstance().queryOne("id,transferstatus", billId);
        // An unknown id answers false instead of throwing, so the caller can skip the callback.
        if (transferBill == null) {
            LOGGER.error("transferStatusValidate, the transfer bill does not exist, the billId is : [{}]", billId);
            return false;
        }
        // 只有待生效的调动单接收生效结果，已完成或已终止的单据不再处理
        String transferStatus = transferBill.getString("transferstatus");
        // Calling equals on the enum value means a null transferstatus gives false rather than a
        // NullPointerException.
        boolean toEffect = TransferStatusEnum.TO_EFFECT.getStatus().equals(transferStatus);
        if (!toEffect) {
            LOGGER.warn("transferStatusValidate, the billId is : [{}], the transferstatus is : [{}]", billId, transferStatus);
        }
        return toEffect;
    }

    @Override
    public void executeFailCallBack(Long billId) {
        LOGGER.info("executeFailCallBack, the billId is : [{}]", billId);
        // The bill id is passed on unchecked, and the status gate is a separate call.
        ITransferPersonChangeService.getInstance().excutePersonChangeEffectFail(billId);
    }

    @Override
    public void executeSuccessCallBack(TransferCoordinationMsgDTO coordinationMsgDTO) {
        LOGGER.info("executeSuccessCallBack, the msg is : [{}]", coordinationMsgDTO);
        // Only the bill id from the message is passed on. The other fields appear only in the log
        // line.
        ITransferPersonChangeService.getInstance().excutePersonChangeEffectSuccess(coordinationMsgDTO.getBillId());
    }
}
