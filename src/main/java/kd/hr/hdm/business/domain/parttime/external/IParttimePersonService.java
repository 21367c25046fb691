/*
 * Declares the person lookup of the part-time code: employee ids to employees that carry their
 * labour relation status category. The implementation comes from ParttimeServiceFactory.
 */
package kd.hr.hdm.business.domain.parttime.external;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.parttime.ParttimeServiceFactory;

/**
 * 兼职-人员相关外部服务
 *
 */
public interface IParttimePersonService {

    static IParttimePersonService getInstance() {
        return ParttimeServiceFactory.getService(IParttimePersonService.class);
    }

    /**
     * 员工用工状态
     *
     * @param employeeIds 员工ID
     * @return 员工ID -> 员工（含用工关系状态分类 labrelstatuscls）
     */
    Map<Long, DynamicObject> getEmployeeStatus(List<Long> employeeIds);
}
