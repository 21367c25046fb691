/*
 * Looks up part-time domain services by interface name. A static map links each interface's simple
 * name to an implementation class name. getService(Class) reduces the class to its simple name and
 * delegates to getService(String), which obtains the instance from TypesContainer by class name.
 * Only the simple name is used, so two interfaces with the same simple name in different packages
 * would map to the same entry.
 */
package kd.hr.hdm.business.domain.parttime;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 兼职领域服务工厂
 */
public class ParttimeServiceFactory {

    /**
     * Filled once in the static block; the code here only reads it afterwards.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("IParttimePersonService", "kd.hr.hdm.business.domain.parttime.external.impl.ParttimePersonServiceImpl");
        serviceMap.put("IParttimePersonalChangeService", "kd.hr.hdm.business.domain.parttime.external.impl.ParttimePersonalChangeServiceImpl");
        serviceMap.put("IParttimeBillService", "kd.hr.hdm.business.domain.parttime.service.impl.PartimeBillServiceImpl");
        serviceMap.put("IJobExternalService", "kd.hr.hdm.business.domain.parttime.external.impl.JobExternalServiceImpl");
        serviceMap.put("IParttimeAdminOrgExternalService", "kd.hr.hdm.business.domain.parttime.external.impl.ParttimeAdminOrgExternalServiceImpl");
        serviceMap.put("IParttimeBatchService", "kd.hr.hdm.business.domain.parttime.service.impl.ParttimeBatchServiceImpl");
    }

    /**
     * 根据传入类型获取指定实例
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        String clazzName = clazz.getSimpleName();
        // Unchecked cast: if the mapped class does not implement T, the error shows up as a
        // ClassCastException where the caller uses the result.
        return (T) getService(clazzName);
    }

    /**
     * 根据Key获取指定实例对象
     */
    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unknown name, such as getService("IFoo"), fails with a RuntimeException whose
        // localized message includes that name.
        if (className == null) {
            throw new RuntimeException(
                String.format(Locale.ROOT,
                    ResManager.loadKDString("未找到“%s”对应的服务实现。", "ParttimeServiceFactory_0", "hr-hdm-business", new Object[0]), serviceName));
        }

        // The implementation is resolved by class name at run time, so it is not referenced at
        // compile time here.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
