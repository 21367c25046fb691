/*
 * Declares the one check run before a transfer bill is terminated. It returns a Predicate built
 * from the given transfer status and effect sync status values, and that Predicate tests one
 * DataDiv at a time.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.function.Predicate;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;

/**
 * 终止校验
 */
public interface ITransferTerminalValidatorService {

    static ITransferTerminalValidatorService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferTerminalValidatorService.class);
    }

    /**
     * 调动状态、同步状态是否允许终止
     */
    Predicate<DataDiv> terminalValidate(String transferStatus, String transferEffectStatus);
}
