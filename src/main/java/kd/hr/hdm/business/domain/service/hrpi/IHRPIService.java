/*
 * Contract for reading hrpi entity rows by field list and filter, with the entity named per call;
 * obtained through ServiceFactory.
 */
package kd.hr.hdm.business.domain.service.hrpi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.domain.service.ServiceFactory;

/**
 * 人员信息（hrpi）接口服务
 */
public interface IHRPIService {

    static IHRPIService getInstance() {
        return ServiceFactory.getService(IHRPIService.class);
    }

    /**
     * 按条件查询人员信息实体的数据
     */
    DynamicObject[] listFieldsFilterInfo(String selectFields, QFilter filter, String entityName);
}
