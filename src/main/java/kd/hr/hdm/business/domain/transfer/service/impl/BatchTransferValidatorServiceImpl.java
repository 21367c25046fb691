/*
 * Validates the entries of a batch transfer bill and turns the results into a summary for display
 * and export. Each entry DynamicObject is wrapped in a DataDiv with its own ValidateContext, and
 * checks from the submit, save and general transfer validator services run over the whole list,
 * recording outcomes in each context. buildOperateInfoByValResult then reads each context's flag,
 * where "2" counts as failure, writes the outcome back onto the entry objects, and builds counts,
 * export header and rows, and a combined error reason. The two submit paths catch exceptions and
 * record them on every entry, while saveValidate lets them propagate.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hdm.business.common.PermissionValidateUtil;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.entity.ValidateContext;
import kd.hr.hdm.business.domain.transfer.service.IBatchTransferValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferSaveValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferSubmitValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferValidatorService;
import kd.hr.hdm.common.transfer.enums.TransferOperateTypeEnum;
import kd.hr.hdm.common.transfer.enums.TransferPermItermIdEnum;
import kd.hr.hdm.common.transfer.enums.TransferPostpatternEnum;

/**
 * <p>批量调岗校验功能service实现
 */
public class BatchTransferValidatorServiceImpl implements IBatchTransferValidatorService {

    private static final Log LOGGER = LogFactory.getLog(BatchTransferValidatorServiceImpl.class);

    @Override
    public List<DataDiv> submitEffectValidate(List<DynamicObject> entryTransferBill, String menuFlag) {
        // Delegates to the three-argument overload, taking the app id from
        // PermissionValidateUtil.getPermissionAppId(null).
        return submitEffectValidate(PermissionValidateUtil.getPermissionAppId(null), entryTransferBill, menuFlag);
    }

    @Override
    public List<DataDiv> submitEffectValidate(String appId, List<DynamicObject> entryTransferBill, String menuFlag) {
        // Entries are wrapped in input order, so the returned list lines up index by index with
        // entryTransferBill.
        List<DataDiv> dataDivs = entryTransferBill.stream().map(temp -> new DataDiv(temp, new ValidateContext())).collect(Collectors.toList());
        try {
            // Employee ids are collected in entry order for the external profile and change record
            // check.
            List<Object> bemployeeIds = dataDivs.stream().map(temp -> temp.getDynamicObject().get("bemployee.id")).collect(Collectors.toList());
            // The cast sits inside the try, so if getInstance returned another implementation the
            // ClassCastException would be caught below and recorded on every entry.
            TransferSubmitValidatorServiceImpl transferValidatorService = (TransferSubmitValidatorServiceImpl) ITransferSubmitValidatorService.getInstance();
            // Each check is run in its own test call and its return value is ignored, so every
            // later check still runs on the full list; submitValidate chains the same checks with
            // and() instead.
            transferValidatorService.checkSubmitDataRule(TransferPermItermIdEnum.SUBMITEFFECT.itermId, appId, "hdm_transferbatch",
                    TransferPermItermIdEnum.getSubmitMsg("batch", TransferOperateTypeEnum.SUBMITEFFECT.getName())).test(dataDivs);
            transferValidatorService.checkRepeat().test(dataDivs);
            transferValidatorService.checkRepeatInDb(entryTransferBill).test(dataDivs);
            ITransferValidatorService.getInstance().validateExteranlProfileAndChgRecord(bemployeeIds).test(dataDivs);
            transferValidatorService.batchCheckRepeatInPerChg().test(dataDivs);
            transferValidatorService.getStaffInfo().test(dataDivs);
            // Same effect-date check and resource keys as submitValidate, but with mode "4" in
            // place of "1".
            transferValidatorService.validateSubmitPostpatternEffctDate("4",
                            menuFlag,
                            "hdm_transfer_org_createdate_submitvalidate",
                            "hdm_transfer_company_createdate_submitvalidate")
                    .test(dataDivs);
            // The base data check receives the localized operation label used in its messages.
            ITransferValidatorService.getInstance().validateBaseDataEnable(ResManager.loadKDString("提交并生效", "", "")).test(dataDivs);
        } catch (Exception exception) {
            // Logs the full exception with stack trace, unlike submitValidate, which logs only the
            // message.
            LOGGER.error("TransferValidatorServiceImpl batchValidate error exception", exception);
            // A failure in any check marks every entry, including ones that already passed, with
            // an "exception" result holding the exception message; results recorded before the
            // throw stay in place.
            dataDivs.forEach(temp -> temp.getValidatorContext().setResult("exception", exception.getMessage()));
        }
        return dataDivs;
    }

