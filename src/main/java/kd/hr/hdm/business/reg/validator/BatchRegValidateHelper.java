/*
 * Runs the save-and-submit checks for a batch regularization bill and turns per-bill validation
 * outcomes into a summary with export rows. saveAndSubmitValidate first marks license failures.
 * Then, for each bill not yet in error, it checks labor status, dates, post-regularization status,
 * the batch organization and person cross data. It collects warnings and errors into a map, and
 * convert copies that map into the bill's validate context. Bills still not in error then go
 * through an in-process check. validateAffiliationOrg is a separate form-side prompt, and
 * buildOperateInfoByValResult later reads the contexts to produce counts plus Excel head and row
 * lists.
 */
package kd.hr.hdm.business.reg.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.reg.domain.service.bill.IPersonAboutService;
import kd.hr.hdm.business.reg.domain.service.bill.IRegBillService;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.parttime.entity.ValidateContext;
import kd.hr.hdm.common.parttime.enums.ValidateRangeEnum;
import kd.hr.hdm.common.reg.enums.RegBillServiceEnum;
import kd.hr.hdm.common.reg.enums.RegCommentEnum;
import kd.hr.hdm.common.transfer.enums.TransferOperateTypeEnum;
import kd.hr.hpfs.business.service.cert.HRCertValidateServiceHelper;

import org.apache.commons.lang3.time.StopWatch;

public class BatchRegValidateHelper {
    private static final Log LOGGER = LogFactory.getLog(BatchRegValidateHelper.class);
    public static final String SUFFIX_ID = "_id";

    public static void saveAndSubmitValidate(DynamicObject batchRegBill , List<DynamicObject> regBillList, List<DataValidate<DynamicObject>> dataValidateList) {
        // Employee ids are gathered once so that labor status is fetched in a single lookup keyed
        // by employee id.
        List<Long> empIds = regBillList.stream().map(regBill -> regBill.getLong("bemployee.id")).collect(Collectors.toList());
        Map<Long, DynamicObject> labStatusMap = IPersonAboutService.getInstance().getLabStatusByEmpId(empIds);
        // License failures are recorded first, so the VALIDATE_ERROR filter below skips those
        // bills entirely.
        validateLicense(dataValidateList);
        StopWatch watch = new StopWatch("BatchRegValidateHelper_saveAndSubmitValidate");
        watch.start();
        // Cross data is loaded once for the whole batch and later read per bill by the archive's
        // depemp_id; the stopwatch only times this load for the log.
        Map<Long, List<Map<String, Object>>> crossListMap = RegApplyValidatorHelper.getCrossListMap(regBillList);
        watch.stop();
        LOGGER.info("BatchRegValidateHelper_saveAndSubmitValidate doPersonCrossValidateBatch ,cost time :{}", watch.getNanoTime());
        dataValidateList.stream().filter(dataDiv -> ValidateRangeEnum.VALIDATE_ERROR != dataDiv.getValidatorContext().getRange()).forEach(dataValidate -> {
            // Each bill gets fresh WARNING and ERROR lists. The checks below append to them, and
            // convert writes them out at the end.
            Map<String, List<String>> errorMap = Maps.newHashMapWithExpectedSize(regBillList.size());
            errorMap.put(RegBillServiceEnum.WARNING.getCode(), new ArrayList<String>());
            errorMap.put(RegBillServiceEnum.ERROR.getCode(), new ArrayList<String>());
            DynamicObject regBill = dataValidate.getData();
            long empId = regBill.getLong("bemployee.id");
            // A labor-status hit skips every remaining check for this bill.
            boolean hitErrorMsg = IPersonAboutService.getInstance().validateLabStatus(regBill, errorMap, labStatusMap.get(empId), false);
            if (!hitErrorMsg) {
                // An agreed comment without an effective date is an error on its own. Otherwise
                // the bill service checks the effective and pre-actual dates.
                if (RegCommentEnum.AGREE.getId().equals(regBill.getLong("regcomment.id"))
                        && regBill.getDate("effectdate") == null) {
                    String msg = ResManager.loadKDString("如果同意转正，需填写“实际转正日期”。", "RegBillServiceImpl_28", "hr-hdm-business");
                    errorMap.get(RegBillServiceEnum.ERROR.getCode()).add(msg);
                    hitErrorMsg = true;
                } else {
                    hitErrorMsg = IRegBillService.getInstance().doValidateEffectDateAndPreActualDate(regBill, errorMap, false);
                }
                // This check runs whatever the date result was, and the OR keeps an earlier date
                // error from being cleared: a date error followed by a valid status still leaves
                // hitErrorMsg true.
                if (RegCommentEnum.AGREE.getId().equals(regBill.getLong("regcomment.id"))
                        && regBill.getDynamicObject("laborrelstatus") == null) {
                    String msg = ResManager.loadKDString("如果同意转正，“转正后用工关系状态”不能为空。", "RegBillServiceImpl_30", "hr-hdm-business");
                    errorMap.get(RegBillServiceEnum.ERROR.getCode()).add(msg);
                    hitErrorMsg = true;
                } else {
                    hitErrorMsg = IRegBillService.getInstance().doValidatelaborrelstatus(regBill, errorMap) || hitErrorMsg;
                }
            }
            // The organization check and then the cross check run only when nothing earlier
            // failed, so a bill that already has errors is not checked further.
            if (!hitErrorMsg) {
                hitErrorMsg = entryHrbuValidate(batchRegBill, regBill,errorMap);
            }
            if (!hitErrorMsg) {
                // The cross check's return value is not kept, but any messages it adds to errorMap
                // still reach the context through convert.
                Long depEmpId = regBill.getDynamicObject("ermanfile").getLong("depemp_id");
                IPersonAboutService.getInstance().doPersonCrossValidateForBatch(regBill,errorMap, crossListMap.get(depEmpId),false);
            }
            convert(errorMap, dataValidate.getValidatorContext());
        });
        // The list is filtered again after convert, so bills that failed any check above are
        // excluded from the in-process check.
        IRegBillService.getInstance().doBatchValidateBillInProcess(dataValidateList.stream()
                .filter(dataDiv -> ValidateRangeEnum.VALIDATE_ERROR != dataDiv.getValidatorContext().getRange())
                .collect(Collectors.toList()));
    }

