/*
 * Reacts to an employee's quit and quit-revoke messages by updating the probation tracking bill,
 * the regularization process record, trace records and trial-period data. On quit, the employee's
 * most recently modified tracking bill is looked up. With no bill, the process is marked as
 * rejected through HR service calls. With a bill, the bill is abandoned or terminated and the
 * process and trace are synced. On revoke, rejected bills and processes for the listed employees
 * go back to waiting status, "2010" trace records are deleted and trial-period results are
 * cleared. Both entry points return a map with "success" and "msg" keys, and the two quit paths
 * each run their writes in a new transaction.
 */
package kd.hr.hdm.business.application.reg.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hdm.business.application.reg.service.IRegBillServiceForQuit;
import kd.hr.hdm.business.mq.sender.RegMQHelper;
import kd.hr.hdm.business.reg.RegTraceServiceHelper;
import kd.hr.hdm.business.reg.domain.repository.bill.HDMRegBaseBillRepository;
import kd.hr.hdm.business.reg.domain.repository.database.RegProcessRepository;
import kd.hr.hdm.business.reg.domain.repository.database.RegTraceRepository;
import kd.hr.hdm.business.reg.domain.service.bill.IPersonAboutService;
import kd.hr.hdm.business.reg.domain.service.bill.IRegBillService;
import kd.hr.hdm.business.reg.domain.service.bill.IRegEffectService;
import kd.hr.hdm.common.reg.constants.TrialPeriodResultConstants;
import kd.hr.hdm.common.reg.enums.RegBillStatusEnum;
import kd.hr.hdm.common.reg.enums.RegBusinessStatusEnum;
import kd.hr.hdm.common.reg.enums.RegNewAuditStatusEnum;
import kd.hr.hdm.common.transfer.util.ObjectUtils;

public class RegBillServiceForQuitImpl implements IRegBillServiceForQuit {

    private static final Log LOGGER = LogFactory.getLog(RegBillServiceForQuitImpl.class);

    /**
     * Keys read from the incoming quit and revoke message maps; SUCCESS and MSG are the keys of
     * every response map built here.
     */
    private static final String EMPLOYEE_ID = "employee_id";
    private static final String EMPLOYEE_IDS = "employee_ids";
    private static final String ALABORRELSTATUS_ID = "alaborrelstatus_id";
    private static final String DEPEMP_ID = "depemp_id";
    private static final String PERSON_ID = "person_id";
    private static final String ERMANFILE_ID = "ermanfile_id";
    private static final String SUCCESS = "success";
    private static final String MSG = "msg";
    private static final String CONTRACT_ENDDATE = "contractenddate";
    /**
     * Fields loaded for tracking bills in both the single-employee lookup and the batch revoke
     * query; they include every bill field this class later sets (laborrelstatus, auditstatus,
     * regstatus, billstatus, termuser and the termination fields).
     */
    private static final String selectProperties =
        "id,billno,person,bemployee,ermanfile,regbilltype,regstatus,billstatus,auditstatus,laborrelstatus,"
            + "affaction,effectdate,preactualdate,termuser,termdate,termreason,modifytime";

    @Override
    public Map<String, Object> executePersonQuit(Map<String, Object> personQuitMessage) {
        // employeeId, personId and labStatusId must arrive as Long and contractEndDate as Date,
        // because they are cast below; a wrong type throws ClassCastException inside the try and
        // becomes a failure response.
        LOGGER.info("quit application invoke the service param:{}", personQuitMessage);
        Map<String, Object> responseMap = new HashMap<>();
        final Object employeeId = personQuitMessage.get(EMPLOYEE_ID);
        final Object labStatusId = personQuitMessage.get(ALABORRELSTATUS_ID);
        final Object contractEndDate = personQuitMessage.get(CONTRACT_ENDDATE);
        final Object depEmpId = personQuitMessage.get(DEPEMP_ID);
        final Object personId = personQuitMessage.get(PERSON_ID);
        // All five keys must be non-empty; the employee and person ids are needed by the no-bill
        // path, and the status and contract end date by the bill path.
        if (ObjectUtils.isEmpty(employeeId) || ObjectUtils.isEmpty(labStatusId)
            || ObjectUtils.isEmpty(contractEndDate) || ObjectUtils.isEmpty(depEmpId) || ObjectUtils.isEmpty(personId)) {
            responseMap.put(SUCCESS, Boolean.FALSE);
            responseMap.put(MSG, "Key information missed,please check the input params of " + EMPLOYEE_ID + "," + ALABORRELSTATUS_ID + "," + CONTRACT_ENDDATE + "," + DEPEMP_ID + "," + PERSON_ID);
            return responseMap;
        }
        // Runs before the try, so an exception from this query reaches the caller instead of
        // becoming a failure map.
        DynamicObject regBill = this.queryBillObjByEmpId(employeeId);
        try {
            // With no bill, the result may be an empty map when the employee has no probation or
            // the trial period regstatus is "1040" or "1050", because nothing is written in those
            // cases.
            if (ObjectUtils.isEmpty(regBill)) {
                //无跟踪单
                responseMap = this.updateRegStatusWhenNoBill((long) employeeId, (long) personId);
            } else {
                responseMap = this.updateRegStatusWhenHaveBill(
                    regBill, (long) labStatusId, (Date) contractEndDate);
                // SUCCESS is always present here because updateRegStatusWhenHaveBill starts its
                // map with TRUE; updateReg runs only after that method's transaction has closed.
                if ((boolean) responseMap.get(SUCCESS)) {
                    IRegEffectService.getInstance().updateReg(regBill);
                }
            }
        } catch (Exception e) {
            responseMap.put(SUCCESS, Boolean.FALSE);
            responseMap.put(MSG, "execute occur error when update reg status for the person ... ");
            LOGGER.error("execute occur error when update reg status:", e);
        }
        return responseMap;
    }

