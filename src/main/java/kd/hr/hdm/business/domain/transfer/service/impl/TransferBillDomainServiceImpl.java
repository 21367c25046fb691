/*
 * Gives the transfer domain read access to a bill by primary key, to an employee's location record
 * and country, and to file version data through the hspm service. It can also cancel a bill's
 * workflow. Location lookups walk from the employee's location record through base-data properties
 * and return 0 rather than null when a link is absent. Workflow cancellation finds the process
 * instance by the bill id, ends the SSC task first, and then abandons the instance outside any
 * surrounding transaction.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hdm.business.application.transfer.service.handler.HdmBaseDataHandler;
import kd.hr.hdm.business.domain.service.hssc.IHSSCService;
import kd.hr.hdm.business.domain.transfer.repository.LocationRepository;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillDomainService;

/**
 * 调动单domainService实现类
 */
public class TransferBillDomainServiceImpl implements ITransferBillDomainService {

    private static final Log LOGGER = LogFactory.getLog(TransferBillDomainServiceImpl.class);
    /**
     * Both helpers are fetched once when the class loads and are shared by every call.
     */
    private static final LocationRepository LOCATION_REPOSITORY = LocationRepository.getInstance();
    private static final HdmBaseDataHandler HDMBASEDATA_HANDLER = HdmBaseDataHandler.getInstance();

    @Override
    public DynamicObject findTransferBillById(String selectProperties, Object pk) {
        return TransferBillRepository.getInstance().queryOne(selectProperties, pk);
    }

    /**
     * Follows employee, then location record, then location, then country. As in
     * getBaseLocationId, 0 is returned when any of these is missing.
     */
    @Override
    public long getCountryId(long employeeId) {
        LOGGER.info("HDM TransferBillDomainService getCountryId employeeId : {}", Long.toString(employeeId));
        // 获取员工所在任职信息行政信息
        DynamicObject baseLoaction = LOCATION_REPOSITORY.getLoacition(employeeId);
        if (null == baseLoaction)  return 0L;
        // 获取地点
        DynamicObject location = (DynamicObject)HDMBASEDATA_HANDLER.getProperty(baseLoaction, "location");
        if (null == location)  return 0L;
        //获取国家区域
        DynamicObject country = (DynamicObject)HDMBASEDATA_HANDLER.getProperty(location, "country");
        return null == country ? 0L : country.getLong("id");
    }
    @Override
    public long getBaseLocationId(long employeeId){
        LOGGER.info("HDM TransferBillDomainService getBaseLocationId employeeId :{}", Long.toString(employeeId));
        // 获取员工基础信息维度的行政信息
        DynamicObject baseLoaction = LOCATION_REPOSITORY.getLoacition(employeeId);
        if (null == baseLoaction)  return 0L;
        // Returns the id of the location record itself, not the id of the location it points to,
        // which getCountryId follows.
        return baseLoaction.getLong("id");
    }

    //获取档案版本信息
    @Override
    public Map<String,Object> getErmanfile(Long ermanfileId){
        // The service result is cast to a map; a result of any other type fails here with
        // ClassCastException.
        return (Map<String,Object>)HRMServiceHelper.invokeHRService("hspm","IHSPMService","getErmanfile", new Object[]{ermanfileId});
    }

    /**
     * 作废掉单据的工作流
     */
    @Override
    public void terminateWorkFlow(DynamicObject dy) {
        // The bill id as a string serves as the workflow business key.
        String billId = dy.get("id").toString();
        // 根据businessKey作废流程（撤销审批中单据）
        Long instanceId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(billId);
        // A null or 0 instance id means the bill has no workflow, so nothing is terminated.
        if (Objects.isNull(instanceId) || instanceId.equals(0L)) {
            return;
        }
        try {
            LOGGER.info("Transferbill terminate work flow , instanceid : [{}]", instanceId);
            // notSupported suspends any caller transaction, so the SSC termination and the abandon
            // are not rolled back with it; the SSC task is ended before the workflow is abandoned.
            try (TXHandle txHandle = TX.notSupported()){
                // 终止ssc流程
                IHSSCService.getInstance().terminateSSCTask(dy);
                // 作废工作流
                WorkflowServiceHelper.abandon(instanceId);
            }

        } catch (Exception exception) {
            // Failures are logged and passed on to the caller.
            LOGGER.error(exception);
            // Checked exceptions are wrapped in RuntimeException; runtime exceptions are rethrown
            // as they are.
            throw exception instanceof RuntimeException ? (RuntimeException) exception : new RuntimeException(exception);
        }
    }

}
