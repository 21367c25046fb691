/*
 * Declares the checks run when a transfer bill is saved, each returned as a Predicate so callers
 * can join them with and or or. The single-bill checks test one DataDiv, and the batch checks test
 * the whole list at once. Implementations come from getInstance.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.List;
import java.util.function.Predicate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;

/**
 * 调动单保存校验
 */
public interface ITransferSaveValidatorService {

    /**
     * Each call asks HdmDomainServiceFactory for the implementation registered under this
     * interface's class.
     */
    static ITransferSaveValidatorService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferSaveValidatorService.class);
    }

    /**
     * 调动流程是否已终止
     */
    Predicate<DataDiv> validateBillStatus();

    /**
     * 保存时生效日期校验
     */
    Predicate<List<DataDiv>> validateSavePostpatternEffctDate(String condition, String menuFlag, String orgValidateConfig, String companyValidateConfig);

    /**
     * 单据保存时的编制校验
     */
    Predicate<DataDiv> validateStaffInfo(DynamicObject oldTransferBill);

    /**
     * 批量保存时的编制校验
     */
    Predicate<List<DataDiv>> validateStaffInfo();
}