    /**
     * 通过校验结果，返回统计信息
     */
    @Override
    public Map<String, Object> buildOperateInfoByValResult(final List<DataDiv> dataDivs, final TransferOperateTypeEnum operateTypeEnum) {
        // Example: three entries with one flagged "2" give sumperson 3, failperson 1 and
        // successperson 2; each entry is counted exactly once, so the two counts always add up to
        // the total.
        final Map<String, Object> result = new HashMap<>(16);
        Integer sumPerson = dataDivs.size(), failPersoner = 0, successPerson = 0;
        List<Map<String, Object>> detailExcelDataList = Lists.newArrayListWithExpectedSize(dataDivs.size());
        // Built once and shared by the header and every row so export columns stay aligned.
        Map<String, String> exportFieldMap = getExportFieldMap();
        for (DataDiv dataDiv : dataDivs) {
            ValidateContext validatorContext = dataDiv.getValidatorContext();
            DynamicObject transferbill = dataDiv.getDynamicObject();
            // Only flag "2" counts as failure; any other flag, null included, is treated as
            // success.
            if ("2".equals(validatorContext.getFlag())) {
                // Writes the outcome onto the caller's entry object itself, so the bill carries
                // "B" or "A" after this call.
                transferbill.set("entryvalidateresult", "B");
                transferbill.set("entryerrormsg", validatorContext.getAllValidateInfo());
                failPersoner++;
            } else {
                transferbill.set("entryvalidateresult", "A");
                // Clears any error message left on the entry by an earlier validation run.
                transferbill.set("entryerrormsg", null);
                successPerson++;
            }
            detailExcelDataList.add(getDetailExcelData(dataDiv, exportFieldMap));
        }
        result.put("sumperson", sumPerson);
        result.put("failperson", failPersoner);
        result.put("successperson", successPerson);
        result.put("headDataList", getDetailExcelHead(exportFieldMap));
        result.put("exportDataList", detailExcelDataList);
        result.put("operatetype", operateTypeEnum.getType());
        // Summary reasons are built from the same contexts, independent of the per-entry messages
        // above.
        result.put("errorreason", buildErrorReasonMsg(dataDivs));
        return result;
    }

    @Override
    public List<DataDiv> saveValidate(DynamicObject batchTransferBill,
                                      List<DynamicObject> entryTransferBill,
                                      String menuFlag) {
        // Only the save path tags each DataDiv with the batch-bill data type flag.
        final List<DataDiv> dataDivs = entryTransferBill.stream().map(
                        temp -> new DataDiv(temp, new ValidateContext(), DataDiv.DataType.batchBill.getFlag()))
                .collect(Collectors.toList());
        // 校验规则：重复/跨事务/交叉业务/数据引用/当前异动
        final List<Object> bemployeeIds = dataDivs
                .stream()
                .map(temp -> temp.getDynamicObject().get("bemployee.id"))
                .collect(Collectors.toList());
        final ITransferSubmitValidatorService submitValidatorService = ITransferSubmitValidatorService.getInstance();
        final ITransferSaveValidatorService saveValidatorService = ITransferSaveValidatorService.getInstance();
        // No try/catch here, so an exception from any check reaches the caller instead of being
        // stored in the contexts. Staffing uses the save service's validateStaffInfo, and the
        // effect-date check runs in mode "0" with the save-validate resource keys.
        submitValidatorService.checkRepeat()
                .and(submitValidatorService.checkRepeatInDb(entryTransferBill))
                .and(ITransferValidatorService.getInstance().validateExteranlProfileAndChgRecord(bemployeeIds))
                .and(submitValidatorService.batchCheckRepeatInPerChg())
                .and(saveValidatorService.validateStaffInfo())
                .and(submitValidatorService.validateSubmitPostpatternEffctDate("0",
                        menuFlag,
                        "hdm_transfer_org_createdate_savevalidate",
                        "hdm_transfer_company_createdate_savevalidate"))
                .and(ITransferValidatorService.getInstance().validateBaseDataEnable(ResManager.loadKDString("保存", "", "")))
                .test(dataDivs);
        return dataDivs;
    }