    /**
     * 离职撤销时恢复员工的转正状态，返回处理结果map
     */
    @Override
    public Map<String, Object> executePersonQuitRevoke(Map<String, Object> personQuitRevokeMessage) {
        LOGGER.info("quit revoke operate invoke the service param:{}", personQuitRevokeMessage);
        Map<String, Object> responseMap = new HashMap<>();

        Object employeeIds = personQuitRevokeMessage.get(EMPLOYEE_IDS);
        if (ObjectUtils.isEmpty(employeeIds)) {
            responseMap.put(SUCCESS, Boolean.FALSE);
            responseMap.put(MSG, "Key information missed,please check the input params of " + EMPLOYEE_IDS);
            return responseMap;
        }

        // Unchecked cast: the message must carry a List of Long ids, or the lookups below compare
        // against the wrong type.
        List<Long> employeeIdList = (List<Long>) employeeIds;

        // Descending modifytime order, together with the merge function below that keeps the first
        // value, leaves each employee mapped to the latest bill. For example, if employee 5 has
        // bills modified at t1 < t2, the t2 bill is kept.
        DynamicObject[] dys = HDMRegBaseBillRepository.getInstance().query(selectProperties,
            new QFilter[] {new QFilter("bemployee", "in", employeeIdList)}, "modifytime desc");

        try {
            // No bill for any listed employee sends the whole list to the process-only restore.
            if (dys == null || dys.length < 1) {
                this.quitRevokeWhenNoBill(employeeIdList);
            } else {
                //只恢复处于不予转正状态的跟踪单
                Map<Long, DynamicObject> regBillMap = Arrays.stream(dys)
                    .collect(Collectors.toMap(dy -> dy.getLong("bemployee.id"), dy -> dy, (o2, n) -> o2));

                List<Long> noBillEmployeeIds = new ArrayList<>();
                List<DynamicObject> updateBills = new ArrayList<>();

                for (Long employeeId : employeeIdList) {

                    DynamicObject regBill = regBillMap.get(employeeId);
                    if (regBill == null) {
                        noBillEmployeeIds.add(employeeId);
                        continue;
                    }

                    String billStatus = regBill.getString("billstatus");
                    String regStatus = regBill.getString("regstatus");
                    String auditStatus = regBill.getString("auditstatus");

                    // Approved bills that are already regularized are left alone.
                    if (RegBillStatusEnum.APPROVEPASSED.getCode().equals(billStatus)
                        && RegBusinessStatusEnum.ALREADY_REGED.getCode().equals(regStatus)) {
                        continue;
                    }

                    // Approved, checked bills in rejected status are final rejections and stay
                    // rejected.
                    if (RegBillStatusEnum.APPROVEPASSED.getCode().equals(billStatus)
                        && RegNewAuditStatusEnum.CHECKED.getCode().equals(auditStatus)
                        && RegBusinessStatusEnum.REJECT_REG.getCode().equals(regStatus)) {
                        continue;
                    }
                    // From here on, only rejected bills outside the approved-and-checked case are
                    // restored to waiting status. Employees whose bill is skipped are added to
                    // neither list, so their process and trial-period data are not touched.
                    if (!RegBusinessStatusEnum.REJECT_REG.getCode().equals(regStatus)) {
                        continue;
                    }
                    regBill.set("regstatus", RegBusinessStatusEnum.WAIT_REG.getCode());
                    updateBills.add(regBill);
                }
                // Employees with no bill still get their process, trace and trial-period data
                // restored.
                if (noBillEmployeeIds.size() > 0) {
                    this.quitRevokeWhenNoBill(noBillEmployeeIds);
                }
                if (updateBills.size() > 0) {
                    this.quitRevokeWhenHaveBill(updateBills);
                }
            }
        } catch (Exception e) {
            LOGGER.error("executePersonQuitRevoke error:", e);
            responseMap.put("success", Boolean.FALSE);
            responseMap.put("msg", "executePersonQuitRevoke error");
            return responseMap;
        }
        // Success is reported even when no bill or process qualified for restoration.
        responseMap.put("success", Boolean.TRUE);
        return responseMap;
    }

