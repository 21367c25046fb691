package kd.hr.hdm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * Reads of employment files (任职档案) held by the personnel applications.
 */
public final class HRServiceUtil {

    private static final String ERMANFILE = "hspm_ermanfile";

    private HRServiceUtil() {
    }

    /** The person's current primary employment file, or null when there is none. */
    public static DynamicObject getPrimaryErmanFile(long personId) {
        return (DynamicObject) HRMServiceHelper.invokeHRService("hspm", "IHSPMService", "getPrimaryErmanfFile",
                new Object[]{personId});
    }

    /** The current primary employment files of the employees, with the given properties and the id. */
    public static DynamicObject[] queryPrimaryErmanFile(List<Long> employeeIds, String selectProps) {
        QFilter filter = new QFilter("employee", "in", employeeIds);
        filter.and(new QFilter("empposrel.isprimary", "=", "1"));
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        filter.and(new QFilter("businessstatus", "=", "1"));
        filter.and(new QFilter("datastatus", "=", "1"));
        return (DynamicObject[]) HRMServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonSyncService",
                "listFieldsFilterInfo", new Object[]{"id," + selectProps, filter, ERMANFILE});
    }
}
