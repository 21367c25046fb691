/*
 * Singleton repository for regularization bills. It forwards queries and updates to one shared
 * helper bound to hdm_regbasebill and adds no logic of its own.
 */
package kd.hr.hdm.business.reg.domain.repository.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 转正单（hdm_regbasebill）数据访问
 */
public class HDMRegBaseBillRepository {

    /**
     * One helper instance is shared by every caller of the singleton.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hdm_regbasebill");

    private static final HDMRegBaseBillRepository INSTANCE = new HDMRegBaseBillRepository();

    private HDMRegBaseBillRepository() {
    }

    public static HDMRegBaseBillRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return HELPER.query(selectProperties, filters);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return HELPER.query(selectProperties, filters, orderBy);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String orderBy) {
        return HELPER.queryOne(selectProperties, filters, orderBy);
    }

    /**
     * updateDataOne updates a single bill. update and updateDatas make the same helper call, so
     * the two behave identically for arrays.
     */
    public void updateDataOne(DynamicObject bill) {
        HELPER.updateOne(bill);
    }

    public void update(DynamicObject[] bills) {
        HELPER.update(bills);
    }

    public void updateDatas(DynamicObject[] bills) {
        HELPER.update(bills);
    }
}
