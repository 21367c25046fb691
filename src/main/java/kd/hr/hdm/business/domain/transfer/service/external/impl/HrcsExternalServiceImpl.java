/*
 * Answers data-rule permission queries by forwarding all six arguments, in declaration order, to
 * the hrcs matchDataRule remote method through InvokeHandler.
 */
package kd.hr.hdm.business.domain.transfer.service.external.impl;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.domain.transfer.service.external.HrcsExternalService;
import kd.hr.hdm.business.domain.transfer.service.invoke.InvokeHandler;
import kd.hr.hdm.business.domain.transfer.service.invoke.InvokeParam;

/**
 * 权限相关外部服务接口实现类
 */
public class HrcsExternalServiceImpl implements HrcsExternalService {

    @Override
    public Map<Object, Boolean> invokeMatchDataRule(long userId, String appId, String entityNumber, String permItemId,
            QFilter[] filters, Map<String, Object> customParam) {
        // The map cast is unchecked. A null answer comes back as null, and keys that are not of
        // the type callers look up with make get return null rather than fail.
        return (Map<Object, Boolean>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hrmp", "hrcs", "IHRCSBizDataPermissionService", "matchDataRule"),
                userId, appId, entityNumber, permItemId, filters, customParam);
    }
}
