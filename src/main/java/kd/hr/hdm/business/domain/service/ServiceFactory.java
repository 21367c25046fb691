/*
 * Resolves service interfaces to singleton implementations. A fixed table, filled once in the
 * static block, maps a simple interface name to a fully qualified implementation class name. The
 * instance is then taken from TypesContainer.getOrRegisterSingletonInstance, so repeated lookups
 * share one registered instance. Interfaces such as IHSSCService expose getInstance by passing
 * their own class here.
 */
package kd.hr.hdm.business.domain.service;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 
 * 获取服务接口实现类(单例)
 */
public class ServiceFactory {
    /**
     * Keys are simple names only, so interfaces with the same simple name in different packages
     * would resolve to the same entry.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    /*
     * 初始化实现类列表
     */
    static {
        serviceMap.put("IHSPMService", "kd.hr.hdm.business.domain.service.hspm.impl.IHSPMServiceImpl");
        serviceMap.put("IHRPIService", "kd.hr.hdm.business.domain.service.hrpi.impl.IHRPIServiceImpl");
        serviceMap.put("IHRCSService", "kd.hr.hdm.business.domain.service.hcrs.impl.IHRCSServiceImpl");
        serviceMap.put("IBRMRuleEngineService", "kd.hr.hdm.business.domain.service.brm.impl.HBRMRuleEngineServiceImpl");
        serviceMap.put("IHLCMService", "kd.hr.hdm.business.domain.service.hlcm.impl.IHLCMServiceImpl");
        serviceMap.put("IHBPMService", "kd.hr.hdm.business.domain.service.hbpm.impl.IHBPMServiceImpl");
        serviceMap.put("IHSSCService", "kd.hr.hdm.business.domain.service.hssc.impl.IHSSCServiceImpl");
    }

    /**
     * 获取接口的实现类(单例)
     */
    public static <T> T getService(Class<T> clazz) {
        // 获取简单类名
        return (T)getService(clazz.getSimpleName());
    }

    /**
     * 获取接口对应的实现类(单例)
     */
    public static Object getService(String serviceName) {
        // 获取服务实现类名
        String className = serviceMap.get(serviceName);
        // An unregistered name fails fast with a localized RuntimeException instead of returning
        // null.
        if (className == null) {
            throw new RuntimeException(String.format(Locale.ROOT,
                ResManager.loadKDString("未找到“%s”对应的服务实现。", "ServiceFactory_0", "hr-hdm-business",
                    new Object[0]),
                serviceName));
        }
        // 获取实现类实例
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