    /**
     * Compares the batch bill's organization with the organization on the person's archive, both
     * as primitive longs. On a mismatch it adds an error and returns true, so the caller stops
     * checking that bill.
     */
    private static boolean entryHrbuValidate(DynamicObject batchRegBill, DynamicObject regBill,Map<String, List<String>> errorMap) {
        {
            long batchgRegBillOrgId = batchRegBill.getLong("org.id");
            long personHrbu = regBill.getLong("ermanfile.org.id");
            if (batchgRegBillOrgId != personHrbu) {
                List<String> errorMsgList = errorMap.get(RegBillServiceEnum.ERROR.getCode());
                errorMsgList.add(ResManager.loadKDString("该员工的主档案所属人事管理组织与当前单据的人事管理组织不一致，无法继续发起转正申请。", "BatchRegValidateHelper_5", "hr-hdm-business"));
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for the first bill whose administrative org differs from the batch bill's affiliation
     * org and prompts at most once for the whole list; bills that all match leave the operation
     * untouched.
     */
    public static void validateAffiliationOrg(BeforeDoOperationEventArgs args, AbstractFormPlugin formPlugin, DynamicObject batchRegBill, List<DynamicObject> regBillList) {
        long affiliationOrgId = batchRegBill.getLong("affiliationord.id");
        for (DynamicObject regBill : regBillList) {
            long adminOrgId = regBill.getLong("badminorg.id");
            if (affiliationOrgId == adminOrgId) {
                continue;
            }
            FormOperate operate = (FormOperate)args.getSource();
            RefObject<String> afterConfirm = new RefObject<>();
            // If the operation options lack the afterconfirm variable, an OK/Cancel confirm is
            // shown with a callback keyed by the operation key, and the current operation is
            // cancelled. When the variable is present, the mismatch is let through.
            if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operate.getOperateKey(), formPlugin);
                String confirmTip = ResManager.loadKDString("员工的主任职部门与当前单据的所属组织不一致，请再次确定。",
                        "BatchRegValidateHelper_6", "hr-hdm-business");
                formPlugin.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
            }
            break;
        }
    }

    /**
     * A bill counts as failed only when its context range is VALIDATE_ERROR, so warnings count as
     * successes. For example, five bills with two errors give sumperson 5, failperson 2 and
     * successperson 3. Every bill, failed or not, gets an export row.
     */
    public static Map<String, Object> buildOperateInfoByValResult(List<DataValidate<DynamicObject>> dataValidateList, TransferOperateTypeEnum operateTypeEnum) {
        Map<String, Object> result = new HashMap<>(16);
        Integer sumPerson = dataValidateList.size();
        Integer failPersoner = 0;
        Integer successPerson = 0;
        List<Map<String,Object>> detailExcelDataList = Lists.newArrayListWithExpectedSize(dataValidateList.size());
        Map<String, String> exportFieldMap = getExportFieldMap();
        for (DataValidate dataDiv : dataValidateList) {
            ValidateContext validatorContext = dataDiv.getValidatorContext();
            if (ValidateRangeEnum.VALIDATE_ERROR == validatorContext.getRange()) {
                failPersoner++;
            } else {
                successPerson++;
            }
            detailExcelDataList.add(getDetailExcelData(dataDiv, exportFieldMap));
        }

        result.put("sumperson",sumPerson);
        result.put("failperson",failPersoner);
        result.put("successperson",successPerson);
        //表头数据
        result.put("headDataList",getDetailExcelHead(exportFieldMap));
        //导出excel明细
        result.put("exportDataList", detailExcelDataList);
        result.put("operatetype",operateTypeEnum.getType());
        return result;
    }

    /**
     * Warnings and errors share one running index as their result key, so none overwrites another.
     * For example, two warnings and one error are stored under 0 and 1 as VALIDATE_WARN and under
     * 2 as VALIDATE_ERROR.
     */
    private static void convert(Map<String, List<String>> errorMap, ValidateContext validatorContext) {
        List<String> errorList = errorMap.get(RegBillServiceEnum.ERROR.getCode());
        List<String> warningMsgList = errorMap.get(RegBillServiceEnum.WARNING.getCode());
        int index = 0;
        for (String warningMsg: warningMsgList) {
            validatorContext.setResult(ValidateRangeEnum.VALIDATE_WARN, String.valueOf(index), warningMsg);
            index ++;
        }
        for (String errorMsg : errorList) {
            validatorContext.setResult(ValidateRangeEnum.VALIDATE_ERROR, String.valueOf(index), errorMsg);
            index++;
        }
    }

    /**
     * Columns follow the insertion order of the export field map, with the result and message
     * columns appended last.
     */
    private static List<HRExportHeadObject> getDetailExcelHead(Map<String,String> exportFieldMap) {
        List<HRExportHeadObject> excelHeadList = exportFieldMap.entrySet().stream()
                .map(entry -> new HRExportHeadObject(entry.getKey(),entry.getValue()))
                .collect(Collectors.toList());
        excelHeadList.add(new HRExportHeadObject("valresult",ResManager.loadKDString("校验结果", "BatchTransferValidatorServiceImpl_18", "hr-hdm-business")));
        excelHeadList.add(new HRExportHeadObject("errormsg",ResManager.loadKDString("校验说明", "BatchTransferValidatorServiceImpl_19", "hr-hdm-business")));
        return excelHeadList;
    }

    private static Map<String, Object> getDetailExcelData(DataValidate dataDiv,Map<String,String> exportFieldMap) {
        ValidateContext validatorContext = dataDiv.getValidatorContext();
        DynamicObject regBill = (DynamicObject) dataDiv.getData();
        Map<String, Object> data = new HashMap<>(32);
        exportFieldMap.forEach((key, value) -> putValueToMap(key).accept(regBill, data));
        if (ValidateRangeEnum.VALIDATE_ERROR == validatorContext.getRange()) {
            data.put("valresult", ResManager.loadKDString("校验失败", "BatchTransferValidatorServiceImpl_20",
                    "hr-hdm-business"));
            // Both branches join every stored message with a full-width semicolon, so passing rows
            // still show their warnings.
            data.put("errormsg",String.join( "；",validatorContext.getValidateResult().values()));
        } else {
            data.put("valresult", ResManager.loadKDString("校验通过", "BatchTransferValidatorServiceImpl_21",
                    "hr-hdm-business"));
            data.put("errormsg",String.join( "；",validatorContext.getValidateResult().values()));
        }
        return data;
    }

    /**
     * Returns a writer for one field path. A null value leaves the key absent, and a value whose
     * class is exactly DynamicObject is written as its name. A value whose class is exactly Date
     * is written as yyyy-MM-dd, and anything else, including subclasses of either, is written via
     * toString.
     */
    private static BiConsumer<DynamicObject,Map<String,Object>> putValueToMap(String field){
        return (dynamicObject,map)->{
            Object value = dynamicObject.get(field);
            if (value == null) {
                return;
            }
            if (DynamicObject.class.equals(value.getClass())) {
                map.put(field, ((DynamicObject) value).getString("name"));
            } else if(Date.class.equals(value.getClass())) {
                map.put(field, HRDateTimeUtils.format((Date)value,"yyyy-MM-dd"));
            } else {
                map.put(field,value.toString());
            }
        };
    }

    private static Map<String, String> getExportFieldMap() {
        // A LinkedHashMap keeps the column order of name, number, entry date, probation and
        // pre-actual date for both the header and the rows.
        Map<String, String> exportFieldMap = new LinkedHashMap<>(16);
        exportFieldMap.put("ermanfile.person.name", ResManager.loadKDString("姓名", "BatchRegValidateHelper_1",
                "hr-hdm-business"));
        exportFieldMap.put("ermanfile.person.number", ResManager.loadKDString("工号", "BatchRegValidateHelper_0",
                "hr-hdm-business"));
        exportFieldMap.put("entrydate", ResManager.loadKDString("入职日期", "BatchRegValidateHelper_2",
                "hr-hdm-business"));
        exportFieldMap.put("probationtext", ResManager.loadKDString("试用期", "BatchRegValidateHelper_3",
                "hr-hdm-business"));
        exportFieldMap.put("preactualdate", ResManager.loadKDString("预转正日期", "BatchRegValidateHelper_4",
                "hr-hdm-business"));
        return exportFieldMap;
    }

    /**
     * 校验生效日期不早于开始日期
     *
     * @param dataValidate 数据校验实体
     */
    private void validateEffectDate(DataValidate<DynamicObject> dataValidate, DynamicObject entryDynamicObject) {
        // Skips bills whose context is not VALIDATE_PASS. Otherwise, when
        // HRDateTimeUtils.dayBefore reports the effect date before the start date, it records an
        // error under key all.
        if (ValidateRangeEnum.VALIDATE_PASS != dataValidate.getValidatorContext().getRange()) {
            return;
        }
        DynamicObject data = dataValidate.getData();
        Date effectDate = data.getDate("effectdate");
        Date startDate = entryDynamicObject.getDate("startdate");
        if (HRDateTimeUtils.dayBefore(effectDate, startDate)) {
            String errorMsg = ResManager.loadKDString("兼职开始日期应晚于或等于入职日期“{0}”。",
                    "PartBillPChValidator_11", "hr-hdm-opplugin", startDate);
            dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "all", errorMsg);
        }
    }


