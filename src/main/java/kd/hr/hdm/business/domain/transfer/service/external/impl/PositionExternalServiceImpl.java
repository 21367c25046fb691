/*
 * Creates and enables hidden positions through the haos position service. It calls
 * HRMServiceHelper.invokeBizService directly, not InvokeHandler. Every public method goes through
 * one private helper that logs the request, makes the call and casts the answer. The three public
 * methods differ only in the remote method name.
 */
package kd.hr.hdm.business.domain.transfer.service.external.impl;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hdm.business.domain.transfer.service.external.PositionExternalService;

/**
 * 岗位相关外部服务接口实现类（暗岗）
 *
 */
public class PositionExternalServiceImpl implements PositionExternalService {

    /**
     * Logger for the request parameters of each call.
     */
    private static final Log LOGGER = LogFactory.getLog(PositionExternalServiceImpl.class);

    /**
     * Cloud, app and service name used by every call in this class.
     */
    private static final String CLOUD = "hrmp";
    private static final String APP = "haos";
    private static final String SERVICE = "IHAOSPositionService";

    @Override
    public Map<String, Object> invokerAddDarkPosition(List<Map<String, Object>> paramList) {
        return invoke("addDarkPosition", paramList);
    }

    @Override
    public Map<String, Object> invokerAddDarkPositionByJob(List<Map<String, Object>> paramList) {
        return invoke("addDarkPositionByJob", paramList);
    }

    @Override
    public Map<String, Object> invokerEnableDarkPosition(List<Map<String, Object>> paramList) {
        return invoke("enableDarkPosition", paramList);
    }

    /**
     * Shared by all three public methods, so logging and the argument shape stay the same across
     * them.
     */
    private Map<String, Object> invoke(String method, List<Map<String, Object>> paramList) {
        // The whole parameter list is logged at info level before each call, so the log holds the
        // request values as given.
        LOGGER.info("PositionExternalServiceImpl {} param: {}", method, paramList);
        // The list is wrapped in a one-element Object array, so the remote method receives it as a
        // single argument. The answer is cast to a map without checks.
        return (Map<String, Object>) HRMServiceHelper.invokeBizService(CLOUD, APP, SERVICE, method,
                new Object[]{paramList});
    }
}
