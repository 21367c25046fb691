package kd.hr.hdm.business.domain.transfer.service;

import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.entity.StaffIsUpdateJudgementVO;
import kd.hr.hdm.common.transfer.enums.TransferCrossVerifyEnum;

/**
 * 类描述：异动流程-对话框-异动校验服务
 */
public interface ITransferInfoChangeDialogValidatorService {

    /**
     * Resolved by simple name through the factory key "ITransferInfoChangeDialogValidatorService".
     * The key must follow any rename.
     */
    static ITransferInfoChangeDialogValidatorService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferInfoChangeDialogValidatorService.class);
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
     * @param oldBillDyn  oldBillDyn
     * @param model 转岗流程页面模型
     * @param hasStaffIdUpdated thread标记 staff是否已变更
     * @return Predicate<DataDiv>  DataDiv
     * @see DataDiv
     */
    Predicate<DataDiv> validateStaff(DynamicObject oldBillDyn, IDataModel model, ThreadLocal<StaffIsUpdateJudgementVO> hasStaffIdUpdated);

    /**
     * 调用人员异动入库服务中的跨模块校验服务
     *
     * @param newBillObj  newBillObj
     * @param model 转岗流程页面模型
     * @return Predicate<DataDiv> DataDiv
     * @see DataDiv
     */
    Predicate<DataDiv> perChgCrossValidate(DynamicObject newBillObj, IDataModel model);

    /**
     * 版本号校验
     *
     * @param oldBillDyn  oldBillDyn
     * @param model 页面模型
     * @return boolean  boolean
     */
    boolean checkVersion(DynamicObject oldBillDyn, IDataModel model);

    /**
     * 检查单据状态
     *
     * @return Predicate<DataDiv> DataDiv
     * @see DataDiv
     */
    default Predicate<DataDiv> validateBillStatus() {
        // The default accepts every item, so no bill status check applies unless overridden.
        return dataDivList -> true;
    }

    /**
     * 城市医保档案适配或者组织变动记录的校验
     *
     * @param pkId  pkId
     * @return Predicate<DataDiv> DataDiv
     */
    Predicate<DataDiv> validateExteranlProfileAndChgRecord(Long pkId);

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
        // The default never blocks on frozen effective dates, whatever arguments are passed.
        return dataDivList -> true;
    }

    default Map<String, Object> excutePerChgCrossValidate(DynamicObject entity, TransferCrossVerifyEnum verify){
        // The default yields null rather than an empty map. Callers must check for null.
        return null;
    }

}
