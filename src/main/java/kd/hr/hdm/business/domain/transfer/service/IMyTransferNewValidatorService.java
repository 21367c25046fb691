/*
 * Obtained through HdmDomainServiceFactory; the predicate takes an employee id and reports a
 * failed check by throwing, so callers need not act on its boolean.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.function.Predicate;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 我要调动前置校验
 */
public interface IMyTransferNewValidatorService {

    static IMyTransferNewValidatorService getInstance() {
        return HdmDomainServiceFactory.getService(IMyTransferNewValidatorService.class);
    }

    /**
     * 当前用户的主任职档案，不满足时抛出业务异常
     */
    DynamicObject primaryErmanFileValidate();

    /**
     * 员工是否有 HR 发起的在途调动单，有则抛出业务异常
     */
    Predicate<Long> inProcessByHrValidate();
}
