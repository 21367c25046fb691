/*
 * Delete checks resolved through HdmDomainServiceFactory; unlike the confirm checks, both
 * predicates take the whole DataDiv list at once, and the permission check is scoped by item, app
 * and page.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.List;
import java.util.function.Predicate;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;

/**
 * 删除校验
 */
public interface ITransferDeleteValidatorService {

    static ITransferDeleteValidatorService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferDeleteValidatorService.class);
    }

    /**
     * 数据规则权限校验
     */
    Predicate<List<DataDiv>> checkDeleteDataRule(String permItemId, String appid, String pageId, String errorMsg);

    /**
     * 删除时单据状态、发起方校验
     */
    Predicate<List<DataDiv>> validateDelete(String origin);
}