    @Override
    public List<DataDiv> submitValidate(final DynamicObject batchTransferBill,
                                        final List<DynamicObject> entryTransferBill,
                                        final String menuFlag) {
        final List<DataDiv> dataDivs = entryTransferBill.stream().map(temp -> new DataDiv(temp, new ValidateContext())).collect(Collectors.toList());
        try {
            List<Object> bemployeeIds = dataDivs.stream().map(temp -> temp.getDynamicObject().get("bemployee.id")).collect(Collectors.toList());
            TransferSubmitValidatorServiceImpl transferValidatorService = (TransferSubmitValidatorServiceImpl) ITransferSubmitValidatorService.getInstance();
            // The permission check comes first in the chain and takes its app id from
            // PermissionValidateUtil.getAppId() rather than from a parameter.
            transferValidatorService.checkSubmitDataRule(TransferPermItermIdEnum.SUBMIT.itermId, PermissionValidateUtil.getAppId(), "hdm_transferbatch",
                            TransferPermItermIdEnum.getSubmitMsg("batch", TransferOperateTypeEnum.SUBMIT.getName()))
                    .and(transferValidatorService.checkRepeat())
                    .and(transferValidatorService.checkRepeatInDb(entryTransferBill))
                    .and(ITransferValidatorService.getInstance().validateExteranlProfileAndChgRecord(bemployeeIds))
                    .and(transferValidatorService.batchCheckRepeatInPerChg())
                    .and(transferValidatorService.getStaffInfo())
                    // 调动生效日期修改控制校验
                    .and(transferValidatorService.validateSubmitPostpatternEffctDate("1",
                            menuFlag,
                            "hdm_transfer_org_createdate_submitvalidate",
                            "hdm_transfer_company_createdate_submitvalidate"))
                    .and(ITransferValidatorService.getInstance().validateBaseDataEnable(ResManager.loadKDString("提交", "", "")))
                    .test(dataDivs);
        } catch (Exception exception) {
            // Only the message is logged, so the stack trace is not kept.
            LOGGER.error("TransferValidatorServiceImpl batchValidate error exception:{}", exception.getMessage());
            dataDivs.forEach(temp -> temp.getValidatorContext().setResult("exception", exception.getMessage()));
        }
        return dataDivs;
    }

    @Override
    public boolean isMvpFieldChanged(DynamicObject newTransferBill, DynamicObject oldTransferBill) {
        // True when the org, job or position id differs, or when realitydate differs according to
        // HRDateTimeUtils.dayEquals; evaluation stops at the first differing field.
        return newTransferBill.getLong("arealityorg.id") != oldTransferBill.getLong("arealityorg.id")
                ||  newTransferBill.getLong("arealityjob.id") != oldTransferBill.getLong("arealityjob.id")
                ||  newTransferBill.getLong("arealityposition.id") != oldTransferBill.getLong("arealityposition.id")
                || !HRDateTimeUtils.dayEquals(newTransferBill.getDate("realitydate"), oldTransferBill.getDate("realitydate"));
    }

