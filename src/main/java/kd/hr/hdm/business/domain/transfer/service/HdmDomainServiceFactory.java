/*
 * Resolves domain and external service implementations from a name, with no dependency on the
 * implementation classes. A static map built once at class load ties each key, mostly an
 * interface's simple name, to a fully qualified implementation class name. The interfaces'
 * getInstance methods call getService with their own Class, and the class name found in the map is
 * handed to the platform's TypesContainer singleton lookup. Keys added to the map are the only
 * names that resolve; any other name fails at call time.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class HdmDomainServiceFactory {

    /**
     * Key is a lookup name, value is a fully qualified class name. The map is filled only in the
     * static block below and is only read afterwards in the code shown.
     */
    private static Map<String, String> serviceMap = new HashMap<String, String>();

    static {
        // Adding a service means adding a key here that matches the simple name of the interface
        // whose getInstance calls the Class overload; a key that differs is only reachable through
        // the String overload.
        serviceMap.put("ITransferBillDomainService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferBillDomainServiceImpl");
        serviceMap.put("ITransferValidatorService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferValidatorServiceImpl");
        serviceMap.put("ITransferBillService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferBillServiceImpl");
        serviceMap.put("ITransferBillListService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferBillListServiceImpl");
        serviceMap.put("IEffectTransferService", "kd.hr.hdm.business.domain.transfer.service.impl.EffectTransferServiceImpl");
        serviceMap.put("ITransferBillValidateService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferBillValidateServiceImpl");
        serviceMap.put("ITransferPersonChangeService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferPersonChangeServiceImpl");

        serviceMap.put("AdminOrgExternalService", "kd.hr.hdm.business.domain.transfer.service.external.impl.AdminOrgExternalServiceImpl");
        serviceMap.put("PersonExternalService", "kd.hr.hdm.business.domain.transfer.service.external.impl.PersonExternalServiceImpl");
        serviceMap.put("PositionExternalService", "kd.hr.hdm.business.domain.transfer.service.external.impl.PositionExternalServiceImpl");
        serviceMap.put("PersonalChangeExternalService", "kd.hr.hdm.business.domain.transfer.service.external.impl.PersonalChangeExternalServiceImpl");
        serviceMap.put("HrcsExternalService", "kd.hr.hdm.business.domain.transfer.service.external.impl.HrcsExternalServiceImpl");
        // This value is shared with the TransferEntryImportValidateService key further down, so
        // both names resolve to the same class.
        serviceMap.put("EntryImportValidateService", "kd.hr.hdm.business.domain.transfer.batchimport.EntryImportValidateServiceImpl");

        serviceMap.put("ITransferBatchService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferBatchServiceImpl");
        serviceMap.put("ITransferExceptionComService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferExceptionComServiceImpl");
        serviceMap.put("IMonitoredExternalInterfaceService", "kd.hr.hdm.business.domain.transfer.service.external.impl.MonitoredExternalInterfaceServiceImpl");
        serviceMap.put("TransferStaffService", "kd.hr.hdm.business.domain.transfer.service.external.impl.TransferStaffServiceImpl");
        serviceMap.put("ITransferSubmitValidatorService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferSubmitValidatorServiceImpl");
        serviceMap.put("ITransferConfirmValidatorService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferConfirmValidatorServiceImpl");
        serviceMap.put("ITransferInfoChangeValidatorService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferInfoChangeValidatorServiceImpl");
        serviceMap.put("ITransferUnSubmitValidatorService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferUnSubmitValidatorServiceImpl");
        serviceMap.put("ITransferDeleteValidatorService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferDeleteValidatorServiceImpl");
        // The implementation class name does not have to echo the key; lookups go only by the key.
        serviceMap.put("ITransferTerminalValidatorService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferTerminalServiceImpl");
        serviceMap.put("ITransferOperationService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferOperationServiceImpl");
        serviceMap.put("ITransferSaveValidatorService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferSaveValidatorServiceImpl");
        serviceMap.put("ITransferInfoChangeDialogValidatorService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferInfoChangeDialogValidatorServiceImpl");
        serviceMap.put("ITransferConfirmDialogValidatorService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferConfirmDialogValidatorServiceImpl");
        serviceMap.put("ITransferScheduleEffectValidatorService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferScheduleEffectValidatorServiceImpl");
        serviceMap.put("ITransferEffectForSecondDevelopService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferEffectForSecondDevelopServiceImpl");

        serviceMap.put("ITransferPersonCallBackService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferPersonCallBackServiceImpl");
        serviceMap.put("ITransferPropertyChangeValidatorService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferPropertyChangeValidatorServiceImpl");
        serviceMap.put("ITransferPostPatternService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferPostPatternServiceImpl");
        serviceMap.put("JobExternalService", "kd.hr.hdm.business.domain.transfer.service.external.impl.JobExternalServiceImpl");

        serviceMap.put("IBatchTransferValidatorService", "kd.hr.hdm.business.domain.transfer.service.impl.BatchTransferValidatorServiceImpl");
        serviceMap.put("DevParamConfigExternalService", "kd.hr.hdm.business.domain.transfer.service.external.impl.DevParamConfigExternalServiceImpl");

        serviceMap.put("ITransferBatchEntryService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferBatchEntryServiceImpl");
        serviceMap.put("IBatchTransferBillService", "kd.hr.hdm.business.domain.transfer.service.impl.BatchTransferBillServiceImpl");

        serviceMap.put("TransferEntryImportValidateService", "kd.hr.hdm.business.domain.transfer.batchimport.EntryImportValidateServiceImpl");
        // Entries are not limited to the transfer package; part-time and regularisation
        // implementations are resolved through the same map.
        serviceMap.put("PartTimeEntryImportValidateService", "kd.hr.hdm.business.domain.parttime.batchimport.PartTimeEntryImportValidateServiceImpl");

        serviceMap.put("IRegEntryImportValidateService", "kd.hr.hdm.business.reg.domain.service.batchimport.impl.RegEntryImportValidateServiceImpl");

        serviceMap.put("IMyTransferNewValidatorService", "kd.hr.hdm.business.domain.transfer.service.impl.MyTransferNewValidatorServiceImpl");
        serviceMap.put("ITransferCallBackService", "kd.hr.hdm.business.domain.transfer.service.impl.TransferCallBackServiceImpl");

    }

    /**
     * Only the simple name is used. For example, IEffectTransferService.class becomes
     * "IEffectTransferService" and maps to EffectTransferServiceImpl. Interfaces with the same
     * simple name in different packages would share one entry. The cast to T is unchecked, so a
     * mapped class that does not implement T fails only where the caller uses the result.
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        // A null here covers unregistered names and a null key alike, because HashMap returns null
        // for both.
        String className = serviceMap.get(serviceName);
        if (className == null) {
            // The message template is loaded through ResManager under the key
            // HdmDomainServiceFactory_0 and formatted with Locale.ROOT, so the requested service
            // name is inserted without locale-specific formatting.
            throw new RuntimeException(String.format(Locale.ROOT, ResManager.loadKDString("未找到“%s”对应的服务实现。", "HdmDomainServiceFactory_0", "hr-hdm-business", new Object[0]), serviceName));
        }
        // The object comes from TypesContainer under the class name and is not built with new in
        // this class.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
