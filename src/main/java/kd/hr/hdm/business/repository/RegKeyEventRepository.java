/*
 * Read-only access to probation key events: the single shared instance forwards field list,
 * filters and sort order to one helper bound to hdm_regevent, and no method writes.
 */
package kd.hr.hdm.business.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 试用期关键事件（hdm_regevent）数据访问
 */
public class RegKeyEventRepository {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hdm_regevent");

    private static final RegKeyEventRepository INSTANCE = new RegKeyEventRepository();

    private RegKeyEventRepository() {
    }

    public static RegKeyEventRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return HELPER.query(selectProperties, filters, orderBy);
    }
}
