/*
 * Fetches an application's development parameters through InvokeHandler from the hpfs
 * development-parameter service, passing selectFields and appNumber on unchanged. It turns a null
 * answer into an empty array.
 */
package kd.hr.hdm.business.domain.transfer.service.external.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.transfer.service.external.DevParamConfigExternalService;
import kd.hr.hdm.business.domain.transfer.service.invoke.InvokeHandler;
import kd.hr.hdm.business.domain.transfer.service.invoke.InvokeParam;

/**
 * 开发参数配置外部服务接口实现类
 */
public class DevParamConfigExternalServiceImpl implements DevParamConfigExternalService {

    @Override
    public DynamicObject[] listDevParamConfigByAppNumber(String selectFields, String appNumber) {
        // The cast throws ClassCastException if the remote side answers with a type other than
        // DynamicObject[]. A null answer passes the cast and is handled on the next line.
        DynamicObject[] configs = (DynamicObject[]) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hrmp", "hpfs", "IHPFSDevParamConfigService", "listDevParamConfigByAppNumber"),
                selectFields, appNumber);
        // Callers stream over the answer, so no answer is an empty array.
        return configs == null ? new DynamicObject[0] : configs;
    }
}
