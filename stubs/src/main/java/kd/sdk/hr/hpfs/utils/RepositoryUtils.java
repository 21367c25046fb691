// Stand-in for the platform class kd.sdk.hr.hpfs.utils.RepositoryUtils: reads whole rows of an entity from the in-memory store.
package kd.sdk.hr.hpfs.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RepositoryUtils {

    public static DynamicObject queryDynamicObject(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = queryDynamicObjects(entityName, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject[] queryDynamicObjects(String entityName, String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).query(selectFields, filters);
    }
}
