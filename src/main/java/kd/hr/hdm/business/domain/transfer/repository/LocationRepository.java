/*
 * Singleton lookup of an employee's base location record through one helper bound to
 * hrpi_baselocation.
 */
package kd.hr.hdm.business.domain.transfer.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 员工任职地（hrpi_baselocation）仓储
 */
public class LocationRepository {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hrpi_baselocation");
    private static final LocationRepository INSTANCE = new LocationRepository();

    private LocationRepository() {
    }

    public static LocationRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 员工当前有效的任职地记录，没有时返回null
     */
    public DynamicObject getLoacition(long employeeId) {
        QFilter filter = new QFilter("employee", "=", employeeId);
        filter.and(new QFilter("iscurrentversion", "=", "1"))
                .and(new QFilter("businessstatus", "=", "1"))
                .and(new QFilter("datastatus", "=", "1"));
        // Only id, employee and location are loaded, so callers that need other columns must widen
        // this list.
        return SERVICE_HELPER.queryOne("id,employee,location", filter.toArray());
    }
}