    /**
     * The restored bills are saved first, then the same employees, taken from bemployee.id, go
     * through the process restore.
     */
    private void quitRevokeWhenHaveBill(List<DynamicObject> updateBills) {

        IRegBillService.getInstance().update(updateBills.toArray(new DynamicObject[0]));

        List<Long> employeeIds =
            updateBills.stream().map(bill -> bill.getLong("bemployee.id")).collect(Collectors.toList());

        this.updateRegProcessByQuitRevoke(employeeIds);
    }

    private void quitRevokeWhenNoBill(List<Long> employeeIds) {
        this.updateRegProcessByQuitRevoke(employeeIds);
    }

    private void updateRegProcessByQuitRevoke(List<Long> employeeIds) {

        // Processes for all given employees are reset to waiting status with the trial-period
        // result cleared, whatever their current regstatus.
        DynamicObject[] regProcessArr = RegProcessRepository.getInstance()
            .query("bemployee,regstatus,trialperiodrst", new QFilter[] {new QFilter("bemployee", "in", employeeIds)});

        // When no process row exists, the trace deletion and trial-period sync are skipped as
        // well.
        if (regProcessArr != null && regProcessArr.length >= 1) {

            Arrays.stream(regProcessArr).forEach(regProcess -> {
                regProcess.set("regstatus", RegBusinessStatusEnum.WAIT_REG.getCode());
                regProcess.set("trialperiodrst", null);
            });
            RegProcessRepository.getInstance().update(regProcessArr);

            QFilter employeeFilter = new QFilter("bemployee", "in", employeeIds);
            // Type "2010" is the trace type written by syncRegTrace on the no-bill quit path, so
            // this deletion removes those records.
            employeeFilter.and(new QFilter("type", "=", "2010"));

            RegTraceRepository.getInstance().deleteByFilter(new QFilter[] {employeeFilter});

            // 同步人员试用期相关数据
            this.syncPersonGenericData(employeeIds);
        }
    }

    /**
     * 将试用期恢复为待转正，并清空试用期结果
     *
     * @param employeeIds 员工ID
     */
    private void syncPersonGenericData(List<Long> employeeIds) {

        // Trial periods and trial-period results are queried and saved independently; either set
        // may be empty without affecting the other.
        DynamicObject[] trialPeriods =
            IPersonAboutService.getInstance().queryTrialPeriodByEmployeeId(employeeIds);

        if (trialPeriods != null && trialPeriods.length > 0) {

            Arrays.stream(trialPeriods).forEach(trialPeriod -> {
                trialPeriod.set("regstatus", RegBusinessStatusEnum.WAIT_REG.getCode());
                trialPeriod.set("trialperiodrst", null);
                trialPeriod.set("number", null);
            });
            // Changes go through reviseVersionBatch rather than a plain update, and "number" is
            // cleared together with the status and result.
            IPersonAboutService.getInstance().reviseVersionBatch(Lists.newArrayList(trialPeriods));
        }

        DynamicObject[] trialPeriodRsts =
            IPersonAboutService.getInstance().queryTrialPeriodRstByEmployeeId(employeeIds);

        if (trialPeriodRsts != null && trialPeriodRsts.length > 0) {

            Arrays.stream(trialPeriodRsts).forEach(trialPeriodRst -> {
                // Only probationrst is cleared on the result records.
                trialPeriodRst.set("probationrst", null);
            });
            IPersonAboutService.getInstance().reviseVersionBatch(Lists.newArrayList(trialPeriodRsts));
        }
    }

