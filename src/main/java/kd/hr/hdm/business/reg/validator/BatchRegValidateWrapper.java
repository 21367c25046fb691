/*
 * Pairs one person's data with the ValidateContext that collects that person's results, so
 * validators working on a list can read the data and record outcomes per person. Data keeps the
 * maps it is given without copying them, so changes made through the getters reach the caller's
 * maps.
 */
package kd.hr.hdm.business.reg.validator;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hdm.business.domain.transfer.entity.ValidateContext;

/**
 * 批量转正申请的人员校验包装：人员数据与其校验上下文
 */
public class BatchRegValidateWrapper {

    private final Data data;

    private final ValidateContext validateContext;

    public BatchRegValidateWrapper(Data data, ValidateContext validateContext) {
        this.data = data;
        this.validateContext = validateContext;
    }

    public Data getData() {
        return data;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    /**
     * 人员数据：员工附属信息（regstatus 等）与人事档案信息（employee_id、org_id 等）
     */
    public static class Data {

        private final Map<String, Object> employeeAttachInfo;

        private final Map<String, Object> ermanfileMap;

        public Data(Map<String, Object> employeeAttachInfo, Map<String, Object> ermanfileMap) {
            // A null map is replaced by an empty one, so the getters never return null and callers
            // can look up keys directly.
            this.employeeAttachInfo = employeeAttachInfo == null ? new HashMap<>() : employeeAttachInfo;
            this.ermanfileMap = ermanfileMap == null ? new HashMap<>() : ermanfileMap;
        }

        public Map<String, Object> getEmployeeAttachInfo() {
            return employeeAttachInfo;
        }

        public Map<String, Object> getErmanfileMap() {
            return ermanfileMap;
        }
    }
}
