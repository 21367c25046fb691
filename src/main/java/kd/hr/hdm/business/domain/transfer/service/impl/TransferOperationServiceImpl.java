/*
 * Drives the lifecycle states of transfer bills: submit, submit-for-apply, take effect, withdraw,
 * reject back to submit, and termination of single and batch bills. Each operation sets status
 * fields on the given DynamicObjects. Some then save through the bill service or repository. Each
 * then sends a person-change notice, and the withdraw, reject and termination paths also send a
 * staffing termination message. The three submit variants wrap their work so that checked
 * exceptions come out as KDBizException and runtime exceptions pass through unchanged after being
 * logged.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.domain.transfer.repository.TransferBatchRepository;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.domain.transfer.service.ITransferBatchService;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillDomainService;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.business.domain.transfer.service.ITransferOperationService;
import kd.hr.hdm.business.domain.transfer.service.ITransferPersonChangeService;
import kd.hr.hdm.business.mq.sender.TransferStaffSend;
import kd.hr.hdm.common.transfer.enums.PersonChangeOperateTypeEnum;
import kd.hr.hdm.common.transfer.enums.TransferApproveStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferStageEnum;
import kd.hr.hdm.common.transfer.enums.WorkFlowFlagEnum;
import kd.hr.hdm.common.transfer.util.TransferCommonUtil;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;

public class TransferOperationServiceImpl implements ITransferOperationService {
    /**
     * The logger is registered under TransferBillServiceImpl, so this class's messages appear
     * under that logger name.
     */
    private static final Log LOGGER = LogFactory.getLog(TransferBillServiceImpl.class);

    @Override
    public String submit(List<DynamicObject> dynamicObjects) {
        // Fields are changed only on the passed objects; nothing is saved here. Any exception is
        // logged and passed on to the caller.
        try {
            // Status "1" is set and the stage is advanced by STRINGADDONE on each bill. The
            // approve status for the originator side and the B main org are then set per bill, and
            // the A main org is set for the whole list.
            LOGGER.info("Submit update result start.");
            dynamicObjects.forEach(temp -> {
                temp.set("transferstatus","1");
                String transferstage = TransferCommonUtil.STRINGADDONE.apply(temp.getString("transferstage"));
                temp.set("transferstage",transferstage);
                // An originator other than "1" or "2" throws inside setFirstApproveStatus. The
                // catch below logs it and passes it on, so bills after the failing one keep their
                // old values and no notice is sent.
                setFirstApproveStatus(temp);
                ITransferBillService.getInstance().setBMainOrg(temp);
            });
            // The A main org is set once for the whole list, after every bill has gone through the
            // per-bill loop.
            ITransferBillService.getInstance().setAMainOrg(dynamicObjects);
            LOGGER.info("Submit update result end.");

            LOGGER.info("Submit notice persontransaction change start.");
            ITransferPersonChangeService.getInstance().excuteBatchPersonChangeNotice(dynamicObjects,PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE);
            LOGGER.info("Submit notice persontransaction change end.");
        } catch (Exception exception) {
            // A checked exception is rewrapped with only its message, so its stack trace survives
            // only in this log entry.
            LOGGER.error("TransferOperationServiceImpl submit error",exception);
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }
            throw new KDBizException(exception.getMessage());
        }
        // All three submit variants return a single space on success.
        return " ";
    }

    @Override
    public String submitApply(List<DynamicObject> dynamicObjects) {
        // This sets transferstatus 1 and bill and audit status B without saving. Exceptions are
        // logged and passed on to the caller.
        try {
            LOGGER.info("submitApply update result start.");
            dynamicObjects.forEach(temp -> {
                temp.set("transferstatus","1");
                temp.set("billstatus","B");
                temp.set("auditstatus","B");
            });
            LOGGER.info("submitApply update result end.");

            LOGGER.info("submitApply notice persontransaction change start.");
            ITransferPersonChangeService.getInstance().excuteBatchPersonChangeNotice(dynamicObjects,PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE);
            LOGGER.info("submitApply notice persontransaction change end.");
        } catch (Exception exception) {
            LOGGER.error("submitApply fail.",exception);
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }
            throw new KDBizException(exception.getMessage());
        }
        return " ";
    }

    @Override
    public String submitEffect(List<DynamicObject> dynamicObjects) {
        try {
            LOGGER.info("submitEffect update result start.");
            dynamicObjects.forEach(temp -> {
                // Status "4" with bill and audit status "C" marks the bills as effective.
                temp.set("transferstatus","4");
                temp.set("billstatus","C");
                temp.set("auditstatus","C");
            });
            // The bills are saved before the notice. A failure in either step is logged and passed
            // on to the caller.
            ITransferBillService.getInstance().update(dynamicObjects);
            LOGGER.info("submitEffect update result end.");
            LOGGER.info("submitEffect notice persontransaction change start.");
            ITransferPersonChangeService.getInstance().excuteBatchPersonChangeNotice(dynamicObjects,PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE);
            LOGGER.info("submitEffect notice persontransaction change end.");
        } catch (Exception exception) {
            LOGGER.error("submitEffect fail.",exception);
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }
            throw new KDBizException(exception.getMessage());
        }
        return " ";
    }

    @Override
    public String uncommitTransfer(List<DynamicObject> billDys) {
        // Workflow flag and stage go back to their initial values for every bill. Only originators
        // "1", "2" and "3" also get their transfer status reset to "0", so any other originator
        // keeps its transfer status.
        billDys.forEach(temp ->{
            temp.set("workflowflag", WorkFlowFlagEnum.INIT.getFlag());
            temp.set("transferstage",TransferStageEnum.INIT.getName());
            if ("1".equals(temp.getString("originator"))){
                temp.set("transferoutstatus",TransferApproveStatusEnum.transferOutInit.getApproveStatus());
                temp.set("transferstatus","0");
            } else if ("2".equals(temp.getString("originator"))){
                temp.set("transferinstatus",TransferApproveStatusEnum.transferInInit.getApproveStatus());
                temp.set("transferstatus","0");
            } else if ("3".equals(temp.getString("originator"))){
                temp.set("transferstatus", "0");
                // Only originator "3" has its audit and bill status reset to "A". The other two
                // originators reset only their own side's approve status.
                temp.set("auditstatus","A");
                temp.set("billstatus","A");
            }
        });
        // The bills are saved before the termination notice and the staffing message are sent.
        ITransferBillService.getInstance().update(billDys);
        ITransferPersonChangeService.getInstance().excuteBatchPersonChangeNotice(billDys, PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_TERMINATIO);
        // 通知在职状态，终止
        TransferStaffSend.sendStaffTerminalMsg(billDys);
        return " ";
    }

    @Override
    public String rejectToSubmitTransfer(List<DynamicObject> billDys) {
        // Status "1" is kept while bill status becomes "G" and audit status "A", so the bill
        // returns to the submitter still counted as in progress.
        billDys.forEach(temp ->{
            temp.set("workflowflag",WorkFlowFlagEnum.INIT.getFlag());
            temp.set("transferstage",TransferStageEnum.INIT.getName());
            temp.set("transferstatus", "1");
            temp.set("auditstatus","A");
            temp.set("billstatus","G");
        });
        ITransferBillService.getInstance().update(billDys);
        ITransferPersonChangeService.getInstance().excuteBatchPersonChangeNotice(billDys,PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_TERMINATIO);
        // 通知在职状态，终止
        TransferStaffSend.sendStaffTerminalMsg(billDys);
        // This path returns an empty string, unlike the other operations, which return a single
        // space.
        return "";
    }

    /**
     * 设置初始审批状态
     */
    private void setFirstApproveStatus(DynamicObject dynamicObject) {
        // A null originator throws NullPointerException at the first equals call, before any field
        // is set.
        String workflowflag = dynamicObject.getString("workflowflag");
        String originator = dynamicObject.getString("originator");

        LOGGER.info("TransferBillServiceImpl setApproveStatus workflowflag :{} , originator : {}",workflowflag,originator);
        if (originator.equals("1")) { // 调出方发起
            dynamicObject.set("transferoutstatus", TransferApproveStatusEnum.transferOutSubmit.getApproveStatus());
        } else if (originator.equals("2")) { // 调入方发起
            dynamicObject.set("transferinstatus",TransferApproveStatusEnum.transferInSubmit.getApproveStatus());
        }else {
            throw new KDBizException("get transfer originator error");
        }

    }

    @Override
    public Tuple<Boolean, String> handleTermination(Long id, IDataModel dataModel) {
        // 终止校验，是否存在流程，若存在流程终止
        DynamicObject dy = TransferBillRepository.getInstance().queryOne(TransferPageHelperUtil.QUERYFIELD,id);
        // A bill with status "2" returns success at once, with no field changed, nothing saved and
        // no notice sent.
        if ("2".equals(dy.getString("transferstatus"))) {
            return Tuple.create(Boolean.TRUE,"");
        }
        // 终止工作流
        if (!"4".equals(dy.getString("transferstatus"))) {
            // Status "4" is the effective state, which skips workflow termination. Every other
            // status has its workflow terminated before the fields change.
            ITransferBillDomainService.getInstance().terminateWorkFlow(dy);
        }
        // 终止操作
        if (dataModel != null) {
            dy.set("terminationreason",dataModel.getValue("terminationreason")); // 终止原因
            dy.set("terminationdesc",dataModel.getValue("terminationdesc")); // 终止说明
        }
        dy.set("terminationperson",RequestContext.get().getCurrUserId()); // 终止人
        dy.set("terminationtime",new Date()); // 终止时间
        dy.set("auditstatus","F");
        dy.set("billstatus","F");
        dy.set("transferstatus","3");
        dy.set("transferinstatus",TransferApproveStatusEnum.transferInDiscard.getApproveStatus());
        dy.set("transferoutstatus",TransferApproveStatusEnum.transferOutDiscard.getApproveStatus());

        // The person-change notice is sent before the bill is saved, so a failed save comes after
        // the notice has gone out.
        ITransferPersonChangeService.getInstance().excutePersonChangeNotice(dy,PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_TERMINATIO);
        TransferBillRepository.getInstance().update(dy);
        // 通知在职状态，终止
        TransferStaffSend.sendStaffTerminalMsg(Collections.singletonList(dy));
        return Tuple.create(Boolean.TRUE,"");
    }

    @Override
    public Tuple<Boolean, String> batchHandleTermination(Long id , IDataModel dataModel) {

        DynamicObject dy = ITransferBatchService.getInstance().queryOne(TransferPageHelperUtil.BATCHQUERYFIELD,id);
        // 终止工作流
        if ("B".equals(dy.getString("billstatus")) ||
                "D".equals(dy.getString("billstatus"))) {
            dy.set("billstatus","F");
            ITransferBillDomainService.getInstance().terminateWorkFlow(dy);
        }
        DynamicObjectCollection entryDyCollection = dy.getDynamicObjectCollection("entryentity");
        // This filter changes each qualifying entry while choosing it. Those entries are set to
        // "F" before the count below, so they are counted as terminated together with entries that
        // were already "F".
        List<DynamicObject> terminateDyList = entryDyCollection.stream().filter(temp -> {
            // 未终止且生效状态为0或3的分录才可以终止
            if (!"F".equals(temp.getString("entrybillstatus"))
                    && ("0".equals(temp.getString("transfereffectstatus"))
                    || "3".equals(temp.getString("transfereffectstatus")))) {
                // 终止操作
                if (dataModel != null) {
                    temp.set("terminationreason",dataModel.getValue("terminationreason")); // 终止原因
                    temp.set("terminationdesc",dataModel.getValue("terminationdesc")); // 终止说明
                }
                temp.set("terminationperson",RequestContext.get().getCurrUserId()); // 终止人
                temp.set("terminationtime",new Date()); // 终止时间
                temp.set("entryauditstatus","F");
                temp.set("entrybillstatus","F");
                temp.set("transferstatus","3");
                temp.set("transferinstatus",TransferApproveStatusEnum.transferInDiscard.getApproveStatus());
                temp.set("transferoutstatus",TransferApproveStatusEnum.transferOutDiscard.getApproveStatus());
                return true;
            }else {
                return false;
            }
        }).collect(Collectors.toList());

        // Entries terminated just now and entries terminated earlier are both counted here.
        List<DynamicObject> terminatedDyList = entryDyCollection.stream().filter(temp -> {
            return "F".equals(temp.getString("entrybillstatus"));
        }).collect(Collectors.toList());

        // The header is fully terminated ("F") only when every entry is "F". For example, three
        // entries with one already "F", one with effect status "1" and one with "0" give two "F"
        // entries, so the header gets "H". A batch with no entries gives 0 equal to 0, so it gets
        // "F".
        if (terminatedDyList.size() == entryDyCollection.size()) {
            dy.set("auditstatus","F");
        }else {
            dy.set("auditstatus","H");
        }

        TransferBatchRepository.getInstance().update(dy);
        // 通知人员异动数据
        ITransferPersonChangeService.getInstance().excuteBatchPersonChangeNotice(terminateDyList, PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_TERMINATIO);
        // 通知在职状态，终止
        TransferStaffSend.sendStaffTerminalMsg(terminateDyList);
        return Tuple.create(Boolean.TRUE,"");
    }

}
