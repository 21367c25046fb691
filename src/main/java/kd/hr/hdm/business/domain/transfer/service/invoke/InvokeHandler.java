package kd.hr.hdm.business.domain.transfer.service.invoke;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 微服务调用处理器：按调用参数调用其他应用的服务
 */
public class InvokeHandler {

    private static final Log LOGGER = LogFactory.getLog(InvokeHandler.class);

    private static final InvokeHandler INSTANCE = new InvokeHandler();

    private InvokeHandler() {
    }

    public static InvokeHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Calls the service named by the param with the given arguments and returns its answer as is.
     */
    public Object invokeService(InvokeParam invokeParam, Object... args) {
        LOGGER.info("invokeService {}", invokeParam);
        return HRMServiceHelper.invokeBizService(invokeParam.getCloudId(), invokeParam.getAppId(),
                invokeParam.getServiceName(), invokeParam.getMethodName(), args);
    }
}
