/*
 * Creates, loads and saves part-time end bills through one helper bound to hdm_parttimeendbill,
 * held by a single static instance.
 */
package kd.hr.hdm.business.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 兼职终止单（hdm_parttimeendbill）数据访问
 *
 */
public class ParttimeEndRepository {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hdm_parttimeendbill");

    private static final ParttimeEndRepository INSTANCE = new ParttimeEndRepository();

    private ParttimeEndRepository() {
    }

    public static ParttimeEndRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject generate() {
        return HELPER.generateEmptyDynamicObject();
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return HELPER.loadDynamicObjectArray(filters);
    }

    /**
     * Loading by ids and loading by filters use the same helper method name; the argument type
     * chooses the overload.
     */
    public DynamicObject[] load(Long[] ids) {
        return HELPER.loadDynamicObjectArray(ids);
    }

    public Object[] save(DynamicObject[] bills) {
        return HELPER.save(bills);
    }
}
