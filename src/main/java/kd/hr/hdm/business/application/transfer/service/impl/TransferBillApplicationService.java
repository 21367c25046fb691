/*
 * Discards in-progress transfer bills, either for an employee who is leaving or for an explicit
 * list of bill ids. Both paths query bills whose transferstatus is in ONTHEWAYSTATUS and mark each
 * one as terminated in memory. Depending on the status a bill had, its workflow is abandoned and a
 * person-change termination notice is sent. One termination message is then sent for the batch,
 * and all bills are persisted in one batch update. The class also looks up a single appoint/remove
 * relation record through a remote HR service and reads a dev-config switch.
 */
package kd.hr.hdm.business.application.transfer.service.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hdm.business.application.transfer.service.ITransferBillApplicationService;
import kd.hr.hdm.business.domain.service.hssc.IHSSCService;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.domain.transfer.service.ITransferPersonChangeService;
import kd.hr.hdm.business.mq.sender.TransferStaffSend;
import kd.hr.hdm.common.transfer.enums.PersonChangeOperateTypeEnum;
import kd.hr.hdm.common.transfer.enums.TransferApproveStatusEnum;
import kd.hr.hdm.common.transfer.util.ObjectUtils;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;
import kd.hr.hpfs.business.domain.repository.config.DevParamConfigRepository;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 调配应用层服务实现类
 */
public class TransferBillApplicationService implements ITransferBillApplicationService {

	private static final Log LOGGER = LogFactory.getLog(TransferBillApplicationService.class);
	private static final String PARAM_EMPLOYEEID = "employee_id";
	private static final String RESULT_SUCCESS = "success";
	private static final String RESULT_MESSAGE = "msg";
	private static final Long TERMINATEREASON_QUIT_ID=1070L;
	/**
	 * Transfer status codes that count as in progress; discarding moves a bill to "3", so a
	 * discarded bill is not picked up again by these queries.
	 */
	private static final List<String> ONTHEWAYSTATUS =  Arrays.asList("0", "1", "4");
	/**
	 * Field list for the id-based query; it covers every field that discard reads or writes, so
	 * batchUpdate has the values it needs.
	 */
	private static final String SELECT_FIELDS = "id,billno,billstatus,auditstatus,transferoutstatus,transferinstatus,transferstatus,bemployee,terminationreason,terminationtime,terminationdesc";

	@Override
	public Map<String, Object> dealPersonQuit(Map<String, Object> quitInfo) {
		LOGGER.info("Transfer dealPersonQuit begin, the request param is :[{}]", quitInfo);
		// Returns a failure result without touching data when the map or its employee_id is empty;
		// the value must be a Long, or the cast below throws ClassCastException.
		if (!validateRequestParam(quitInfo)) {
			return buildResult(Boolean.FALSE, "Transfer dealPersonQuit request param error");
		}

		DynamicObject [] transferBills = listOnTheWayTransferBillsByEmployeeId((Long) quitInfo.get(PARAM_EMPLOYEEID));
		// Discarding, messaging and the batch update run in a new transaction of their own,
		// independent of the caller's transaction.
		try(TXHandle tx = TX.requiresNew()){
			discardTransferBills(transferBills);
		}
		LOGGER.info("Transfer dealPersonQuit end", quitInfo);
		return buildResult(Boolean.TRUE,"");
	}

	@Override
	public void discardTransferBills (List<Long> transferBillIds) {
		LOGGER.info("TransferBillApplicationService >> discardTransferBill, the transferBillIds is [{}] ",transferBillIds);
		if (ObjectUtils.isEmpty(transferBillIds)) {
			LOGGER.warn("TransferBillApplicationService >> discardTransferBill, the transferBillIds is empty");
		}

		DynamicObject [] transferBills = listOnTheWayTransferBillsByTransferBillIds(transferBillIds);
		discardTransferBills(transferBills);
	}

	/**
	 * Order matters: each bill is changed in memory first, so the termination message and the
	 * batch update both see the discarded state; a null or empty array only logs a warning.
	 */
	private void discardTransferBills (DynamicObject [] transferBills) {
		if (!ObjectUtils.isEmpty(transferBills)) {
			Arrays.asList(transferBills).forEach(this::discard);
			// 发送调配终止mq
			TransferStaffSend.sendStaffTerminalMsg(Arrays.asList(transferBills));
			//更新调配单据
			TransferBillRepository.getInstance().batchUpdate(Arrays.asList(transferBills));
		} else {
			  LOGGER.warn("TransferBillApplicationService#discardTransferBills >> the transfefrBills is empty");
		}
	}

	/**
	 * 根据员工id查询在途的调配单
	 */
	private DynamicObject [] listOnTheWayTransferBillsByEmployeeId(Long employeeId) {
		QFilter employeeFilter = new QFilter("bemployee", "=", employeeId);
		QFilter auditStatusFilter = new QFilter("transferstatus", "in",ONTHEWAYSTATUS );
		// Fields come from the shared page-query constant, not from SELECT_FIELDS.
		return  TransferBillRepository.getInstance().query(TransferPageHelperUtil.QUERYFIELD, new QFilter[]{employeeFilter,auditStatusFilter});
	}

	/**
	 * 根据调配单id查询在途的调配单
	 */
	private DynamicObject [] listOnTheWayTransferBillsByTransferBillIds(List<Long> transferBillIds) {
		QFilter idsFilter = new QFilter("id", "in", transferBillIds);
		QFilter auditStatusFilter = new QFilter("transferstatus", "in",ONTHEWAYSTATUS );
		return  TransferBillRepository.getInstance().query(SELECT_FIELDS, new QFilter[]{idsFilter, auditStatusFilter});
	}

