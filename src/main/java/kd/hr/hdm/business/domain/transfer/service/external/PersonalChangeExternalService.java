/*
 * Declares the cross-checks of a transfer against other personnel changes. One takes a single
 * parameter map, and the other takes a batch whose results come back grouped by employment record
 * id.
 */
package kd.hr.hdm.business.domain.transfer.service.external;

import java.util.List;
import java.util.Map;

import kd.hr.hdm.business.domain.transfer.service.HdmDomainServiceFactory;

/**
 * 人事异动相关外部服务接口
 */
public interface PersonalChangeExternalService {

    static PersonalChangeExternalService getInstance() {
        return HdmDomainServiceFactory.getService(PersonalChangeExternalService.class);
    }

    /**
     * 单据与其他人事事务的交叉校验，data 为校验结果列表
     */
    Map<String, Object> invokerPerChgCrossValidate(Map<String, Object> param);

    /**
     * 批量交叉校验，data 按任职经历 id（Long）分组
     */
    Map<String, Object> invokerBatchPerChgCrossValidate(List<Map<String, Object>> params);
}
