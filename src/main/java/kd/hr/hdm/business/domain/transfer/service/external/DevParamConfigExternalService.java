/*
 * Declares one lookup of an application's development parameter records. The caller chooses the
 * fields with selectFields, and the shown implementation returns an empty array, never null.
 */
package kd.hr.hdm.business.domain.transfer.service.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.transfer.service.HdmDomainServiceFactory;

/**
 * 开发参数配置外部服务接口
 */
public interface DevParamConfigExternalService {

    static DevParamConfigExternalService getInstance() {
        return HdmDomainServiceFactory.getService(DevParamConfigExternalService.class);
    }

    /**
     * 查询应用下的全部开发参数（businesskey, app, businessvalue, description），无数据时为空数组
     */
    DynamicObject[] listDevParamConfigByAppNumber(String selectFields, String appNumber);
}
