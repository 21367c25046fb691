package kd.hr.hdm.business.application.reg.service;

import java.util.Map;

import kd.hr.hdm.business.application.transfer.service.HdmAppServiceFactory;

/**
 * hr-hdm-business
 * 员工离职、离职撤销时的转正处理
 */
public interface IRegBillServiceForQuit {

    /**
     * Looked up by the simple name IRegBillServiceForQuit in HdmAppServiceFactory.
     */
    static IRegBillServiceForQuit getInstance() {
        return HdmAppServiceFactory.getService(IRegBillServiceForQuit.class);
    }

    /**
     * 员工离职
     * @param personQuitMessage employee_id、alaborrelstatus_id、contractenddate、depemp_id、person_id
     * @return success、msg
     */
    Map<String, Object> executePersonQuit(Map<String, Object> personQuitMessage);

    /**
     * 员工离职撤销
     * @param personQuitRevokeMessage employee_ids
     * @return success、msg
     */
    Map<String, Object> executePersonQuitRevoke(Map<String, Object> personQuitRevokeMessage);
}
