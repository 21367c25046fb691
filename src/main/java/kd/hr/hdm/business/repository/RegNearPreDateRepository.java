/*
 * Queries and updates rows of hdm_regnearpredate through one helper held by a single shared
 * instance, obtained through getRepository rather than getInstance as in the sibling repositories.
 */
package kd.hr.hdm.business.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 临近预转正日期人员（hdm_regnearpredate）数据访问：每人一条，带转正状态
 */
public class RegNearPreDateRepository {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hdm_regnearpredate");

    private static final RegNearPreDateRepository REPOSITORY = new RegNearPreDateRepository();

    private RegNearPreDateRepository() {
    }

    public static RegNearPreDateRepository getRepository() {
        return REPOSITORY;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return HELPER.query(selectProperties, filters);
    }

    /**
     * No filtering happens here; every row passed in is handed to the helper's update.
     */
    public void update(DynamicObject[] rows) {
        HELPER.update(rows);
    }
}
