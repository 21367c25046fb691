/*
 * Reads one batch transfer record by id, passing the field list and id straight to
 * TransferBatchRepository.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.transfer.repository.TransferBatchRepository;
import kd.hr.hdm.business.domain.transfer.service.ITransferBatchService;

/**
 * 批量调动单服务实现
 */
public class TransferBatchServiceImpl implements ITransferBatchService {

    @Override
    public DynamicObject queryOne(String selectFields, Long id) {
        return TransferBatchRepository.getInstance().queryOne(selectFields, id);
    }
}
