/*
 * Resolves service interfaces to implementation instances through a fixed name-to-class table.
 * Each key is an interface's simple name and each value a fully qualified implementation class
 * name. getService(Class) reduces the class to its simple name and delegates to
 * getService(String), which looks the name up and asks TypesContainer for an instance of that
 * class. The table is filled once in the static initializer and is only read afterwards.
 */
package kd.hr.hdm.business.reg.domain.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * hr-hdm-business
 * 应用服务实现工厂
 */
public class ServiceFactory {

    /**
     * Keys are simple names only, so two interfaces with the same simple name in different
     * packages would resolve to the same implementation. Adding a service takes one put in the
     * block below.
     */
    private static Map<String, String> serviceMap = new HashMap();

    static {

        serviceMap.put("IPersonAboutService", "kd.hr.hdm.business.reg.domain.service.impl.bill.PersonAboutServiceImpl");
        serviceMap.put("IRegBillService", "kd.hr.hdm.business.reg.domain.service.impl.bill.RegBillServiceImpl");
        serviceMap.put("IDataBaseAboutService", "kd.hr.hdm.business.reg.domain.service.impl.common.DataBaseAboutServiceImpl");
        serviceMap.put("IRegEffectService", "kd.hr.hdm.business.reg.domain.service.impl.bill.RegEffectServiceImpl");
        serviceMap.put("IRegPersonChangeService", "kd.hr.hdm.business.reg.domain.service.impl.bill.RegPersonChangeServiceImpl");
        serviceMap.put("IRegDateService", "kd.hr.hdm.business.reg.domain.service.impl.common.RegDateServiceImpl");
        serviceMap.put("IRegBillCodeService", "kd.hr.hdm.business.reg.domain.exteral.impl.RegBillCodeServiceImpl");
        serviceMap.put("IRegInitService", "kd.hr.hdm.business.reg.domain.service.impl.bill.RegInitServiceImpl");
        serviceMap.put("IRegConfigService", "kd.hr.hdm.business.reg.domain.exteral.impl.RegConfigServiceImpl");
        serviceMap.put("IRegUpgradeRecordService", "kd.hr.hdm.business.reg.domain.service.impl.bill.RegUpgradeRecordServiceImpl");
        serviceMap.put("IRegEarlyWarnService", "kd.hr.hdm.business.reg.domain.service.impl.earlywarn.RegEarlyWarnServiceImpl");
        serviceMap.put("IRuleEngineService", "kd.hr.hdm.business.reg.domain.service.impl.common.RuleEngineServiceImpl");
        serviceMap.put("IRegProbationService", "kd.hr.hdm.business.reg.domain.service.impl.bill.RegProbationServiceImpl");
        serviceMap.put("IRegWorkFlowService", "kd.hr.hdm.business.reg.domain.service.impl.workflow.RegWorkFlowServiceImpl");
        serviceMap.put("IBatchRegApplyValidateService", "kd.hr.hdm.business.reg.domain.service.impl.validate.BatchRegApplyValidateServiceImpl");
        serviceMap.put("IBatchRegBillService", "kd.hr.hdm.business.reg.domain.service.impl.bill.BatchRegBillServiceImpl");

    }

    public ServiceFactory() {
    }

    public static <T> T getService(Class<T> clazz) {
        // The cast to T is unchecked. If the mapped class does not implement clazz, no error
        // occurs here, and the ClassCastException appears where the caller assigns the result.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unknown name, such as a renamed interface's, throws a RuntimeException whose
        // localized message includes the requested name.
        if (className == null) {
            throw new RuntimeException(
                    String.format(ResManager.loadKDString("未找到“%s”对应的服务实现。", "ServiceFactory_0", "hr-hdm-business"), serviceName));
        } else {
            return TypesContainer.getOrRegisterSingletonInstance(className);
        }
    }
}
