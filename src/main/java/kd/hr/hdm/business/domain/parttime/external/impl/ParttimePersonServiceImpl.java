/*
 * Implements the employee status lookup by handing the ids straight to PersonExternalService and
 * answering its map unchanged.
 */
package kd.hr.hdm.business.domain.parttime.external.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.parttime.external.IParttimePersonService;
import kd.hr.hdm.business.domain.transfer.service.external.PersonExternalService;

/**
 * 兼职-人员相关外部服务实现
 *
 */
public class ParttimePersonServiceImpl implements IParttimePersonService {

    @Override
    public Map<Long, DynamicObject> getEmployeeStatus(List<Long> employeeIds) {
        return PersonExternalService.getInstance().invokeGetEmployeeStatus(employeeIds);
    }
}
