package kd.hr.hdm.business.reg.domain.service.common;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.reg.domain.service.ServiceFactory;

/**
 * hr-hdm-business
 * 规则引擎服务
 */
public interface IRuleEngineService {

    /**
     * 获取实例
     * @return 规则引擎服务 IRuleEngineService
     */
    static IRuleEngineService getInstance() {
        // The implementation is found by the key "IRuleEngineService" in ServiceFactory.
        return ServiceFactory.getService(IRuleEngineService.class);
    }

    /**
     * 批量调用试用期异常规则
     * @param ermanFiles 人事档案
     * @return 人事档案ID到命中规则的结果（check_level、probation_threshold、probation_threshold_unit、
     *         delay_regular_number_threshold、hrcs_prompt）；没有命中规则的档案没有结果
     */
    Map<Long, List<Map<String, Object>>> batchCallProbationExceptionRuleEngineList(List<DynamicObject> ermanFiles);
}
