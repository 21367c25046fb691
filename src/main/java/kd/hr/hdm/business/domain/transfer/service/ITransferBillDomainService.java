/*
 * Transfer bill domain contract, resolved through HdmDomainServiceFactory: it loads a bill by key,
 * finds an employee's country and base location ids, reads an employee file's fields, and ends a
 * bill's workflow.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调动单领域服务
 */
public interface ITransferBillDomainService {

    static ITransferBillDomainService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferBillDomainService.class);
    }

    DynamicObject findTransferBillById(String selectProperties, Object pk);

    long getCountryId(long employeeId);

    long getBaseLocationId(long employeeId);

    Map<String, Object> getErmanfile(Long ermanfileId);

    /**
     * 作废单据的工作流
     */
    void terminateWorkFlow(DynamicObject dy);
}
