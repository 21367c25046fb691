/*
 * Ends the shared-service tasks tied to an HR bill when the HR shared-service switch is on, and
 * otherwise only logs a warning and returns. It sends the bill's entity name, a single-entry
 * bill-id map and the current user as operator to the remote "terminateOrDeleteTask" operation of
 * the "ssc"/"hstc" ITaskService. For the base transfer bill it makes that call once for each of
 * four transfer entity names, because the same id may have tasks under any of them. Each remote
 * result is only logged.
 */
package kd.hr.hdm.business.domain.service.hssc.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hdm.business.domain.service.hssc.IHSSCService;

public class IHSSCServiceImpl implements IHSSCService {
    private static final Log LOGGER = LogFactory.getLog(IHSSCServiceImpl.class);

    @Override
    public void terminateSSCTask(DynamicObject hdmBill){
        boolean openhrssc = HRBaseDataConfigUtil.getOpenhrssc();
        if(!openhrssc){
            LOGGER.warn("hdm-terminateSSCTask, openhrssc is false.");
            return;
        }

        String entityNumber = hdmBill.getDataEntityType().getName();
        Long id = (Long) hdmBill.getPkValue();
        // Each bill id maps to its own parameter map. It is sent empty here, and only the shared
        // paramMap carries the operator.
        Map<Long, Map<String, Object>> billIdMap = new HashMap<>(1);
        billIdMap.put(id, new HashMap<>(1));

        Long userId = UserServiceHelper.getCurrentUserId();
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("operatorId", userId);
        LOGGER.info("hdm-terminateSSCTask begin, entityNumber:{}, billIdMap:{}, paramMap:{}", entityNumber, billIdMap, paramMap);
        // The base transfer bill sends no call under its own name. Instead it sends four calls
        // with the same billIdMap and paramMap, one per transfer entity name, and logs each result
        // separately.
        if("hdm_transferbasebill".equals(entityNumber)){
            List<String> transferEntityNumbers = Stream.of("hdm_transferapply", "hdm_transferinbill", "hdm_transferoutbill", "hdm_mytransferbill").collect(Collectors.toList());
            for(String transferEntityNumber : transferEntityNumbers){
                Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "hstc", "ITaskService",
                        "terminateOrDeleteTask", new Object[] { transferEntityNumber, billIdMap, paramMap });
                LOGGER.info("hdm-terminateSSCTask-basebill, resultMap:{}", resultMap);
            }
        } else {
            Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "hstc", "ITaskService",
                    "terminateOrDeleteTask", new Object[] { entityNumber, billIdMap, paramMap });
            LOGGER.info("hdm-terminateSSCTask end, resultMap:{}", resultMap);
        }
    }
}
