/*
 * Supplies withdraw checks for transfer bills as Predicates over lists of DataDiv.
 * checkUnSubmitDataRule asks HrcsExternalService, in one call covering all bill ids, whether the
 * current user matches the data rule. unsubmitValidate runs an audit-status check on each item
 * that has no recorded result yet. It then adds an originator check, or, for the apply menu, a
 * check against employee-originated bills. Both list predicates return true, so failures exist
 * only as entries in each item's validator context, and data-rule errors exclude items from
 * unsubmitValidate only when it runs afterwards.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.service.ITransferUnSubmitValidatorService;
import kd.hr.hdm.business.domain.transfer.service.external.HrcsExternalService;
import kd.hr.hdm.business.domain.transfer.service.validator.Validator;
import kd.hr.hdm.common.transfer.enums.TransferOriginatorEnum;
import kd.hr.hdm.common.transfer.util.TransferJudgementUtil;

public class TransferUnSubmitValidatorServiceImpl implements ITransferUnSubmitValidatorService {
    private static final Log LOGGER = LogFactory.getLog(TransferUnSubmitValidatorServiceImpl.class);

    @Override
    public Predicate<List<DataDiv>> checkUnSubmitDataRule(String permItemId, String appid, String pageId, String errorMsg) {
        return dataDivs -> {
            List<Object> id = dataDivs.stream().map(temp -> temp.getDynamicObject().get("id")).collect(Collectors.toList());
            QFilter[] ids = new QFilter("id", "in", id).toArray();
            // The ids go in as one "in" filter, and the returned map is then read with the same id
            // objects taken from each bill.
            Map<Object, Boolean> hasPermission = HrcsExternalService.getInstance().invokeMatchDataRule(RequestContext.get().getCurrUserId(), appid, pageId, permItemId, ids, null);
            LOGGER.info("TransferValidatorServiceImpl checkDataRule invoke result : {}", hasPermission.toString());
            dataDivs.forEach(dataDiv -> {
                DynamicObject dynamicObject = dataDiv.getDynamicObject();
                Object key = dynamicObject.get("id");
                Boolean result = hasPermission.get(key);
                // A missing entry is logged and then handled like a denial, since only
                // Boolean.TRUE passes.
                if (result == null) {
                    LOGGER.error("TransferValidatorServiceImpl checkDataRule error the value is null for id : {} ", key.toString());
                }
                if (!Boolean.TRUE.equals(result)) {
                    dataDiv.getValidatorContext().setResult("dataRule", errorMsg);
                }
            });
            return true;
        };
    }


    @Override
    public Predicate<List<DataDiv>> unsubmitValidate(String menuflag) {
        return dataDivs -> {
            // Only items with an empty validate result are checked, so an item already marked by
            // the data rule gets no further checks.
            dataDivs.stream().filter(dataDiv -> dataDiv.getValidatorContext().getValidateResult().size() < 1).forEach(temp -> {
                Predicate<DataDiv> dataDivPredicate = unSubmitValidateBillStatus();
                if (!HRStringUtils.equals("apply", menuflag)) {
                    // and() short-circuits, so the originator check runs only when the status
                    // check passes; the returned boolean is discarded here.
                    dataDivPredicate.and(unSubmitValidate(menuflag)).test(temp);
                } else {
                    dataDivPredicate.and(unSubmitValidateMytransfer()).test(temp);
                }
            });
            return true;
        };
    }


    private Predicate<DataDiv> unSubmitValidate(String menuflag) {
        String msg = ResManager.loadKDString("只有发起方可以撤销。", "TransferUnSubmitValidatorServiceImpl_0", "hr-hdm-business");
        // Passes when TransferJudgementUtil, given the menu flag and the bill's stored originator,
        // reports a match.
        return Validator.CUSTOMIZE.testOnCustomized("originator", msg, temp -> {
            DynamicObject dynamicObject = temp.getDynamicObject();
            String originator = dynamicObject.getString("originator");
            return TransferJudgementUtil.isOrginator(menuflag, originator);
        });
    }

    private Predicate<DataDiv> unSubmitValidateBillStatus() {
        String msg = ResManager.loadKDString("只能撤销审批状态为“已提交”“审核中”的单据。", "TransferUnSubmitValidatorServiceImpl_1", "hr-hdm-business");
        return Validator.CUSTOMIZE.testOnCustomized("auditstatus", msg, temp -> {
            DynamicObject dynamicObject = temp.getDynamicObject();
            String auditStatus = dynamicObject.getString("auditstatus");
            // Only audit statuses B and D pass; the message names the submitted and under-review
            // statuses.
            return "B".equals(auditStatus) || "D".equals(auditStatus);
        });
    }

    private Predicate<DataDiv> unSubmitValidateMytransfer() {
        String msg = ResManager.loadKDString("该调动申请为员工发起，暂不允许撤销操作。", "TransferUnSubmitValidatorServiceImpl_2", "hr-hdm-business");
        // Uses the auditstatus key, like the status check, and passes unless the bill's originator
        // equals the value of TransferOriginatorEnum.MY.
        return Validator.CUSTOMIZE.testOnCustomized("auditstatus", msg, temp -> {
            DynamicObject dynamicObject = temp.getDynamicObject();
            String originatorStr = dynamicObject.getString("originator");
            return !HRStringUtils.equals(TransferOriginatorEnum.MY.getOriginator(), originatorStr);
        });
    }
}
