/*
 * Implements the part-time job services by handing each call on unchanged. Creating hidden
 * positions by job goes to PositionExternalService, and reading job history versions at a date
 * goes to AdminOrgExternalService.
 */
package kd.hr.hdm.business.domain.parttime.external.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hdm.business.domain.parttime.external.IJobExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.AdminOrgExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.PositionExternalService;

/**
 * 兼职-职位相关外部服务实现
 *
 */
public class JobExternalServiceImpl implements IJobExternalService {

    @Override
    public Map<String, Object> getDarkPositionByJob(List<Map<String, Object>> reqList) {
        // The request list goes in and the answer map comes back exactly as the position service
        // gives them.
        return PositionExternalService.getInstance().invokerAddDarkPositionByJob(reqList);
    }

    @Override
    public Map<String, Object> selectJobHisInfo(List<Long> boIds, Date date) {
        // The business ids and the date pass straight through.
        return AdminOrgExternalService.getInstance().invokeSelectJobHisinfo(boIds, date);
    }
}
