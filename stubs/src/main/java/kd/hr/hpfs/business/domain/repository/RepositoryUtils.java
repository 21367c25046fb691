// Stand-in for the platform class kd.hr.hpfs.business.domain.repository.RepositoryUtils: reads whole rows of an entity from the in-memory store.
package kd.hr.hpfs.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RepositoryUtils {

    public static DynamicObject[] queryDynamicObjects(String entityName, String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).query(selectFields, filters);
    }
}
