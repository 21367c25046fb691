/*
 * Declares the data-rule permission query. For a user, an application, an entity number and a
 * permission item, it reports whether the rule is met for each record that the filters select,
 * keyed by primary key.
 */
package kd.hr.hdm.business.domain.transfer.service.external;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.domain.transfer.service.HdmDomainServiceFactory;

/**
 * 权限（数据规则）相关外部服务接口
 */
public interface HrcsExternalService {

    static HrcsExternalService getInstance() {
        return HdmDomainServiceFactory.getService(HrcsExternalService.class);
    }

    /**
     * 当前用户对过滤出的每条数据是否满足（应用、页面、权限项）的数据规则，key 为数据主键
     */
    Map<Object, Boolean> invokeMatchDataRule(long userId, String appId, String entityNumber, String permItemId,
            QFilter[] filters, Map<String, Object> customParam);
}
