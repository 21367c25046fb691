/*
 * Singleton data access for batch part-time bills: each query and update method hands its
 * arguments unchanged to one shared HRBaseServiceHelper bound to hdm_batchparttime and returns
 * what it returns, so callers reach the table only through getInstance().
 */
package kd.hr.hdm.business.domain.parttime.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 批量兼职单（hdm_batchparttime）数据访问
 *
 */
public class ParttimeBatchRepository {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hdm_batchparttime");

    private static final ParttimeBatchRepository INSTANCE = new ParttimeBatchRepository();

    /**
     * Private so that INSTANCE, created when the class loads, is the only object; all state lives
     * in the static HELPER.
     */
    private ParttimeBatchRepository() {
    }

    public static ParttimeBatchRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return HELPER.query(selectFields, filters);
    }

    public DynamicObject[] query(String selectFields, List<Long> ids) {
        return HELPER.query(selectFields, ids);
    }

    public DynamicObject queryOne(String selectFields, long id) {
        return HELPER.queryOne(selectFields, id);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return HELPER.queryOriginalArray(selectFields, filters);
    }

    /**
     * A single bill is saved through updateOne, while the array overload below goes through update
     * on the same helper.
     */
    public void update(DynamicObject bill) {
        HELPER.updateOne(bill);
    }

    public void update(DynamicObject[] bills) {
        HELPER.update(bills);
    }
}
