/*
 * Declares operations for applying transfer bills. getInstance resolves the implementation through
 * HdmDomainServiceFactory, where this interface's simple name maps to EffectTransferServiceImpl.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;

public interface IEffectTransferService {

    static IEffectTransferService getInstance() {
        return HdmDomainServiceFactory.getService(IEffectTransferService.class);
    }

    void excuteEffectTransfer();

    void effectTransfer(DynamicObject transferBill);

    void excuteEffectTransfer(Long pkId);

    Predicate<DataDiv> validateMustInputFields();
}
