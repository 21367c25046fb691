/*
 * Info-change checks as DataDiv predicates with caller-supplied error text, resolved through
 * HdmDomainServiceFactory; the second adds a synchronization-state condition to the status
 * condition of the first.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.function.Predicate;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;

/**
 * 信息变更校验
 */
public interface ITransferInfoChangeValidatorService {

    static ITransferInfoChangeValidatorService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferInfoChangeValidatorService.class);
    }

    /**
     * 调动状态为待生效
     */
    Predicate<DataDiv> confirmInfoChangeValidate(String errorMsg);

    /**
     * 调动状态为待生效且同步结果不为同步中
     */
    Predicate<DataDiv> infochangeValidate(String errorMsg);
}