    private List<HRExportHeadObject> getDetailExcelHead(Map<String, String> exportFieldMap) {
        // Header columns follow the insertion order of the LinkedHashMap, with the result and
        // error columns appended last to match the row keys set in getDetailExcelData.
        List<HRExportHeadObject> excelHeadList = exportFieldMap.entrySet()
                .stream()
                .map(entry -> new HRExportHeadObject(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
        excelHeadList.add(new HRExportHeadObject("valresult", ResManager.loadKDString("校验结果", "BatchTransferValidatorServiceImpl_18", "hr-hdm-business")));
        excelHeadList.add(new HRExportHeadObject("errormsg", ResManager.loadKDString("错误原因", "BatchTransferValidatorServiceImpl_27", "hr-hdm-business")));
        return excelHeadList;
    }

    private Map<String, Object> getDetailExcelData(DataDiv dataDiv, Map<String, String> exportFieldMap) {
        DynamicObject transferBill = dataDiv.getDynamicObject();
        ValidateContext validatorContext = dataDiv.getValidatorContext();
        Map<String, Object> data = new HashMap<>(32);
        exportFieldMap.forEach((key, value) -> {
            if ("postpattern".equals(key)) {
                // postpattern holds a code, so it is exported as the name of the matching
                // TransferPostpatternEnum rather than the raw value.
                data.put("postpattern", TransferPostpatternEnum.getEnumByCode(transferBill.getString("postpattern")).getName());
            } else {
                // All other columns go through putValueToMap, which may leave the key absent from
                // the row.
                putValueToMap(key).accept(transferBill, data);
            }
        });
        // The errormsg column is filled only for failed entries and joins every validate result
        // value with a full-width semicolon, unlike entryerrormsg, which uses getAllValidateInfo.
        if ("2".equals(validatorContext.getFlag())) {
            data.put("valresult", ResManager.loadKDString("校验失败", "BatchTransferValidatorServiceImpl_20", "hr-hdm-business"));
            data.put("errormsg", String.join("；", validatorContext.getValidateResult().values()));
        } else {
            data.put("valresult", ResManager.loadKDString("校验通过", "BatchTransferValidatorServiceImpl_21", "hr-hdm-business"));
        }
        return data;
    }

    private BiConsumer<DynamicObject, Map<String, Object>> putValueToMap(String field) {
        // A null field adds no key at all. Only values whose class is exactly DynamicObject export
        // their "name" property; every other value, subclasses included, is exported through
        // toString.
        return (transferBill, map) -> {
            Object value = transferBill.get(field);
            if (value == null) {
                return;
            }
            if (DynamicObject.class.equals(value.getClass())) {
                map.put(field, ((DynamicObject) transferBill.get(field)).getString("name"));
            } else {
                map.put(field, transferBill.get(field).toString());
            }
        };
    }

    private Map<String, String> getExportFieldMap() {
        // Keys are property paths read from each entry and values are localized header titles;
        // insertion order fixes the export column order.
        Map<String, String> exportFieldMap = new LinkedHashMap<>(32);
        exportFieldMap.put("person.number", ResManager.loadKDString("工号","BatchTransferValidatorServiceImpl_0", "hr-hdm-business"));
        exportFieldMap.put("person.name", ResManager.loadKDString("姓名","BatchTransferValidatorServiceImpl_1", "hr-hdm-business"));
        exportFieldMap.put("affaction", ResManager.loadKDString("变动操作","BatchTransferValidatorServiceImpl_2", "hr-hdm-business"));
        exportFieldMap.put("transfertype", ResManager.loadKDString("调动类别","BatchTransferValidatorServiceImpl_3", "hr-hdm-business"));
        exportFieldMap.put("transferreason", ResManager.loadKDString("调动原因","BatchTransferValidatorServiceImpl_4", "hr-hdm-business"));
        exportFieldMap.put("transferdate", ResManager.loadKDString("调动日期","BatchTransferValidatorServiceImpl_5", "hr-hdm-business"));
        exportFieldMap.put("transferoutlastdate", ResManager.loadKDString("调出部门最后工作日","BatchTransferValidatorServiceImpl_6", "hr-hdm-business"));
        exportFieldMap.put("aorg", ResManager.loadKDString("调入部门","BatchTransferValidatorServiceImpl_7", "hr-hdm-business"));
        exportFieldMap.put("amanagescope", ResManager.loadKDString("调入所属管理范围","BatchTransferValidatorServiceImpl_8", "hr-hdm-business"));
        exportFieldMap.put("postpattern", ResManager.loadKDString("任岗模式","BatchTransferValidatorServiceImpl_9", "hr-hdm-business"));
        exportFieldMap.put("aposition", ResManager.loadKDString("调入岗位","BatchTransferValidatorServiceImpl_10", "hr-hdm-business"));
        exportFieldMap.put("astposition", ResManager.loadKDString("调入标准岗位","BatchTransferValidatorServiceImpl_11", "hr-hdm-business"));
        exportFieldMap.put("ajob", ResManager.loadKDString("调入任职职位","BatchTransferValidatorServiceImpl_12", "hr-hdm-business"));
        exportFieldMap.put("abaselocation", ResManager.loadKDString("调入常驻工作地","BatchTransferValidatorServiceImpl_13", "hr-hdm-business"));
        exportFieldMap.put("aevaluationjob", ResManager.loadKDString("调动后评定职位","BatchTransferValidatorServiceImpl_14", "hr-hdm-business"));
        exportFieldMap.put("ajobgradescm", ResManager.loadKDString("调动后职等方案","BatchTransferValidatorServiceImpl_15", "hr-hdm-business"));
        exportFieldMap.put("ajobgrade", ResManager.loadKDString("调动后职等","BatchTransferValidatorServiceImpl_16", "hr-hdm-business"));
        exportFieldMap.put("ajoblevel", ResManager.loadKDString("调动后职级","BatchTransferValidatorServiceImpl_17", "hr-hdm-business"));
        return exportFieldMap;
    }

    /**
     * 根据错误原因编码拼写错误原因描述
     */
    private String buildErrorReasonMsg(final List<DataDiv> dataDivs) {
        // Maps validation result keys to summary messages. Several keys share one message and the
        // HashSet below removes duplicates, leaving at most four distinct messages.
        final Map<String ,String> errorMsgMap = new HashMap<>();
        errorMsgMap.put("other", ResManager.loadKDString("数据异常", "BatchTransferValidatorServiceImpl_23", "hr-hdm-business"));
        errorMsgMap.put("queryStaff", ResManager.loadKDString("编制异常", "BatchTransferValidatorServiceImpl_24", "hr-hdm-business"));
        errorMsgMap.put("validateStaffInfo", ResManager.loadKDString("编制异常", "BatchTransferValidatorServiceImpl_24", "hr-hdm-business"));
        errorMsgMap.put("bdepemp", ResManager.loadKDString("有重复的调动人员。", "BatchTransferValidatorServiceImpl_25", "hr-hdm-business"));
        errorMsgMap.put("crossinterface", ResManager.loadKDString("交叉事务校验不通过。", "BatchTransferValidatorServiceImpl_26", "hr-hdm-business"));
        errorMsgMap.put("validatePartTimeAndDisPatch", ResManager.loadKDString("交叉事务校验不通过。", "BatchTransferValidatorServiceImpl_26", "hr-hdm-business"));
        errorMsgMap.put("getChgRecord", ResManager.loadKDString("交叉事务校验不通过。", "BatchTransferValidatorServiceImpl_26", "hr-hdm-business"));
        errorMsgMap.put("transferdate", ResManager.loadKDString("交叉事务校验不通过。", "BatchTransferValidatorServiceImpl_26", "hr-hdm-business"));
        Set<String> tipsSet = new HashSet<>();
        dataDivs.stream().forEach(dataDiv -> {
            // Entries flagged "1" are skipped, while entries with any other flag are scanned.
            // Because the map holds exactly four distinct messages, a set of size four already
            // holds them all and later entries are skipped.
            if ("1".equals(dataDiv.getValidatorContext().getFlag()) || tipsSet.size() == 4) {
                return;
            }
            Map<String, String> validateResult = dataDiv.getValidatorContext().getValidateResult();
            validateResult.entrySet().stream().forEach(entry -> {
                // Example: result keys "bdepemp" and "getChgRecord" add the duplicate-person and
                // cross-transaction messages; an unknown key such as "abc" adds the generic
                // data-error message.
                if (errorMsgMap.containsKey(entry.getKey())) {
                    tipsSet.add(errorMsgMap.get(entry.getKey()));
                } else {
                    tipsSet.add(errorMsgMap.get("other"));
                }
            });
        });
        // HashSet order is unspecified, so message order can vary between calls; if nothing was
        // collected, the result is an empty string.
        return String.join("、", tipsSet);
    }
}
