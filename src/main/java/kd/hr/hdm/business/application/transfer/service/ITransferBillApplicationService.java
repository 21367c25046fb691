/*
 * Declares the transfer bill application service: handling the in-transit transfer bills of a
 * quitting employee, discarding bills, reading an appointment relation and reading a confirmation
 * setting. Callers reach the implementation through getInstance.
 */
package kd.hr.hdm.business.application.transfer.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调动单应用服务
 */
public interface ITransferBillApplicationService {

    /**
     * The implementation is looked up in HdmAppServiceFactory by this interface's class.
     */
    static ITransferBillApplicationService getInstance() {
        return HdmAppServiceFactory.getService(ITransferBillApplicationService.class);
    }

    /**
     * 员工离职时处理其在途调动单
     */
    Map<String, Object> dealPersonQuit(Map<String, Object> quitInfo);

    /**
     * 废弃调动单
     */
    void discardTransferBills(List<Long> transferBillIds);

    /**
     * 查询员工某委任派遣编号的任免关系
     */
    DynamicObject getAppointRemoveRelObj(String appDispatchNum, long employeeId);

    /**
     * 是否需要确认委任书已填写
     */
    boolean needConfirmAppointmentWritten();
}