	private void discard(DynamicObject transferBill){
		// The status is read before updateTransferBill2Discard overwrites it with "3"; read
		// afterwards, the switch would always take the default branch.
		String transferStatus = transferBill.getString("transferstatus");
		LOGGER.info("Transfer dealQuit begin: the billId is : [{}], the transferStatus is : [{}]"
				, transferBill.getString("id"), transferStatus);


		updateTransferBill2Discard(transferBill);
		switch (transferStatus) {
			// Status "1" has no break: it abandons the workflow and then falls through to the
			// termination notice of case "4"; status "0" only gets the field updates.
			case "1":
				terminateWorkFlow(transferBill);
			case "4":
				ITransferPersonChangeService.getInstance().
						excutePersonChangeNotice(transferBill,PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_TERMINATIO);
				break;
			default:
				// 其他状态不处理
				break;
		}
	}

	private void terminateWorkFlow(DynamicObject transferBill) {
		String transferBillId = transferBill.getString("id");
		Long instanceId =  WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(transferBillId);
		// A null or zero instance id means no workflow is attached to the bill, so there is
		// nothing to abandon.
		if (Objects.isNull(instanceId) || instanceId.equals(0L)){
			return;
		}
		try {
			LOGGER.info("Transfer terminate work flow , billId is :[{}], instanceid : [{}]", transferBillId, instanceId);
			// Runs with no transaction, so ending the shared-service task and abandoning the
			// process are not rolled back with the bill update; the task is ended before the
			// process is abandoned.
			try(TXHandle txHandle = TX.notSupported()){
				// 终止共享服务任务
				IHSSCService.getInstance().terminateSSCTask(transferBill);
				WorkflowServiceHelper.abandon(instanceId);
			}
		}catch (Exception exception){
			// Failures are only logged, so one bill's workflow error does not stop the remaining
			// bills from being discarded.
			LOGGER.error(exception);
		}




	}

	private Map<String, Object> buildRecordParam(String billId, Long instanceId) {
		Map<String, Object> map = new HashMap<>(16);
		map.put("billId", billId);
		map.put("instanceId", instanceId);
		return map;
	}

	private void updateTransferBill2Discard(DynamicObject transferBill) {
		// These changes stay in memory and reach the database only through the batchUpdate in
		// discardTransferBills.
		transferBill.set("terminationreason", TERMINATEREASON_QUIT_ID);
		transferBill.set("terminationdesc", ResManager.loadKDString("系统自动终止", "TransferBillApplicationService_0", "hr-hdm-business"));
		transferBill.set("terminationtime", new Date());
		transferBill.set("auditstatus", "F");
		transferBill.set("billstatus", "F");
		transferBill.set("transferstatus","3");
		transferBill.set("transferinstatus", TransferApproveStatusEnum.transferInDiscard.getApproveStatus());
		transferBill.set("transferoutstatus", TransferApproveStatusEnum.transferOutDiscard.getApproveStatus());
	}

	private boolean validateRequestParam(Map<String, Object> quitInfo) {
		return !ObjectUtils.isEmpty(quitInfo)
				&& !ObjectUtils.isEmpty(quitInfo.get(PARAM_EMPLOYEEID));
	}

	private Map<String, Object> buildResult(Boolean isSuccess, String msg) {
		Map<String, Object> result = new HashMap<>();
		result.put(RESULT_SUCCESS, isSuccess);
		result.put(RESULT_MESSAGE, msg);
		return result;
	}

	@Override
	public DynamicObject getAppointRemoveRelObj(String appDispatchNum ,long employeeId) {
		DynamicObject[] appRemoveRelArr = queryAppointRemoveRel(appDispatchNum,employeeId);
		// Returns null when no relation matches and also when more than one matches, so a caller
		// gets a record only for an unambiguous match.
		if (ArrayUtils.isEmpty(appRemoveRelArr) || appRemoveRelArr.length > 1) {
			LOGGER.info("TransferBillApplicationService.getAppointRemoveRelObj appRemoveRelArr not match");
			return null;
		}
		return appRemoveRelArr[0];
	}

	public DynamicObject[] queryAppointRemoveRel(String appDispatchNum ,Long employeeId) {
		LOGGER.info("###TransferBillApplicationService.queryAppointRemovErels param employeeId:{},appdispatchnum:{}",employeeId,appDispatchNum);
		String selectFields = "company,adminorgvid,positionvid,jobvid,stdpositionvid,apositiontype";
		// The employee and dispatch number must match, appointtypestatus and businessstatus must
		// be "1", and empposrel must be 0.
		QFilter qFilters = new QFilter("employee", "=", employeeId)
				.and(new QFilter("appointdispatchnymber", "=", appDispatchNum))
				.and(new QFilter("appointtypestatus", "=", "1"))
				.and(new QFilter("empposrel", "=", 0))
				.and(new QFilter("businessstatus", "=", "1"));
		String entityName = "hrpi_appointremoverel";
		// The query runs remotely through the hrpi person sync service, which returns the array of
		// matching records.
		DynamicObject[] appointRemovErels = (DynamicObject[])HRMServiceHelper.invokeBizService("hrmp","hrpi","IHRPIPersonSyncService","listFieldsFilterInfo", new Object[]{selectFields, qFilters,entityName});
		LOGGER.info("###TransferBillApplicationService.queryAppointRemovErels result appointRemovErels length is :{}",appointRemovErels.length);
		return appointRemovErels;
	}

	@Override
	public boolean needConfirmAppointmentWritten() {
		DynamicObject paramConfig = DevParamConfigRepository.queryConfigByBusinessKey("confirm_appointment_written");
		// Reads the boolean businessvalue of the confirm_appointment_written config record.
		return paramConfig.getBoolean("businessvalue");
	}
}
