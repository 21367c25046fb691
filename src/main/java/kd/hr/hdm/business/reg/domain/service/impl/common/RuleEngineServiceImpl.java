/*
 * Turns a list of employee files into rule-engine inputs and sends them in one remote call to the
 * hrcs rule-engine service under the probation-exception scene. Nothing is cached, so each call
 * makes a new remote request.
 */
package kd.hr.hdm.business.reg.domain.service.impl.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hdm.business.reg.domain.service.common.IRuleEngineService;

/**
 * hr-hdm-business
 * 规则引擎服务：调用规则引擎判断员工试用期是否命中试用期异常规则
 */
public class RuleEngineServiceImpl implements IRuleEngineService {

    private static final Log LOGGER = LogFactory.getLog(RuleEngineServiceImpl.class);

    /**
     * 试用期异常规则场景
     */
    private static final String PROBATION_EXCEPTION_SCENE = "hdm_probationexception";

    /**
     * One call for all files: each input carries the file id under "ermanfile" and the file's
     * values. The answer is keyed by file id; files without a hit are absent.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> batchCallProbationExceptionRuleEngineList(List<DynamicObject> ermanFiles) {
        Map<Long, List<Map<String, Object>>> resultMap = new HashMap<>(16);
        // A null or empty list returns an empty map at once, and the remote service is not called.
        if (ermanFiles == null || ermanFiles.isEmpty()) {
            return resultMap;
        }
        List<Map<String, Object>> inputs = new ArrayList<>(ermanFiles.size());
        for (DynamicObject ermanFile : ermanFiles) {
            // Copying the values into a new map keeps the put below from writing into the file's
            // own value map.
            Map<String, Object> input = new HashMap<>(ermanFile.getValues());
            input.put("ermanfile", ermanFile.getLong("id"));
            inputs.add(input);
        }
        Map<Long, List<Map<String, Object>>> ruleResult = (Map<Long, List<Map<String, Object>>>) HRMServiceHelper
                .invokeHRMPService("hrcs", "IHRCSRuleEngineService", "batchCallRuleEngine",
                        new Object[]{PROBATION_EXCEPTION_SCENE, inputs});
        LOGGER.info("batchCallProbationExceptionRuleEngineList result:{}", ruleResult);
        // A null answer leaves the map empty instead of returning null, so callers can look up ids
        // without a null check.
        if (ruleResult != null) {
            resultMap.putAll(ruleResult);
        }
        return resultMap;
    }
}
