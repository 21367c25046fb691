/*
 * Arrival-confirmation checks, each returned as a Predicate over a DataDiv so that it can read the
 * bill and write to its context, plus lookups of required-field settings by menu or by originator;
 * resolved through HdmDomainServiceFactory.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.Map;
import java.util.function.Predicate;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;

/**
 * 确认到岗校验
 */
public interface ITransferConfirmValidatorService {

    static ITransferConfirmValidatorService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferConfirmValidatorService.class);
    }

    /**
     * 调动状态为待生效且不在同步中
     */
    Predicate<DataDiv> confirmValidate(String errormsg);

    /**
     * 同步状态不为同步中
     */
    Predicate<DataDiv> synchronizeStatusValidate();

    /**
     * 员工是否已离职
     */
    Predicate<DataDiv> quitValidate();

    /**
     * 员工是否已离职（离职时废弃单据）
     */
    Predicate<DataDiv> getQuitPredicate();

    /**
     * 按菜单取必填字段配置
     */
    Map<String, Boolean> getDevConfigFields(String menuFlag);

    /**
     * 按发起方取必填字段配置
     */
    Map<String, Boolean> getDevConfigFieldsByOriginator(String originator);
}
