/*
 * Declares the contract for bill operations, obtained through getInstance, which looks the
 * implementation up in ServiceFactory by this interface's simple name. The methods cover
 * validation checks that fill an error map, update and query calls, sync and audit-state
 * transitions taking one bill or an array or list of them, workflow termination, and
 * form-operation hooks. Four validations come in pairs, one with and one without a trailing
 * Boolean needCheck.
 */
package kd.hr.hdm.business.reg.domain.service.bill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.reg.domain.service.ServiceFactory;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.reg.enums.RegBillServiceEnum;

/**
 * hr-hdm-business
 * 到职单通用服务接口
 */
public interface IRegBillService {

    /**
     * Declared in an interface, this field is implicitly public static final. As a compile-time
     * constant string it is inlined into callers, so a change here needs those callers recompiled.
     * The value is one comma-separated list of bill property names with no spaces, and any added
     * name must follow that format.
     */
    String selectProperties4Op = "bemployee,person,cmpemp,billno,ermanfile,effectdate,"
            +"affaction,preactualdate,laborrelstatus,laborreltype,entrydate,regbilltype,regcategory,regcomment,"
            +"org,postponedate,probation,probationex,probationunit,"
            +"termreason,termdate,termuser,preactualdate,"
            +"regstatus,syncstatus,isexistsworkflow,modifytime,"
            +"billstatus,auditstatus";

    /**
     * 单据服务接口实例
     * @return IRegBillService
     */
    static IRegBillService getInstance(){
        // ServiceFactory looks up the key "IRegBillService", so renaming this interface without
        // updating that map makes this call throw a RuntimeException. The factory's cast is
        // unchecked, so a mapped class that does not implement this type fails with
        // ClassCastException on this return.
        return ServiceFactory.getService(IRegBillService.class);
    }

    boolean doValidateEffectDateAndPreActualDate(DynamicObject regBill, Map<String, List<String>> sameBillTypeErrorFieldMap);

    /**
     * needCheck is a boxed Boolean, so implementations may receive null as well as true or false.
     * The overload above omits it.
     */
    boolean doValidateEffectDateAndPreActualDate(DynamicObject regBill, Map<String, List<String>> sameBillTypeErrorFieldMap, Boolean needCheck);

    void doValidateEffectDateBeforePreActualDate(DynamicObject regBill, Map<String, List<String>> sameBillTypeErrorFieldMap, RegBillServiceEnum regBillServiceEnum);

    void doValidateEffectDateAfterPreActualDate(DynamicObject regBill, Map<String, List<String>> sameBillTypeErrorFieldMap, RegBillServiceEnum regBillServiceEnum);

    void doValidateEffectDateAfterEntryDate(DynamicObject regBill, Map<String, List<String>> sameBillTypeErrorFieldMap, RegBillServiceEnum regBillServiceEnum);

    boolean doValidateBillInProcess(DynamicObject currentBillObj, Map<String, List<String>> sameBillTypeErrorFieldMap);

    boolean doValidateBillInProcess(DynamicObject currentBillObj, Map<String, List<String>> sameBillTypeErrorFieldMap, Boolean needCheck);

    /**
     * Batch form of the in-process check, where each DataValidate wraps one bill. Each value of
     * the returned map is shaped like the error-map argument of the single-bill overloads.
     */
    Map<String, Map<String, List<String>>> doBatchValidateBillInProcess(List<DataValidate<DynamicObject>> regBills);

    void update(DynamicObject bill);

    void update(DynamicObject[] bills);

    DynamicObject[] query(String entityCode, QFilter[] filters);

    DynamicObject[] queryBillInProcess(List<Long> employeeIds, String billType);

    void syncRegProcess(DynamicObject bill, String syncType);

    void syncRegProcess(DynamicObject[] bills, String syncType);

    void syncRegTrace(DynamicObject[] bills, String syncType);

    /**
     * Unlike the array overload above, this one takes a list and an auditUserId as a primitive
     * long, so a null id cannot be passed.
     */
    void syncRegTrace(List<DynamicObject> bills, String syncType, long auditUserId);

    void executeAuditPassed(DynamicObject bill);

    void executeAuditPassed(DynamicObject[] bills);

    void batchExecuteAuditPassed(DynamicObject[] bills);

    void executeSubmit(DynamicObject[] bills);

    void executeAuditNotPassed(DynamicObject[] bills);

    void executeAuditToSubmit(DynamicObject[] bills);

    void executeAuditToEdit(DynamicObject[] bills);

    boolean doValidateBillNotInTempStorage(DynamicObject bill, Map<String, List<String>> validateResult);
    boolean doValidateBillNotInTempStorage(DynamicObject bill, Map<String, List<String>> validateResult, Boolean needCheck);

    boolean doValidateIfSelfApply(DynamicObject bill, Map<String, List<String>> validateResult, Boolean needCheck);

    boolean doValidateIfSelfApply(DynamicObject bill, Map<String, List<String>> validateResult);

    void updateSyncStatus(List<DynamicObject> regBills, String status);

    void doTerminateProcess(DynamicObject processDy);

    void doBatchTerminateProcess(DynamicObject[] processObjs);

    void fillTerminateInfo(DynamicObject processDy, String syncType);

    boolean terminateWorkFlow(Object workFlowId);

    /**
     * With both overloads present, an argument whose static type is DynamicObject binds here,
     * while any other reference type, such as a Long, binds to the Object overload above.
     */
    boolean terminateWorkFlow(DynamicObject processDy);

    boolean terminateValidate(DynamicObject processDy);

    Map<String, List<Long>> terminateBatchValidate(DynamicObject[] processObjs);

    DynamicObject[] queryRegBill(Map<String, Object> params, String selectProperties);

    void updatePersonCrossDataByAuditPass(List<DynamicObject> regBills);

    void beforeValidateUnSubmit(AbstractFormPlugin plugin, BeforeDoOperationEventArgs args, String operation);

    void beforeValidateDelete(AbstractFormPlugin plugin, BeforeDoOperationEventArgs args, String operation);

    boolean addDLock(DynamicObject obj);

    void releaseDLock(DynamicObject obj);

    void beforeBeginTransactionValidateProcessIn(DynamicObject regBill);

    boolean doValidatelaborrelstatus(DynamicObject billObj, Map<String, List<String>> fieldMap);

    void setLaborrelStatusByRegComment(DynamicObject billObj);
}
