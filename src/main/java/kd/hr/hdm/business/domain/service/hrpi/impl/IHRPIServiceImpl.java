/*
 * Implements IHRPIService by invoking listFieldsFilterInfo on IHRPIPersonSyncService in the
 * hrmp/hrpi app through HRMServiceHelper.invokeBizService.
 */
package kd.hr.hdm.business.domain.service.hrpi.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hdm.business.domain.service.hrpi.IHRPIService;

public class IHRPIServiceImpl implements IHRPIService {
    private static final Log LOGGER = LogFactory.getLog(IHRPIServiceImpl.class);

    @Override
    public DynamicObject[] listFieldsFilterInfo(String selectFields, QFilter filter, String entityName) {
        LOGGER.info("invoke IHRPIPersonSyncService.listFieldsFilterInfo entityName：{}", entityName);
        DynamicObject[] result = (DynamicObject[]) HRMServiceHelper.invokeBizService("hrmp", "hrpi",
                "IHRPIPersonSyncService", "listFieldsFilterInfo", new Object[]{selectFields, filter, entityName});
        // A null reply becomes an empty array, so callers can loop over the result without a null
        // check.
        return result == null ? new DynamicObject[0] : result;
    }
}
