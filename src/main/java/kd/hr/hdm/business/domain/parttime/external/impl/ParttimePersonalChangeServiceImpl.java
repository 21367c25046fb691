/*
 * Implements both cross validations as remote business service calls, addressed by "hr" and
 * "hpfs", to IHPFSPersonChgService: crossValidate for one person and crossValidateBatch for a
 * list. Each logs its parameters before the call.
 */
package kd.hr.hdm.business.domain.parttime.external.impl;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hdm.business.domain.parttime.external.IParttimePersonalChangeService;

/**
 * 兼职-人事变动外部服务实现（交叉校验）
 *
 */
public class ParttimePersonalChangeServiceImpl implements IParttimePersonalChangeService {

    private static final Log LOGGER = LogFactory.getLog(ParttimePersonalChangeServiceImpl.class);

    @Override
    public Map<String, Object> invokerSingleCrossValidate(Map<String, Object> param) {
        LOGGER.info("invokerSingleCrossValidate param: {}", param);
        // The parameter map is wrapped as the only argument. The untyped answer is cast to a map,
        // so a null answer comes back as null and an answer of another type fails here with
        // ClassCastException.
        return (Map<String, Object>) HRMServiceHelper.invokeBizService("hr", "hpfs",
                "IHPFSPersonChgService", "crossValidate", new Object[]{param});
    }

    @Override
    public Map<String, Object> invokerBatchCrossValidate(List<Map<String, Object>> params) {
        LOGGER.info("invokerBatchCrossValidate param: {}", params);
        // The whole list goes as one argument, so the batch is validated in a single remote call
        // rather than one call per person.
        return (Map<String, Object>) HRMServiceHelper.invokeBizService("hr", "hpfs",
                "IHPFSPersonChgService", "crossValidateBatch", new Object[]{params});
    }
}
