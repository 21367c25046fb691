/*
 * Bridges transfer bills to the personnel-change service in three phases, each with single and
 * batch forms where declared. Cross validation records its findings in each DataDiv's context
 * instead of returning them, notices carry one operation type for the bill or bills, and the
 * effect runs by bill id with separate failure and success follow-ups. excutePerChgCrossValidate
 * instead returns its key and info map for one scenario, and a batch header's status can be
 * refreshed on its own. Resolved through HdmDomainServiceFactory.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.common.transfer.enums.PersonChangeOperateTypeEnum;
import kd.hr.hdm.common.transfer.enums.TransferCrossVerifyEnum;

/**
 * 调动与人事异动服务的交互：交叉校验、异动通知、异动生效
 */
public interface ITransferPersonChangeService {

    static ITransferPersonChangeService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferPersonChangeService.class);
    }

    /**
     * 单据交叉校验，结果写入校验上下文
     */
    void excutePersonChangeCrossValidate(DataDiv dataDiv);

    /**
     * 批量交叉校验，结果写入各自的校验上下文
     */
    void excuteBatchPersonChangeCrossValidate(List<DataDiv> dataDivs);

    /**
     * 异动通知
     */
    void excutePersonChangeNotice(DynamicObject transferBill, PersonChangeOperateTypeEnum operateTypeEnum);

    /**
     * 批量异动通知
     */
    void excuteBatchPersonChangeNotice(List<DynamicObject> transferBills, PersonChangeOperateTypeEnum operateTypeEnum);

    /**
     * 执行人事异动生效
     */
    void excutePersonChangeEffect(Long billId, PersonChangeOperateTypeEnum operateTypeEnum) throws Exception;

    /**
     * 人事异动生效失败
     */
    void excutePersonChangeEffectFail(Long billId);

    /**
     * 人事异动生效成功
     */
    void excutePersonChangeEffectSuccess(Long billId);

    /**
     * 按场景做交叉校验，返回 key/info
     */
    Map<String, Object> excutePerChgCrossValidate(DynamicObject transferBill, TransferCrossVerifyEnum cross);

    /**
     * 更新批量调动单状态
     */
    void updateBatchTransferBillStatus(DynamicObject batchTransferBill);
}
