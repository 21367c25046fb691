/*
 * Gives one shared access point for part-time apply bills. Every method forwards to a single
 * helper bound to hdm_parttimeapplybill, and the private constructor with a static instance keeps
 * one repository.
 */
package kd.hr.hdm.business.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 兼职申请单（hdm_parttimeapplybill）数据访问
 *
 */
public class ParttimeApplyRepository {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hdm_parttimeapplybill");

    private static final ParttimeApplyRepository INSTANCE = new ParttimeApplyRepository();

    private ParttimeApplyRepository() {
    }

    public static ParttimeApplyRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return HELPER.query(selectFields, filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return HELPER.queryOriginalArray(selectFields, filters);
    }

    public DynamicObject[] load(QFilter[] filters) {
        return HELPER.loadDynamicObjectArray(filters);
    }

    public void update(DynamicObject[] bills) {
        HELPER.update(bills);
    }

    /**
     * The single-bill overload calls updateOne and the array overload calls update; the argument
     * type picks which one runs.
     */
    public void update(DynamicObject bill) {
        HELPER.updateOne(bill);
    }
}
