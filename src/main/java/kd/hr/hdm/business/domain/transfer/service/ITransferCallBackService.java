/*
 * Receives the result of a transfer's personnel-change effect: transferStatusValidate lets a
 * caller check that a bill still accepts one, the failure callback takes the bill id, and the
 * success callback takes a message with the new employment id.
 */
package kd.hr.hdm.business.domain.transfer.service;

import kd.hr.hdm.business.domain.transfer.dto.TransferCoordinationMsgDTO;

/**
 * 调动人事异动生效结果回调服务
 */
public interface ITransferCallBackService {

    static ITransferCallBackService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferCallBackService.class);
    }

    /**
     * 调动单是否仍待生效（可接收生效结果）
     */
    boolean transferStatusValidate(Long billId);

    /**
     * 生效失败回调
     */
    void executeFailCallBack(Long billId);

    /**
     * 生效成功回调
     */
    void executeSuccessCallBack(TransferCoordinationMsgDTO coordinationMsgDTO);
}
