/*
 * Supplies save-time checks for transfer bills as Predicates over one DataDiv or a list of them.
 * Each check writes its failure message into the item's validator context under a fixed key.
 * validateBillStatus rejects terminated bills, and the effect-date check delegates to the shared
 * ITransferValidatorService. The two validateStaffInfo variants call TransferStaffService for
 * headcount data and report items whose result is missing or not allowed. The single-bill variant
 * queries only when it needs to; the list variant queries every bill in one call.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.entity.StaffIsUpdateJudgementVO;
import kd.hr.hdm.business.domain.transfer.entity.TransferStaffVO;
import kd.hr.hdm.business.domain.transfer.service.ITransferSaveValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferValidatorService;
import kd.hr.hdm.business.domain.transfer.service.external.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferStaffEnum;

public class TransferSaveValidatorServiceImpl implements ITransferSaveValidatorService {
    @Override
    public Predicate<DataDiv> validateBillStatus() {
        return dataDiv -> {
            DynamicObject transferbill = dataDiv.getDynamicObject();
            String transferStatus = transferbill.getString("transferstatus");
            // 调动状态为已终止
            boolean match = HRStringUtils.equals(transferStatus, "3");
            if (match) {
                dataDiv.getValidatorContext().setResult("validateBillStatus",
                    String.format(ResManager.loadKDString("保存失败，%s的调动流程已终止。", "TransferSaveValidatorServiceImpl_1", "hr-hdm-business", new Object[0]), transferbill
                        .getString("person.name"))); return false;
            }
            return true;
        };
    }

    @Override
    public Predicate<List<DataDiv>> validateSavePostpatternEffctDate(final String condition,
                                                                     final String menuFlag, final String orgValidateConfig,
                                                                     final String companyValidateConfig) {
        // The four settings are passed unchanged to the shared validator, and the list is tested
        // against the predicate it returns.
        return dataDiv -> ITransferValidatorService.getInstance().
            validateBusinessFieldEffectDate(condition, menuFlag, orgValidateConfig, companyValidateConfig).test(dataDiv);
    }

    @Override
    public Predicate<DataDiv> validateStaffInfo(DynamicObject oldTransferBill) {
        return dataDiv -> {
            DynamicObject newTransferBill = dataDiv.getDynamicObject();
            boolean update = false;
            // With no previous bill, update stays false, so only a bill with billstatus A leads to
            // a query.
            if (oldTransferBill != null) {
                StaffIsUpdateJudgementVO staffIsUpdateJudgementVO = new StaffIsUpdateJudgementVO(oldTransferBill, newTransferBill);
                update = staffIsUpdateJudgementVO.isUpdate();
            }
            // Assumes billstatus is set, since equals is called on the value read here.
            String billStatus = (String)newTransferBill.get("billstatus");
            boolean isCommit = billStatus.equals("A");
            // condition ends up NEW for status A and UPDATE for other statuses with changed staff
            // data; in every other case no query is made, so the value is not used.
            String condition = TransferStaffEnum.NEW.name();
            if (isCommit) {
                condition = TransferStaffEnum.NEW.name();
            }
            if (!isCommit && update) {
                condition = TransferStaffEnum.UPDATE.name();
            }
            // Example: billstatus B with no changes skips the service call and passes; billstatus
            // B with changes queries with UPDATE.
            if (isCommit || (!isCommit && update)) {
                StaffResponse<StaffQueryOutParamMap> staffUseInfoDetail = TransferStaffService.getInstance().getStaffUseInfoDetail(condition, Collections.singletonList(newTransferBill));
                if (staffUseInfoDetail == null) {
                    dataDiv.getValidatorContext().setResult("validateStaffInfo", ResManager.loadKDString("调用编制查询接口异常，请联系管理员。", "TransferSaveValidatorServiceImpl_0", "hr-hdm-business", new Object[0]));
                    return false;
                }
                StaffQueryOutParamMap data = staffUseInfoDetail.getData();
                // The result is looked up with the key TransferStaffVO derives from the bill; a
                // missing entry gets the same message as a failed call.
                StaffQueryOutParam staffQueryOutParam = data.get(TransferStaffVO.getQueryStaffKey(newTransferBill));
                if (staffQueryOutParam == null) {
                    dataDiv.getValidatorContext().setResult("validateStaffInfo", ResManager.loadKDString("调用编制查询接口异常，请联系管理员。", "TransferSaveValidatorServiceImpl_0", "hr-hdm-business", new Object[0]));
                    return false;
                }
                boolean allow = staffQueryOutParam.isAllow();
                if (!allow) {
                    // The reason list's toString output becomes the failure message.
                    dataDiv.getValidatorContext().setResult("validateStaffInfo", staffQueryOutParam.getReasonList().toString());
                    return false;
                }
            }
            return true;
        };
    }

    @Override
    public Predicate<List<DataDiv>> validateStaffInfo() {
        return dataDivs -> {
            List<DynamicObject> newTransferBill = dataDivs.stream().map(DataDiv::getDynamicObject).collect(Collectors.toList());
            StaffResponse<StaffQueryOutParamMap> staffUseInfoDetail = TransferStaffService.getInstance().getStaffUseInfoDetail(TransferStaffEnum.NEW.name(), newTransferBill);
            if (staffUseInfoDetail == null) {
                // A null response marks every item with the same message and fails the whole
                // predicate.
                dataDivs.forEach(temp -> temp.getValidatorContext().setResult("validateStaffInfo", ResManager.loadKDString("调用编制查询接口异常，请联系管理员。", "TransferSaveValidatorServiceImpl_0", "hr-hdm-business", new Object[0])));
                return false;
            }
            StaffQueryOutParamMap data = staffUseInfoDetail.getData();
            // Problems found per item are only written to that item's context, and the loop goes
            // on to the rest; the predicate still returns true, so callers must read each context
            // to find failures.
            for (DataDiv dynamicObject : dataDivs) {
                StaffQueryOutParam staffQueryOutParam = data.get(TransferStaffVO.getQueryStaffKey(dynamicObject.getDynamicObject()));
                if (staffQueryOutParam == null) {
                    dynamicObject.getValidatorContext().setResult("validateStaffInfo", ResManager.loadKDString("调用编制查询接口异常，请联系管理员。", "TransferSaveValidatorServiceImpl_0", "hr-hdm-business", new Object[0]));
                    continue;
                }
                boolean allow = staffQueryOutParam.isAllow();
                if (!allow) {
                    dynamicObject.getValidatorContext().setResult("validateStaffInfo", staffQueryOutParam.getReasonList().toString());
                }
            }
            return true;
        };
    }
}