    private static void validateLicense(List<DataValidate<DynamicObject>> dataValidates) {
        // The person ids of all bills are checked in one batch call that returns license info per
        // person id.
        List<Long> personIds = new ArrayList<>(dataValidates.size());
        dataValidates.forEach(dataValidate -> {
            DynamicObject regBill = dataValidate.getData();
            personIds.add(regBill.getLong("person.id"));
        });
        Map<Long, Map<String, Object>> personLicensesMap = HRCertValidateServiceHelper.checkPersonLicenses(personIds);
        dataValidates.stream().forEach(dataValidate -> {
            DynamicObject regAppBill = dataValidate.getData();
            long personId = regAppBill.getLong("person_id");
            Map<String, Object> personInfo = personLicensesMap.get(personId);
            String errMsg = null;
            try {
                // Missing license info is an error, and a status of Boolean.FALSE gives a message
                // naming the person by name and number. Any other status leaves errMsg null and
                // the bill untouched.
                if (HRMapUtils.isEmpty(personInfo)) {
                    errMsg = ResManager.loadKDString("未检查到许可人员。", "RegAppBillValidator_9", "hr-hdm-opplugin");
                } else if (Boolean.FALSE.equals(personInfo.get("status"))) {
                    String name = (String) personInfo.get("name");
                    String number = (String) personInfo.get("number");
                    errMsg = String.format(Locale.ROOT, ResManager.loadKDString("%1$s（%2$s）许可校验异常，无法发起转正，请联系系统管理员确认许可信息。", "RegAppBillValidator_10", "hr-hdm-opplugin"),
                            name, number);
                }
            } catch (Exception e) {
                // An exception while reading the info becomes a generic license error and is
                // logged, so one bad entry does not stop the rest.
                errMsg = ResManager.loadKDString("校验许可异常", "RegAppBillValidator_11", "hr-hdm-opplugin");
                LOGGER.error("###RegAppBillValidator.validateLicense error:", e);
            }
            LOGGER.info("###RegAppBillValidator.validateLicense msg:{}, personId:{}", errMsg, personId);
            if (!HRStringUtils.isBlank(errMsg)) {
                // Failures are stored as VALIDATE_ERROR, which is what lets saveAndSubmitValidate
                // skip these bills.
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "RegAppBillValidator_7", errMsg);
            }
        });
    }
}
