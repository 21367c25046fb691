/*
 * Implements the part-time position and standard position version lookups by delegating each one
 * to AdminOrgExternalService and answering its result map unchanged.
 */
package kd.hr.hdm.business.domain.parttime.external.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hdm.business.domain.parttime.external.IParttimeAdminOrgExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.AdminOrgExternalService;

/**
 * 兼职-组织岗位相关外部服务实现
 *
 */
public class ParttimeAdminOrgExternalServiceImpl implements IParttimeAdminOrgExternalService {

    @Override
    public Map<String, Object> invokeQueryPositionHis(List<Long> positionBoIds, Date date) {
        // The ids and the date go through as given, and the caller reads the versions from the
        // answer's data.
        return AdminOrgExternalService.getInstance().invokeQueryPositionHis(positionBoIds, date);
    }

    @Override
    public Map<String, Object> invokeQueryStdPosition(List<Long> stdPositionBoIds, Date date) {
        return AdminOrgExternalService.getInstance().invokeQueryStandardPosition(stdPositionBoIds);
    }
}
