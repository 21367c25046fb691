/*
 * Supplies the checks for the single-bill arrival-confirmation dialog, each returned as a
 * Predicate over DataDiv. A failing predicate usually records its message in the DataDiv's
 * validator context under a key named after the check and returns false; a passing one returns
 * true without touching the context. Several checks read the dialog's IDataModel values, and
 * validateStaff copies those values into the transfer bill, so checks that run after it see the
 * edited bill. Staffing, cross-change, org-relation and effective-date rules are handed to other
 * services obtained through their getInstance methods.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.common.PermissionValidateUtil;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.entity.TransferStaffVO;
import kd.hr.hdm.business.domain.transfer.repository.PermissionRepository;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.business.domain.transfer.service.ITransferConfirmDialogValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferConfirmValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferPersonChangeService;
import kd.hr.hdm.business.domain.transfer.service.ITransferValidatorService;
import kd.hr.hdm.business.domain.transfer.service.external.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferCrossVerifyEnum;
import kd.hr.hdm.common.transfer.enums.TransferStaffEnum;
import kd.hr.hdm.common.transfer.util.TransferCommonUtil;

public class TransferConfirmDialogValidatorServiceImpl implements ITransferConfirmDialogValidatorService {

    private final static Log LOGGER = LogFactory.getLog(TransferConfirmDialogValidatorServiceImpl.class);

    @Override
    public Predicate<DataDiv> validateAuth(String customParam) {
        return validateAuth(PermissionValidateUtil.getPermissionAppId(null), customParam);
    }

    @Override
    public Predicate<DataDiv> validateAuth(String appId, String customParam) {
        // The permission check runs each time the predicate is tested, against the fixed
        // permission item HRQXX0136 in the given app.
        return dataDiv -> {
            if (!PermissionRepository.getInstance().checkOperatePermission(customParam, "HRQXX0136", appId)) {
                dataDiv.getValidatorContext().setResult("validateAuth", ResManager.loadKDString("您没有“确认到岗”操作的功能权限。", "TransferSingleNotarIzeEdit_7", "hr-hdm-formplugin", new Object[0]));
                return false;
            }
            return true;
        };
    }

    @Override
    public Predicate<DataDiv> validateStaff(DynamicObject transferBill, IDataModel model) {
        return dataDiv -> {
            try {
                Date beforeDate = transferBill.getDate("realitydate");
                TransferConfirmValidatorServiceImpl confirmValidatorService = (TransferConfirmValidatorServiceImpl) ITransferConfirmValidatorService.getInstance();
                transferBill.set("realitydate", model.getValue("realitydate"));
                transferBill.set("ajob", model.getValue("ajob"));
                transferBill.set("aposition", model.getValue("arealityposition"));
                transferBill.set("astposition", model.getValue("arealitystposition"));
                Date afterDate = (Date) model.getValue("realitydate");
                String beforeDateString = TransferCommonUtil.formatDate.apply(beforeDate);
                String afterDateString = TransferCommonUtil.formatDate.apply(afterDate);
                // The dates are compared as formatted strings, so a change that the format does
                // not show counts as no change and skips the staffing query.
                boolean isUpdate = !beforeDateString.equals(afterDateString);
                LOGGER.info("TransferSingleNotarIzeEdit before date {}", beforeDateString);
                LOGGER.info("TransferSingleNotarIzeEdit after date {}", afterDateString);
                if (!isUpdate) {
                    return true;
                }
                transferBill.set("realitydate", afterDate);
                // Only a changed date triggers the staffing query. The query runs in UPDATE mode
                // on the single edited bill, and its answer is looked up by the bill's staff key
                // from TransferStaffVO.
                StaffResponse<StaffQueryOutParamMap> staffUseInfoDetail = TransferStaffService.getInstance().getStaffUseInfoDetail(TransferStaffEnum.UPDATE.name(), Collections.singletonList(transferBill));
                if (staffUseInfoDetail == null) {
                    dataDiv.getValidatorContext().setResult("validateStaff", ResManager.loadKDString("编制查询接口异常，请联系管理员。", "TransferSingleNotarIzeEdit_10", "hr-hdm-formplugin", new Object[0]));
                    return false;
                }
                StaffQueryOutParamMap staffUseInfoDetailData = staffUseInfoDetail.getData();
                // If the response has no data or no entry for this bill's key, the row is rejected
                // with the query error message.
                StaffQueryOutParam staffQueryOutParam = staffUseInfoDetailData == null ? null : staffUseInfoDetailData.get(TransferStaffVO.getQueryStaffKey(transferBill));
                if (staffQueryOutParam == null) {
                    dataDiv.getValidatorContext().setResult("validateStaff", ResManager.loadKDString("编制查询接口异常，请联系管理员。", "TransferSingleNotarIzeEdit_10", "hr-hdm-formplugin", new Object[0]));
                    return false;
                }
                // When staffing does not allow the change, the toString of the reason list becomes
                // the stored message.
                boolean allow = staffQueryOutParam.isAllow();
                if (allow) {
                    return true;
                }
                dataDiv.getValidatorContext().setResult("validateStaff", staffQueryOutParam.getReasonList().toString());
                return false;
            } catch (Exception e) {
                LOGGER.error("validateStaff error: ", e);
                return false;
            }
        };
    }

    @Override
    public Predicate<DataDiv> perChgCrossValidate(DynamicObject transferBill, IDataModel model) {
        return dataDiv -> {
            Map<String, Object> crossResultMap = excutePerChgCrossValidate(transferBill, TransferCrossVerifyEnum.CROSS_CONFIRM);
            switch ((String) crossResultMap.get("key")) {
                case "999":
                case "1":
                    model.setValue("realitydate", null);
                    dataDiv.getValidatorContext().setResult("perChgCrossValidate", (String) crossResultMap.get("info"));
                    return false;
                case "0":
                default:
                    return true;
            }
        };
    }

    @Override
    public Predicate<DataDiv> validateReality(DynamicObject transferBill, IDataModel model) {
        return dataDiv -> {
            Date value = (Date) model.getValue("realitydate");
            if (value.after(TransferCommonUtil.GETZEROCLOCK.get())) {
                dataDiv.getValidatorContext().setResult("validateReality", ResManager.loadKDString("“确认到岗”操作失败，不能操作实际调动日期为未来日期的数据。", "TransferSingleNotarIzeEdit_8",
                        "hr-hdm-formplugin", new Object[0]));
                return false;
            }
            return true;
        };
    }

    @Override
    public Predicate<DataDiv> validateEmpOrgel(DynamicObject transferBill, IDataModel model) {
        return dataDiv -> {
            DynamicObject depempDy = transferBill.getDynamicObject("bdepemp");
            Date value = (Date) model.getValue("realitydate");
            if (Objects.nonNull(depempDy)) {
                Map<String, Object> map = ITransferBillService.getInstance().getEmpOrgrel(depempDy.getLong("id"));
                Date tempDate = (Date) map.get("startdate");
                if (tempDate == null) {
                    return true;
                }
                if (value.before(tempDate)) {
                    dataDiv.getValidatorContext().setResult("validateEmpOrgel", ResManager.loadKDString("实际调动日期应晚于或等于该人员当前任职经历的开始日期。", "TransferSingleNotarIzeEdit_14", "hr-hdm-formplugin", new Object[0]));
                    return false;
                }
            }
            return true;
        };
    }

    @Override
    public Predicate<DataDiv> validateBillStatus() {
        return dataDiv -> {
            DynamicObject transferbill = dataDiv.getDynamicObject();
            String transferStatus = transferbill.getString("transferstatus");
            if (HRStringUtils.equals(transferStatus, "3")) {
                dataDiv.getValidatorContext()
                        .setResult("validateBillStatus", String.format(ResManager.loadKDString("保存失败，%s的调动流程已终止。", "TransferConfirmDialogValidatorServiceImpl_1", "hr-hdm-business", new Object[0]),
                                transferbill.getString("person.name")));
                return false;
            }
            return true;
        };
    }

    @Override
    public Predicate<DataDiv> validateSavePostpatternEffctDate(String condition, String menuFlag, String orgValidateConfig, String companyValidateConfig) {
        return dataDiv -> ITransferValidatorService.getInstance().validateBusinessFieldEffectDate(condition, menuFlag, orgValidateConfig, companyValidateConfig)
                .test(Collections.singletonList(dataDiv));
    }

    @Override
    public Map<String, Object> excutePerChgCrossValidate(DynamicObject transferBill, TransferCrossVerifyEnum cross) {
        return ITransferPersonChangeService.getInstance().excutePerChgCrossValidate(transferBill, cross);

    }
}
