/*
 * Contract for reading employee file card fields from hspm by file ids, by numbers or by system
 * user ids, and primary files by employee number; obtained through ServiceFactory.
 */
package kd.hr.hdm.business.domain.service.hspm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.service.ServiceFactory;

/**
 * 人员档案（hspm）接口服务
 */
public interface IHSPMService {

    static IHSPMService getInstance() {
        return ServiceFactory.getService(IHSPMService.class);
    }

    /**
     * 按档案id获取档案卡片字段，按groupFieldName（为空时按id）分组
     */
    Map<Object, Map<String, Object>> getCardFieldByErManFileIds(List<Long> erManFileIds, String groupFieldName);

    /**
     * The single-file form of the lookup above, returning one field map instead of a map keyed by
     * group.
     */
    Map<String, Object> getCardFieldByErManFileId(Long erManFileId);

    DynamicObject[] listPrimaryErManFilesByEmpNumber(List<String> empNumberList);

    Map<Object, Map<String, Object>> getCardFieldByNumbers(List<String> numbers);

    Map<Object, Map<String, Object>> getCardFieldByBosUserIds(List<Long> userIds);
}