    /**
     * 无跟踪单时将转正流程置为不予转正
     * 
     * @param employeeId 员工ID
     * @param personId 人员ID
     * @return 处理结果
     */
    private Map<String, Object> updateRegStatusWhenNoBill(long employeeId, long personId) {
        List<Long> ids = Collections.singletonList(employeeId);

        // The erman file id is fetched before the transaction because it is needed after the
        // commit for the MQ sync. An empty map throws KDBizException, which executePersonQuit
        // turns into a failure response.
        Map<Long, Long> ermanFileIdMap = (Map)HRMServiceHelper.invokeHRService("hspm", "IHSPMService",
            "getErmanFileIdByEmployeeId", new Object[] {ids, true});
        if (ermanFileIdMap == null || ermanFileIdMap.size() < 1) {
            throw new KDBizException(
                "query empty result through invoke 'getErmanFileIdByEmployeeId' by employeeId " + employeeId);
        }

        Map<String, Object> responseMap = new HashMap<>();
        // The new transaction scopes the rollback in the catch block to this method's process and
        // trace writes.
        TXHandle txHandle = TX.requiresNew();
        try {
            List<Map<String, Object>> mapList = (List)HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIEmployeeService", "listBatchPropEmployeeAttachs",
                new Object[] {ids, "isprobation", "hrpi_empentrel"});
            if (CollectionUtils.isEmpty(mapList)) {
                throw new KDBizException(
                    "query empty result through invoke 'listBatchPropEmployeeAttachs' by empId " + employeeId);
            }
            // Only the first record is read, since a single id is passed; a null isprobation fails
            // on unboxing and becomes a failure response.
            boolean haveProbation = (boolean)mapList.get(0).get("isprobation");
            LOGGER.info("is haveProbation " + haveProbation);
            if (haveProbation) {
                List<Map<String, Object>> trialPeriodList = (List)HRMServiceHelper.invokeHRMPService("hrpi",
                    "IHRPIEmployeeService", "listEmployeeAttachs", new Object[] {employeeId, "hrpi_trialperiod"});
                if (CollectionUtils.isEmpty(trialPeriodList)) {
                    throw new KDBizException(
                        "query trialPeriod empty result through invoke 'listBatchPropEmployeeAttachs' by empId "
                            + employeeId);
                }
                String regStatus = String.valueOf(trialPeriodList.get(0).get("regstatus"));
                // Employees whose first trial period has regstatus "1040" or "1050" are left
                // unchanged, and no success key is set.
                if (!"1040".equals(regStatus) && !"1050".equals(regStatus)) {
                    DynamicObject process = RegProcessRepository.getInstance().queryOne(
                            "bemployee,person,regstatus,trialperiodrst",
                            new QFilter[] {new QFilter("bemployee", "=", employeeId)});
                    // When the employee has no process row yet, an empty one is created and linked
                    // to the person and employee before it is marked rejected.
                    if(ObjectUtils.isEmpty(process)) {
                        process = RegProcessRepository.getInstance().generateEmptyDynamicObject();
                        process.set("person", personId);
                        process.set("bemployee", employeeId);
                    }
                    process.set("regstatus", RegBusinessStatusEnum.REJECT_REG.getCode());
                    process.set("trialperiodrst", TrialPeriodResultConstants.REG_NOT_PASS);
                    RegProcessRepository.getInstance().saveOne(process);
                    // 记录转正跟踪记录
                    this.syncRegTrace(employeeId, personId);
                    responseMap.put(SUCCESS, Boolean.TRUE);
                    responseMap.put(MSG, "There is no data need to be execute ... ");
                }
            }
        } catch (Exception e) {
            LOGGER.error("updateRegStatusWhenNoBill error:", e);
            txHandle.setRollback(true);
            responseMap.put(SUCCESS, Boolean.FALSE);
            responseMap.put(MSG, "update reg status fail");
        } finally {
            txHandle.close();
        }
        // The MQ status sync runs only after the transaction has closed and only on success; the
        // long employeeId is autoboxed to look up the Long-keyed map.
        if (responseMap.get(SUCCESS) != null && (boolean) responseMap.get(SUCCESS)) {
            RegMQHelper.getInstance().syncProcessStatus(ermanFileIdMap.get(employeeId), true, false);
        }
        return responseMap;
    }

    /**
     * 有跟踪单时终止跟踪单并置为不予转正
     *
     * @param regBill 跟踪单数据
     * @param labStatusId 劳动关系状态ID
     * @param contractEndDate 合同结束日期
     * @return 处理结果
     */
    private Map<String, Object> updateRegStatusWhenHaveBill(
        DynamicObject regBill, long labStatusId, Date contractEndDate) {
        // The map starts as success, so the early returns below report success without writing
        // anything, and the finally block still closes the transaction without a rollback.
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put(SUCCESS, Boolean.TRUE);
        responseMap.put(MSG, " ");

        TXHandle txHandle = TX.requiresNew();
        try {
            String billStatus = regBill.getString("billstatus");
            String regStatus = regBill.getString("regstatus");
            if (RegBusinessStatusEnum.ALREADY_REGED.getCode().equals(regStatus)) {
                return responseMap;
            }
            if (RegBusinessStatusEnum.REJECT_REG.getCode().equals(regStatus)) {
                return responseMap;
            }

            // Bills already rejected in approval or abandoned are not changed; only the process is
            // synced to rejected status.
            if (RegBillStatusEnum.APPROVEREJECTED.getCode().equals(billStatus)
                || RegBillStatusEnum.ABANDONED.getCode().equals(billStatus)) {
                IRegBillService.getInstance().syncRegProcess(regBill, RegBusinessStatusEnum.REJECT_REG.getCode());
                return responseMap;
            }

            regBill.set("laborrelstatus", labStatusId);
            regBill.set("auditstatus", RegNewAuditStatusEnum.ABANDONED.getCode());
            regBill.set("regstatus", RegBusinessStatusEnum.REJECT_REG.getCode());
            // The bill status is kept only when the bill is approved and its regstatus is
            // pending-to-be-valid. For example, an approved bill in waiting status still becomes
            // ABANDONED.
            if (!RegBillStatusEnum.APPROVEPASSED.getCode().equals(billStatus)
                || !RegBusinessStatusEnum.REG_PENDINGTOBEVALID.getCode().equals(regStatus)) {
                regBill.set("billstatus", RegBillStatusEnum.ABANDONED.getCode());
            }

            //已提交、待重新提交、审批中或待生效时更新人员跨业务数据并终止流程
            if (RegBillStatusEnum.ALREADYSUBMIT.getCode().equals(billStatus)
                || RegBillStatusEnum.WAITRESUBMIT.getCode().equals(billStatus)
                || RegBillStatusEnum.APPROVING.getCode().equals(billStatus)
                || RegBusinessStatusEnum.REG_PENDINGTOBEVALID.getCode().equals(regStatus)) {
                // Person cross-business data is updated with status "1040" before the workflow is
                // terminated.
                IPersonAboutService.getInstance().doUpdatePersonCrossData(regBill, "1040");
                IRegBillService.getInstance().terminateWorkFlow(regBill);
            }

            //已提交、待重新提交、审批中时终止流程
            if (RegBillStatusEnum.ALREADYSUBMIT.getCode().equals(billStatus)
                || RegBillStatusEnum.WAITRESUBMIT.getCode().equals(billStatus)
                || RegBillStatusEnum.APPROVING.getCode().equals(billStatus)) {
                IRegBillService.getInstance().terminateWorkFlow(regBill);
            }
            regBill.set("termuser", 1L);
            // The contract end date is passed to fillTerminateInfo as a yyyy-MM-dd string.
            String dataString = DateUtils.formatDate(contractEndDate, "yyyy-MM-dd");
            IRegBillService.getInstance().fillTerminateInfo(regBill, dataString);
            // The process sync and the "1080" trace entry, with operator id 1, are written before
            // the bill itself is saved, all inside the same transaction.
            IRegBillService.getInstance().syncRegProcess(regBill, RegBusinessStatusEnum.REJECT_REG.getCode());
            IRegBillService.getInstance().syncRegTrace(Collections.singletonList(regBill), "1080",
                1L);
            IRegBillService.getInstance().update(regBill);
        } catch (Exception e) {
            LOGGER.error("updateRegStatusWhenHaveBill error:", e);
            txHandle.setRollback(true);
            responseMap.put(SUCCESS, Boolean.FALSE);
            responseMap.put(MSG, "update reg status fail");
        } finally {
            txHandle.close();
        }
        return responseMap;
    }

    private void syncRegTrace(Long employeeId, Long personId) {
        // Wraps the single ids in lists for the batch trace helper.
        List<Long> empIds = Collections.singletonList(employeeId);
        List<Long> personIds = Collections.singletonList(personId);
        RegTraceServiceHelper
            .logBatchRegular(empIds, personIds, 1L, "2010");
    }

    /**
     * 通过员工ID查询最近修改的跟踪单作为修改主体
     * 
     * @param empId 员工ID
     * @return 人员跟踪单
     */
    private DynamicObject queryBillObjByEmpId(Object empId) {
        // Picks the most recently modified bill for the employee, the same choice the batch revoke
        // query makes through its ordering.
        QFilter filter = new QFilter("bemployee", "=", empId);
        String orderBy = "modifytime desc";
        return HDMRegBaseBillRepository.getInstance().queryOne(selectProperties, new QFilter[] {filter}, orderBy);
    }
}
