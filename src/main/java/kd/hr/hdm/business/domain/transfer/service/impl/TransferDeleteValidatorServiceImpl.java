/*
 * Checks whether transfer bills may be deleted, using two predicates over a list of bills. Both
 * always return true, and the outcome for each bill is written into its own validator context. The
 * data-rule predicate sends every bill id in one permission call for the current user. It records
 * the caller's message under "dataRule" for each bill not granted. The delete predicate then looks
 * only at bills with no recorded result yet. So bills that failed an earlier check, such as the
 * data-rule one when run first, skip the status checks.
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
import kd.hr.hdm.business.domain.transfer.service.ITransferDeleteValidatorService;
import kd.hr.hdm.business.domain.transfer.service.external.HrcsExternalService;
import kd.hr.hdm.common.transfer.enums.TransferApproveStatusEnum;

public class TransferDeleteValidatorServiceImpl implements ITransferDeleteValidatorService {

    private static final Log LOGGER = LogFactory.getLog(TransferSubmitValidatorServiceImpl.class);

    @Override
    public Predicate<List<DataDiv>> checkDeleteDataRule(String permItemId, String appid, String pageId,String errorMsg){
        return dataDivs -> {
            // Ids are gathered once so the permission service is called a single time for the
            // whole list, not per bill.
            List<Object> id = dataDivs.stream().map(temp -> temp.getDynamicObject().get("id")).collect(Collectors.toList());
            QFilter[] ids = new QFilter("id", "in", id).toArray();
            // 传入调用鉴权并获得返回结果
            Map<Object, Boolean> hasPermission = HrcsExternalService.getInstance().invokeMatchDataRule(RequestContext.get().getCurrUserId(), appid, pageId,
                    permItemId, ids, null);
            LOGGER.info("TransferValidatorServiceImpl checkDataRule invoke result : {}",hasPermission.toString());
            // 使用结果校验每条数据是否有权限，如果无权限返回指定的错误信息
            dataDivs.forEach(dataDiv -> {
                DynamicObject dynamicObject = dataDiv.getDynamicObject();
                Object key = dynamicObject.get("id");
                // The result map is keyed by the same id objects taken from the bills.
                Boolean result = hasPermission.get(key);
                // A missing id is only logged here; the next check still treats it as denied
                // because null is not Boolean.TRUE.
                if (result == null) {
                    LOGGER.error("TransferValidatorServiceImpl checkDataRule error the value is null for id : {} ",key.toString());
                }
                if (!Boolean.TRUE.equals(result)) {
                    dataDiv.getValidatorContext().setResult("dataRule", errorMsg);
                }
            });
            // Returning true keeps the chain going; failures are read from each bill's validator
            // context, not from this value.
            return true;
        };
    }

    @Override
    public Predicate<List<DataDiv>> validateDelete(String origin) {
        return dataDivs -> {
            // Bills that already carry any result are skipped, so each bill gets at most one new
            // message from this predicate.
            dataDivs.stream()
                    .filter(dataDiv -> dataDiv.getValidatorContext().getValidateResult().size() < 1)
                    .forEach(temp -> {
                        DynamicObject dynamicObject = temp.getDynamicObject();
                        // originator and origin must be non-null in the "out" and "in" branches,
                        // since equals is called on them.
                        String string = dynamicObject.getString("originator");
                        if(origin.equals("out")){
                            String auditstatus = dynamicObject.getString("transferoutstatus");
                            boolean islegale = HRStringUtils.equals(auditstatus, TransferApproveStatusEnum.transferInInit.getApproveStatus());
                            // With origin "out", transferoutstatus must equal the transferInInit
                            // approve status, or the status message is recorded.
                            if(!islegale){
                                temp.getValidatorContext().setResult("transferoutstatus", ResManager.loadKDString("只能删除调出审批状态为“待调出部门提交”的单据。", "TransferDeleteValidatorServiceImpl_0", "hr-hdm-business"));
                            }
                            // The originator check runs only if the status check passed, so
                            // originator "2" on an otherwise deletable "out" bill gets the
                            // initiator-only message.
                            if (string.equals("2") && temp.getValidatorContext().getValidateResult().size() < 1) {
                                temp.getValidatorContext().setResult("transferoutstatus", ResManager.loadKDString("只有发起方可以删除。", "TransferDeleteValidatorServiceImpl_1", "hr-hdm-business"));
                            }
                        }else if(origin.equals("in")){
                            String auditstatus = dynamicObject.getString("transferinstatus");
                            boolean islegale = HRStringUtils.equals(auditstatus, TransferApproveStatusEnum.transferInInit.getApproveStatus());
                            if(!islegale){
                                temp.getValidatorContext().setResult("transferoutstatus", ResManager.loadKDString("只能删除调入审批状态为“待调入部门提交”的单据。", "TransferDeleteValidatorServiceImpl_2", "hr-hdm-business"));
                            }
                            // For "in" the same pattern applies on transferinstatus, with
                            // originator "1" rejected.
                            if (string.equals("1") && temp.getValidatorContext().getValidateResult().size() < 1) {
                                temp.getValidatorContext().setResult("transferoutstatus", ResManager.loadKDString("只有发起方可以删除。", "TransferDeleteValidatorServiceImpl_1", "hr-hdm-business"));
                            }
                        }else{
                            // Any other origin checks only billstatus, which must be "A".
                            String billStatus = dynamicObject.getString("billstatus");
                            boolean islegale = HRStringUtils.equals(billStatus, "A");
                            if(!islegale){
                                temp.getValidatorContext().setResult("transferoutstatus", ResManager.loadKDString("只能删除单据状态为“暂存”的单据。", "TransferDeleteValidatorServiceImpl_3", "hr-hdm-business"));
                            }
                        }
                    });
            return true;
        };
    }
}
