/*
 * Resolves service implementations by name: a static table maps simple interface names to
 * implementation class names, and each lookup turns the class name into an instance through the
 * platform's TypesContainer singleton registry. Callers pass either the interface class, whose
 * simple name becomes the key, or the key string directly.
 */
package kd.hr.hdm.business.application.transfer.service;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * @desc 调配单据应用层获取本体层服务的工厂类
 */
public class HdmAppServiceFactory {

    /**
     * 本体层服务名称与实现类的映射的静态map
     */
    private static Map<String,String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("ITransferBillDomainService","kd.hr.hdm.business.domain.transfer.service.impl.TransferBillDomainServiceImpl");
        serviceMap.put("IRegBillServiceForQuit","kd.hr.hdm.business.application.reg.service.impl.RegBillServiceForQuitImpl");
        serviceMap.put("IBatchRegService","kd.hr.hdm.business.application.reg.service.impl.BatchRegServiceImpl");
        serviceMap.put("ITransferBillApplicationService", "kd.hr.hdm.business.application.transfer.service.impl.TransferBillApplicationService");
    }

    /**
     * Only the simple name is used as the key, and the cast is unchecked, so a mapping to a class
     * that does not implement T fails with ClassCastException at the caller's assignment.
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // Unknown names fail at once with a localized RuntimeException that names the key, instead
        // of returning null.
        if (className == null) {
            throw new RuntimeException(String.format(Locale.ROOT,
                    ResManager.loadKDString("未找到“%s”对应的服务实现。", "HdmAppServiceFactory_0", "hr-hdm-business", new Object[0]), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
