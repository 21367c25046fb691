/*
 * Forwards cross-checks between a transfer and other personnel changes to the hpfs personnel
 * change service through InvokeHandler. The single check calls crossValidate, and the batch check
 * calls crossValidateBatch. Each answer is cast to a map without checks.
 */
package kd.hr.hdm.business.domain.transfer.service.external.impl;

import java.util.List;
import java.util.Map;

import kd.hr.hdm.business.domain.transfer.service.external.PersonalChangeExternalService;
import kd.hr.hdm.business.domain.transfer.service.invoke.InvokeHandler;
import kd.hr.hdm.business.domain.transfer.service.invoke.InvokeParam;

/**
 * 人事异动相关外部服务接口实现类
 */
public class PersonalChangeExternalServiceImpl implements PersonalChangeExternalService {

    @Override
    public Map<String, Object> invokerPerChgCrossValidate(Map<String, Object> param) {
        // The whole parameter map is sent as one argument, and the answer is returned as given.
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hrmp", "hpfs", "IHPFSPersonChgService", "crossValidate"), param);
    }

    @Override
    public Map<String, Object> invokerBatchPerChgCrossValidate(List<Map<String, Object>> params) {
        // The batch list is sent as one argument. A null answer reaches the caller as null.
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hrmp", "hpfs", "IHPFSPersonChgService", "crossValidateBatch"), params);
    }
}
