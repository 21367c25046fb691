/*
 * Singleton repository over hdm_regprocess that forwards each call to one helper. It offers id
 * lookup by employee, plain and original queries, creation of an empty record, saving one record
 * and updating many.
 */
package kd.hr.hdm.business.reg.domain.repository.database;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 转正流程（hdm_regprocess）数据访问：每个员工一条，记录转正状态、考评与问询状态、试用期结果
 */
public class RegProcessRepository {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hdm_regprocess");

    private static final RegProcessRepository INSTANCE = new RegProcessRepository();

    private RegProcessRepository() {
    }

    public static RegProcessRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Id of the employee's process record, or null when the employee has none.
     */
    public Long queryPK(long employeeId) {
        // Only id is read; an employee without a record gives null rather than an exception.
        DynamicObject process = HELPER.queryOne("id", new QFilter("bemployee", "=", employeeId).toArray());
        return process == null ? null : process.getLong("id");
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return HELPER.queryOriginalArray(selectProperties, filters);
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter filter) {
        return HELPER.queryOriginalOne(selectProperties, filter);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return HELPER.query(selectProperties, filters);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return HELPER.queryOne(selectProperties, filters);
    }

    /**
     * The empty object comes from the helper, so it has this entity's type and can be filled in
     * and passed to saveOne.
     */
    public DynamicObject generateEmptyDynamicObject() {
        return HELPER.generateEmptyDynamicObject();
    }

    public DynamicObject saveOne(DynamicObject process) {
        return HELPER.saveOne(process);
    }

    /**
     * Writes the whole array in one helper call.
     */
    public void update(DynamicObject[] processes) {
        HELPER.update(processes);
    }
}
