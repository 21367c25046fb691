/*
 * Implements IHBPMService by remote call. Each method logs the ids it received as JSON, then asks
 * HRMServiceHelper.invokeHRService to run the method of the same name on IHBPMPositionService in
 * the hbpm app, passing the ids and date. The reply is cast to a map and returned as is, with no
 * null default, so a null reply reaches the caller unchanged.
 */
package kd.hr.hdm.business.domain.service.hbpm.impl;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hdm.business.domain.service.hbpm.IHBPMService;

public class IHBPMServiceImpl implements IHBPMService {
    private static final Log LOGGER = LogFactory.getLog(IHBPMServiceImpl.class);

    @Override
    public Map<Long, Object> queryJobLevelGradeRangeAndScmByPositionVersion(List<Long> positionIds, Date date) {
        LOGGER.info("invoke IHBPMPositionService.queryJobLevelGradeRangeAndScmByPositionVersion positionIds：{}", JSON.toJSONString(positionIds));
        // The reply is typed Object, so the cast checks only that it is a Map; its key and value
        // types are not checked here.
        return (Map<Long, Object>) HRMServiceHelper.invokeHRService("hbpm", "IHBPMPositionService",
                "queryJobLevelGradeRangeAndScmByPositionVersion", new Object[]{positionIds, date});
    }

    @Override
    public Map<Long, Object> queryJobLevelGradeRangeAndScmByStdPositionVersion(List<Long> stdPositionIds, Date date) {
        LOGGER.info("invoke IHBPMPositionService.queryJobLevelGradeRangeAndScmByStdPositionVersion stdPositionIds：{}", JSON.toJSONString(stdPositionIds));
        return (Map<Long, Object>) HRMServiceHelper.invokeHRService("hbpm", "IHBPMPositionService",
                "queryJobLevelGradeRangeAndScmByStdPositionVersion", new Object[]{stdPositionIds, date});
    }
}
