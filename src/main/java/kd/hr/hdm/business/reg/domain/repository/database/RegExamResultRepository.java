/*
 * Singleton access to regularization exam results through a helper bound to hdm_regexamresult.
 * queryPK finds an employee's result id, and queryOriginalOne passes a single filter straight
 * through.
 */
package kd.hr.hdm.business.reg.domain.repository.database;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 转正考评结果（hdm_regexamresult）数据访问
 */
public class RegExamResultRepository {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hdm_regexamresult");

    private static final RegExamResultRepository INSTANCE = new RegExamResultRepository();

    private RegExamResultRepository() {
    }

    public static RegExamResultRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Id of the employee's exam result, or null when the employee has none.
     */
    public Long queryPK(long employeeId) {
        // Only the id column is loaded. toArray wraps the single bemployee filter for the
        // array-taking queryOne.
        DynamicObject result = HELPER.queryOne("id", new QFilter("bemployee", "=", employeeId).toArray());
        return result == null ? null : result.getLong("id");
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter filter) {
        return HELPER.queryOriginalOne(selectProperties, filter);
    }
}
