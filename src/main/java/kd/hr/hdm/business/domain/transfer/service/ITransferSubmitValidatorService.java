/*
 * Declares the checks run around submitting transfer bills: data-rule permission, duplicates
 * within the batch and against stored bills, effective date, cross-checks with other personnel
 * changes, staffing, bill status, in-process bills and license. Every method returns a Predicate
 * over the full list of DataDiv. A caller can therefore join any of them with and, then test a
 * whole batch once. The status checks take a menuFlag or operateKey. The in-process and repeat
 * checks take the stored bills as a DynamicObject list.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.List;
import java.util.function.Predicate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;

/**
 * 调动单提交校验
 */
public interface ITransferSubmitValidatorService {

    /**
     * Each call asks HdmDomainServiceFactory for the implementation by this interface's class, the
     * same way as the other services here.
     */
    static ITransferSubmitValidatorService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferSubmitValidatorService.class);
    }

    /**
     * 数据规则权限校验，失败记在 dataRule
     */
    Predicate<List<DataDiv>> checkSubmitDataRule(String permItemId, String appid, String pageId, String errorMsg);

    /**
     * 数据库中是否已有调动流程中的单据
     */
    Predicate<List<DataDiv>> checkRepeatInDb(List<DynamicObject> dynamicObjects);

    /**
     * 本批单据中同一员工是否重复
     */
    Predicate<List<DataDiv>> checkRepeat();

    /**
     * 提交时生效日期校验
     */
    Predicate<List<DataDiv>> validateSubmitPostpatternEffctDate(String condition, String menuFlag, String orgValidateConfig, String companyValidateConfig);

    /**
     * 与其他人事事务的交叉校验
     */
    Predicate<List<DataDiv>> batchCheckRepeatInPerChg();

    /**
     * 编制校验
     */
    Predicate<List<DataDiv>> getStaffInfo();

    /**
     * 提交时单据状态校验
     */
    Predicate<List<DataDiv>> submitValidate(String menuFlag);

    /**
     * 提交并生效时单据状态校验
     */
    Predicate<List<DataDiv>> submitEffectValidate(String menuFlag);

    /**
     * 保存时是否已有在途单据
     */
    Predicate<List<DataDiv>> saveInProcessValidate(List<DynamicObject> dynamicObjects);

    /**
     * 提交时是否已有在途单据
     */
    Predicate<List<DataDiv>> submitInProcessValidate(List<DynamicObject> dynamicObjects);

    /**
     * 许可校验
     */
    Predicate<List<DataDiv>> validateLicense();

    /**
     * 保存、提交时单据状态校验
     */
    Predicate<List<DataDiv>> saveValidateBillStatus(String operateKey);
}
