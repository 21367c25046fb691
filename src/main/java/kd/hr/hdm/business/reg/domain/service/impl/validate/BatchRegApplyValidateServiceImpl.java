/*
 * Builds predicates that check a batch of regularization-application wrappers. Instead of stopping
 * on the first failure, each check writes a localized message into the validate context of every
 * failing wrapper. batchRegValidate chains the bill-status check and the labor-relation check with
 * and. Both predicates return true, so both always run, and the outcome is carried by the
 * wrappers. The labor-relation check makes one remote employee-status call for the whole batch.
 * The organization check is separate, and it is the only one whose return value reports a failure.
 */
package kd.hr.hdm.business.reg.domain.service.impl.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.reg.domain.service.validate.IBatchRegApplyValidateService;
import kd.hr.hdm.business.reg.validator.BatchRegValidateWrapper;
import kd.hr.hdm.common.reg.constants.LabRelConstants;

public class BatchRegApplyValidateServiceImpl implements IBatchRegApplyValidateService{
    @Override
    public Predicate<List<BatchRegValidateWrapper>> batchRegValidate() {
        return validateRegBillStatus().and(validateLaborrelstatus());
    }

    /**
     * 仅可为待转正员工发起转正申请
     * @return Predicate<List<BatchRegValidateWrapper>>
     */
    @Override
    public Predicate<List<BatchRegValidateWrapper>> validateRegBillStatus() {
        Predicate<List<BatchRegValidateWrapper>> validateRegBillsStatus = batchRegValidateWrappers -> {
            batchRegValidateWrappers.forEach(wrapper -> {
                Map<String, Object> attachPerson = wrapper.getData().getEmployeeAttachInfo();
                String regStatus = (String) attachPerson.get("regstatus");
                // An empty regstatus passes. Any other value that is not 1010 (compared ignoring
                // case) flags the wrapper, so a status of 1010 passes while 1020 gets the message.
                if (!"".equals(regStatus)
                        && !HRStringUtils.equalsIgnoreCase(regStatus, "1010")) {
                    // All three checks in this class write under the same result key,
                    // validateRegBillsTatus.
                    wrapper.getValidateContext().setResult("validateRegBillsTatus", ResManager.loadKDString("只可为待转正人员发起转正申请。",
                            "BatchRegApplyValidateServiceImpl_1", "hr-hdm-business"));
                }
            });
            // Returns true whatever was flagged, so chaining with and never skips the next check;
            // failures are recorded only in the contexts.
            return true;
        };
        return validateRegBillsStatus;
    }

    /**
     * 仅可为试用中员工发起转正申请
     * @return Predicate<List<BatchRegValidateWrapper>>
     */
    @Override
    public Predicate<List<BatchRegValidateWrapper>> validateLaborrelstatus() {
        Predicate<List<BatchRegValidateWrapper>> validateLaborrelstatus = batchRegValidateWrappers -> {
            // Keeps the first wrapper per employee_id so each employee is looked up once. Every
            // wrapper is still checked below.
            Map<Long, BatchRegValidateWrapper> groupByEmployeeIdMap = batchRegValidateWrappers.stream().collect(
                    Collectors.toMap(temp -> (Long) temp.getData().getErmanfileMap().get("employee_id"), temp -> temp, (k1, k2) -> k1));
            // One remote call to the hrpi employee service covers all distinct employee ids, and
            // its result is read as a map from employee id to a status object.
            Map<Long, DynamicObject> employeeList =
                    (Map<Long, DynamicObject> )HRMServiceHelper.invokeHRMPService("hrpi","IHRPIEmployeeService", "getEmployeeStatus",
                            new Object[]{new ArrayList<>(groupByEmployeeIdMap.keySet())});
            batchRegValidateWrappers.forEach(wrapper -> {
                Long employeeId = (Long) wrapper.getData().getErmanfileMap().get("employee_id");
                DynamicObject dynamicObject = employeeList.get(employeeId);
                // The labor-relation class id on the status object decides the check. Any value
                // other than LabRelConstants.PROBATION, including null, flags the wrapper.
                Long laborrelStatus = (Long) dynamicObject.get("labrelstatuscls_id");
                if (!LabRelConstants.PROBATION.equals(laborrelStatus)) {
                    wrapper.getValidateContext().setResult("validateRegBillsTatus", ResManager.loadKDString("只可为试用中员工发起转正申请。",
                            "BatchRegApplyValidateServiceImpl_2", "hr-hdm-business"));
                }
            });
            return true;
        };
        return validateLaborrelstatus;
    }

    @Override
    public Predicate<List<BatchRegValidateWrapper>> validateMainOrg() {
        Predicate<List<BatchRegValidateWrapper>> validateMainOrg = batchRegValidateWrappers -> {
            AtomicBoolean result = new AtomicBoolean(true);
            Map<Object, List<BatchRegValidateWrapper>> groupByOrgMap = batchRegValidateWrappers.stream().collect(
                    Collectors.groupingBy(temp -> temp.getData().getErmanfileMap().get("org_id")));
            // With more than one organization group, every wrapper in the batch is flagged, not
            // only those in the smaller group. For example, org ids 1, 1, 2 form two groups and
            // all three wrappers get the message. A batch that is empty or has one organization
            // passes and returns true.
            if (groupByOrgMap.size() > 1){
                batchRegValidateWrappers.forEach(wrapper -> {
                    wrapper.getValidateContext().setResult("validateRegBillsTatus", ResManager.loadKDString("想选择同一“人事管理组织”的人员发起批量转正申请。",
                            "BatchRegApplyValidateServiceImpl_0", "hr-hdm-business"));
                    result.getAndSet(false);
                });
            }
            return result.get();
        };
        return validateMainOrg;
    }


}
