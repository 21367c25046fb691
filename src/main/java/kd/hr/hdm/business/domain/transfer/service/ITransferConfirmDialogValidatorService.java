package kd.hr.hdm.business.domain.transfer.service;

import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.common.transfer.enums.TransferCrossVerifyEnum;

/**
 * 类描述：异动流程-对话框-确认生效校验服务
 */
public interface ITransferConfirmDialogValidatorService {

    /**
     * Resolved by simple name through the factory key "ITransferConfirmDialogValidatorService".
     * The key must follow any rename.
     */
    static ITransferConfirmDialogValidatorService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferConfirmDialogValidatorService.class);
    }

    /**
     * 权限校验
     *
     * @param operateNumber 操作码
     * @return Predicate<DataDiv>  DataDiv
     * @see DataDiv
     */
    @Deprecated
    Predicate<DataDiv> validateAuth(String operateNumber);

    /**
     * 权限校验
     *
     * @param appId 应用标识
     * @param operateNumber 操作码
     * @return Predicate<DataDiv>  DataDiv
     * @see DataDiv
     */
    Predicate<DataDiv> validateAuth(String appId, String operateNumber);

    /**
     * 人员主任职校验
     *
     * @param oldBillDyn oldBillDyn
     * @param model      model
     * @return Predicate<DataDiv>  DataDiv
     * @see DataDiv
     */
    Predicate<DataDiv> validateStaff(DynamicObject oldBillDyn, IDataModel model);

    /**
     * 调用人员异动入库服务中的跨模块校验服务
     *
     * @param dy    dy
     * @param model model
     * @return Predicate<DataDiv> DataDiv
     * @see DataDiv
     */
    Predicate<DataDiv> perChgCrossValidate(DynamicObject dy, IDataModel model);

    /**
     * 任职真实性校验
     *
     * @param oldBillDyn oldBillDyn
     * @param model      model
     * @return Predicate<DataDiv> DataDiv
     * @see DataDiv
     */
    Predicate<DataDiv> validateReality(DynamicObject oldBillDyn, IDataModel model);

    /**
     * 校验雇佣、组织关系是否有已存在但未生效的信息
     *
     * @param oldBillDyn oldBillDyn
     * @param model      model
     * @return Predicate<DataDiv> DataDiv
     * @see DataDiv
     */
    Predicate<DataDiv> validateEmpOrgel(DynamicObject oldBillDyn, IDataModel model);

    /**
     * 检查单据状态
     *
     * @return Predicate<DataDiv> DataDiv
     * @see DataDiv
     */
    default Predicate<DataDiv> validateBillStatus() {
        // The default accepts every item. An implementation that does not override this adds no
        // bill status check.
        return dataDivList -> true;
    }

    /**
     * 根据转岗单保存岗位信息后，判断生效日期是否冻结校验
     *
     * @param entryEntity   entryEntity
     * @param transfertype  transfertype
     * @param orgValidate   orgValidate
     * @param companyEffect companyEffect
     * @return Predicate<DataDiv> DataDiv
     */
    default Predicate<DataDiv> validateSavePostpatternEffctDate(String entryEntity, String transfertype, String orgValidate, String companyEffect) {
        // The default never blocks on frozen effective dates, and all four arguments are ignored.
        return dataDivList -> true;
    }


    default Map<String, Object> excutePerChgCrossValidate(DynamicObject newBillObj, TransferCrossVerifyEnum perchangeCrossVerify) {
        // The default returns null, not an empty map. Callers must null-check before reading the
        // result.
        return null;
    }

}
