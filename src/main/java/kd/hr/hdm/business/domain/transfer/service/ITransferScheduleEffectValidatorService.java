/*
 * Declares the checks for a transfer bill that takes effect on a schedule: a Predicate on whether
 * the employee is still employed, and a cross-check that stores its result on the DataDiv instead
 * of returning it.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.function.Predicate;

import kd.hr.hdm.business.domain.transfer.entity.DataDiv;

/**
 * 调动单定时生效校验服务
 */
public interface ITransferScheduleEffectValidatorService {

    static ITransferScheduleEffectValidatorService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferScheduleEffectValidatorService.class);
    }

    /**
     * 员工未离职时为true
     */
    Predicate<DataDiv> getQuitPredicate();

    /**
     * 人事事务交叉校验，结果写入DataDiv的校验上下文
     */
    void excutePersonChangeCrossValidate(DataDiv dataDiv);
}
