/*
 * Contract for ending shared-service tasks. getInstance resolves the implementation through
 * ServiceFactory under the simple name "IHSSCService".
 */
package kd.hr.hdm.business.domain.service.hssc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.service.ServiceFactory;

/**
 * 共享服务中心接口服务
 */
public interface IHSSCService {
    static IHSSCService getInstance() {
        return ServiceFactory.getService(IHSSCService.class);
    }

    /**
     * 终止共享服务任务
     */
    void terminateSSCTask(DynamicObject entrypayoff);
}
