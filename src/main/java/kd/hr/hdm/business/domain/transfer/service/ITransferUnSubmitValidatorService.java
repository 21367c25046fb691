/*
 * Declares the checks run when a submitted transfer bill is withdrawn, both as Predicates over the
 * whole batch of DataDiv. One is a data-rule permission check with the same parameters as the
 * submit variant, and the other is a status and initiator check driven by menuflag.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.List;
import java.util.function.Predicate;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;

/**
 * 撤销校验
 */
public interface ITransferUnSubmitValidatorService {

    static ITransferUnSubmitValidatorService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferUnSubmitValidatorService.class);
    }

    /**
     * 数据规则权限校验
     */
    Predicate<List<DataDiv>> checkUnSubmitDataRule(String permItemId, String appid, String pageId, String errorMsg);

    /**
     * 撤销时单据状态、发起方校验
     */
    Predicate<List<DataDiv>> unsubmitValidate(String menuflag);
}
