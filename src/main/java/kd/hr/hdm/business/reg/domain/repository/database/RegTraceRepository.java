/*
 * Singleton repository whose only operation deletes regularization trace rows matching the given
 * filters, through one helper bound to hdm_regtrace.
 */
package kd.hr.hdm.business.reg.domain.repository.database;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 转正跟踪记录（hdm_regtrace）数据访问
 */
public class RegTraceRepository {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hdm_regtrace");

    private static final RegTraceRepository INSTANCE = new RegTraceRepository();

    private RegTraceRepository() {
    }

    public static RegTraceRepository getInstance() {
        return INSTANCE;
    }

    public void deleteByFilter(QFilter[] filters) {
        HELPER.deleteByFilter(filters);
    }
}
