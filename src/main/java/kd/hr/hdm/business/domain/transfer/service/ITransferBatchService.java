/*
 * Contract for reading one batch transfer bill by key, resolved through HdmDomainServiceFactory;
 * the id is boxed, unlike the repository's long.
 */
package kd.hr.hdm.business.domain.transfer.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量调动单服务
 */
public interface ITransferBatchService {

    static ITransferBatchService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferBatchService.class);
    }

    /**
     * 按主键查询批量调动单
     */
    DynamicObject queryOne(String selectFields, Long id);
}
