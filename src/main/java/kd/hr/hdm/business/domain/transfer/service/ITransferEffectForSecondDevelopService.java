/*
 * Extension point for running a transfer bill's personnel-change effect, resolved through
 * HdmDomainServiceFactory; its method matches
 * ITransferPersonChangeService.excutePersonChangeEffect and declares the same checked Exception.
 */
package kd.hr.hdm.business.domain.transfer.service;

import kd.hr.hdm.common.transfer.enums.PersonChangeOperateTypeEnum;

/**
 * 调动单生效（二开扩展）服务
 */
public interface ITransferEffectForSecondDevelopService {

    static ITransferEffectForSecondDevelopService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferEffectForSecondDevelopService.class);
    }

    /**
     * 执行调动单的人事异动生效
     */
    void excutePersonChangeEffect(Long billId, PersonChangeOperateTypeEnum operateTypeEnum) throws Exception;
}
