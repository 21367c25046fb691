/*
 * Declares validation checks over a batch of people as predicates on a list of wrappers, so a
 * caller can test each one alone or chain them with and/or.
 */
package kd.hr.hdm.business.reg.domain.service.validate;

import java.util.List;
import java.util.function.Predicate;

import kd.hr.hdm.business.reg.domain.service.ServiceFactory;
import kd.hr.hdm.business.reg.validator.BatchRegValidateWrapper;

/**
 * hr-hdm-business
 * 批量转正申请人员校验服务
 */
public interface IBatchRegApplyValidateService {

    /**
     * 获取实例
     * @return 批量转正申请人员校验服务 IBatchRegApplyValidateService
     */
    static IBatchRegApplyValidateService getInstance() {
        // The implementation is found by the key "IBatchRegApplyValidateService" in ServiceFactory.
        return ServiceFactory.getService(IBatchRegApplyValidateService.class);
    }

    /**
     * Each method returns a predicate rather than a result, so no check runs until test is called
     * on a list.
     */
    Predicate<List<BatchRegValidateWrapper>> batchRegValidate();

    Predicate<List<BatchRegValidateWrapper>> validateRegBillStatus();

    Predicate<List<BatchRegValidateWrapper>> validateLaborrelstatus();

    Predicate<List<BatchRegValidateWrapper>> validateMainOrg();
}
