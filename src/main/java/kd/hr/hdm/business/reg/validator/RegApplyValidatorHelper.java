/*
 * Runs the regularization-apply checks over a batch of bills and groups the resulting messages per
 * bill id into warning and error lists. It also offers submit and unsubmit status checks that
 * return DataValidate results. regApplyValidate loads labor statuses and personnel-transaction
 * data for the whole batch up front. It then runs a chain of checks per bill: each check appends
 * strings to errorMap, and covert moves them into ValidateContentDTO lists. Once a check reports a
 * blocking error, the remaining checks for that bill are skipped.
 */
package kd.hr.hdm.business.reg.validator;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hdm.business.reg.domain.service.bill.IPersonAboutService;
import kd.hr.hdm.business.reg.domain.service.bill.IRegBillService;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.parttime.entity.DataValidateBuilder;
import kd.hr.hdm.common.parttime.enums.ValidateRangeEnum;
import kd.hr.hdm.common.parttime.model.ValidateContentDTO;
import kd.hr.hdm.common.reg.enums.RegBillServiceEnum;
import kd.hr.hdm.common.reg.enums.RegBillStatusEnum;

public class RegApplyValidatorHelper {
    private static final Log LOGGER = LogFactory.getLog(RegApplyValidatorHelper.class);

    /**
     * operateEvent equal to "operate_event" adds the temp-storage and self-apply checks at the
     * front of the chain; isSkipValidate true drops the in-process bill check.
     */
    public static Map<Long, Map<String, List<ValidateContentDTO>>> regApplyValidate(List<DynamicObject> regBillList, String operateEvent,
                                                                                    boolean isTipsWithBillNo, boolean isWeakBulletBox, boolean isSkipValidate) {
        if (HRCollUtil.isEmpty(regBillList)) {
            // An empty batch returns a new empty map before any service is called.
            return new HashMap<>();
        }
        // 校验结果集合 单据id->(校验级别->校验结果集合)
        Map<Long, Map<String, List<ValidateContentDTO>>> resultMap = Maps.newHashMapWithExpectedSize(regBillList.size());

        // 劳务状态批量查询
        List<Long> empIds = regBillList.stream().map(regBill -> regBill.getLong("bemployee.id")).collect(Collectors.toList());
        // Fetched once for every bill's employee; the per-bill lookup by bemployee.id may yield
        // null, which is passed as is to validateLabStatus.
        Map<Long, DynamicObject> labStatusMap = IPersonAboutService.getInstance().getLabStatusByEmpId(empIds);
        //人事事务变动批量查询
        Map<Long, List<Map<String, Object>>> crossListMap = getCrossListMap(regBillList);
        regBillList.forEach(regBill -> {
            Map<String, List<ValidateContentDTO>> validateLevelMap = Maps.newHashMapWithExpectedSize(16);
            // Both level lists are created up front so that covert and the final size test always
            // find a list.
            validateLevelMap.put(RegBillServiceEnum.WARNING.getCode(), new ArrayList<>());
            validateLevelMap.put(RegBillServiceEnum.ERROR.getCode(), new ArrayList<>());
            // Scratch buffer that the service checks write message strings into; covert empties it
            // after every check.
            Map<String, List<String>> errorMap = Maps.newHashMapWithExpectedSize(16);
            errorMap.put(RegBillServiceEnum.WARNING.getCode(), new ArrayList<>());
            errorMap.put(RegBillServiceEnum.ERROR.getCode(), new ArrayList<>());
            long empId = regBill.getLong("bemployee.id");
            // Set to true by a check that finds a blocking error. For example, if the effect-date
            // check returns true, the labor-status, in-process, transaction and employment-file
            // checks are all skipped for that bill.
            boolean hitErrorMsg = false;

            // 校验是否为暂存
            if ("operate_event".equals(operateEvent)) {
                hitErrorMsg = IRegBillService.getInstance().doValidateBillNotInTempStorage(regBill, errorMap, isTipsWithBillNo);
                covert(errorMap, validateLevelMap);
                // 校验是否为本人申请
                if (!hitErrorMsg) {
                    hitErrorMsg = IRegBillService.getInstance().doValidateIfSelfApply(regBill, errorMap, isTipsWithBillNo);
                    covert(errorMap, validateLevelMap);
                }
            }
            if (!hitErrorMsg) {
                // 校验生效日期与预转正日期
                hitErrorMsg = IRegBillService.getInstance().doValidateEffectDateAndPreActualDate(regBill, errorMap, isTipsWithBillNo);
                covert(errorMap, validateLevelMap);
            }
            if (!hitErrorMsg) {
                // 校验劳务状态
                hitErrorMsg = IPersonAboutService.getInstance().validateLabStatus(regBill, errorMap, labStatusMap.get(empId),isTipsWithBillNo);
                covert(errorMap, validateLevelMap);
            }
            if (!hitErrorMsg) {
                // 员工是否在进行中的单据
                if (!isSkipValidate) {
                    hitErrorMsg = IRegBillService.getInstance().doValidateBillInProcess(regBill, errorMap);
                    covert(errorMap, validateLevelMap);
                }
            }
            // The transaction data is keyed by the employment file's depemp_id, not by the
            // employee id used for labor status.
            Long depEmpId = regBill.getDynamicObject("ermanfile").getLong("depemp_id");
            // 校验员工人事事务流程有无进行中的单据
            if (!hitErrorMsg && crossListMap.size() > 0) {
                hitErrorMsg =  IPersonAboutService.getInstance().doPersonCrossValidateForBatch(regBill, errorMap, crossListMap.get(depEmpId),isTipsWithBillNo);
                covert(errorMap, validateLevelMap);
            }
            if (!hitErrorMsg) {
                // 校验任职档案
                IPersonAboutService.getInstance().validateErmanFile(regBill, errorMap);
                covert(errorMap, validateLevelMap);
            }

            // 将校验结果加入到返回结果集
            if (validateLevelMap.get(RegBillServiceEnum.ERROR.getCode()).size() > 0 || validateLevelMap.get(RegBillServiceEnum.WARNING.getCode()).size() > 0) {
                resultMap.put(regBill.getLong("id"), validateLevelMap);
            }
        });
        return resultMap;
    }

    // 校验结果由errorMap转换为validateLevelMap（错误、提示->错误、提示）
    private static void covert(Map<String, List<String>> errMap, Map<String, List<ValidateContentDTO>> resultMap) {
        // Errors and warnings are moved separately so that each message keeps its level.
        covert(errMap.get(RegBillServiceEnum.ERROR.getCode()), resultMap.get(RegBillServiceEnum.ERROR.getCode()));
        covert(errMap.get(RegBillServiceEnum.WARNING.getCode()), resultMap.get(RegBillServiceEnum.WARNING.getCode()));
    }

    /**
     * Each message is wrapped and removed through the iterator, leaving msgList empty. For
     * example, if the first check adds "A" and the next adds "B", the second covert call appends
     * only "B" rather than "A" again.
     */
    private static void covert(List<String> msgList, List<ValidateContentDTO> validateContentDTOS) {
        if (msgList.size() > 0) {
            Iterator<String> iterator = msgList.iterator();
            while (iterator.hasNext()) {
                String errMsg = iterator.next();
                validateContentDTOS.add(new ValidateContentDTO(errMsg));
                iterator.remove();
            }
        }
    }

    /**
     * Turns a DataValidate context into a DTO in the list for its level. A pass adds nothing.
     * VALIDATE_ERROR returns true so the caller stops its chain, while VALIDATE_WARN returns false
     * so that checking continues.
     */
    private static boolean validateProbationLaw(DataValidate<DynamicObject> dataValidate, Map<String, List<ValidateContentDTO>> resultMap, boolean isTipsWithBillNo) {
        ValidateRangeEnum range = dataValidate.getValidatorContext().getRange();
        if (ValidateRangeEnum.VALIDATE_PASS == range) {
            return false;
        }
        // 校验结果：title、content
        Map<String, String> validateResult = dataValidate.getValidatorContext().getValidateResult();
        ValidateContentDTO validateContentDTO = new ValidateContentDTO();
        String title = validateResult.get("title");
        // 提示内容前增加单据号
        if (isTipsWithBillNo) {
            // With billno "R001" and title "X", the title becomes "R001：X".
            title = dataValidate.getData().getString("billno") + "：" + title;
        }
        validateContentDTO.setTitle(title);
        validateContentDTO.setContent(validateResult.get("content"));
        if (ValidateRangeEnum.VALIDATE_ERROR == range) {
            List<ValidateContentDTO> validateContentDTOS = resultMap.get(RegBillServiceEnum.ERROR.getCode());
            validateContentDTOS.add(validateContentDTO);
            return true;
        } else if (ValidateRangeEnum.VALIDATE_WARN == range) {
            List<ValidateContentDTO> validateContentDTOS = resultMap.get(RegBillServiceEnum.WARNING.getCode());
            validateContentDTOS.add(validateContentDTO);
            return false;
        }
        return false;
    }

    public static Map<Long, List<Map<String, Object>>> getCrossListMap(List<DynamicObject> regBillList) {
        // A null or empty response yields an empty map, which makes regApplyValidate skip the
        // transaction check.
        Map<String, Object> crossBatchMap = IPersonAboutService.getInstance().doPersonCrossValidateBatch(regBillList);
        if (crossBatchMap == null || crossBatchMap.size() < 1) {
            return new HashMap<>();
        }
        Boolean isSuccess = (Boolean) crossBatchMap.get("success");
        if (isSuccess) {
            // On success the "data" entry is cast without checking to a map of depemp ids to
            // transaction records.
            return (Map<Long, List<Map<String, Object>>>) crossBatchMap.get("data");
        } else {
            // The service's own message goes to the log only, and the user sees the generic text.
            LOGGER.error((String) crossBatchMap.get("errorMsg"));
            throw new KDBizException(ResManager.loadKDString("调用人事事务变动接口返回结果异常，请联系管理员。", "RegApplyValidatorHelper_3", "hr-hdm-business", new Object[0]));
        }
    }

    private static boolean isOver(List<DynamicObject> regBills) {
        if (HRCollUtil.isEmpty(regBills)) {
            return true;
        }
        return false;
    }

    public static DataValidate<List<DynamicObject>> validateRegApplyBillStatus(List<DynamicObject> regBillList) {
        // An empty list returns this result untouched, with no error set.
        DataValidate<List<DynamicObject>> dataValidate = DataValidateBuilder.builderSinge(regBillList);
        if (isOver(regBillList)) {
            return dataValidate;
        }
        regBillList.forEach(regBill -> {
            String billStatus = regBill.getString("billstatus");
            if (!RegBillStatusEnum.TEMPSTORAGE.getCode().equals(billStatus) &&
                    !RegBillStatusEnum.WAITRESUBMIT.getCode().equals(billStatus)) {
                // Every bill whose status is neither temp storage nor waiting-for-resubmit sets
                // the error on the same shared context under "all".
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "all", ResManager.loadKDString("只能提交单据状态为“暂存”和“待重新提交”的单据。", "RegApplyValidatorHelper_1", "hr-hdm-business", new Object[0]));
            }
        });
        return dataValidate;
    }

    public static DataValidate<DynamicObject> validateUnsubmit(DynamicObject regBill) {
        String billStatus = regBill.getString("billstatus");
        DataValidate<DynamicObject> dataValidate = DataValidateBuilder.builderSinge(regBill);
        // Only already-submitted or approving bills pass; any other status gets an error with that
        // status's name filled into %s.
        if (RegBillStatusEnum.ALREADYSUBMIT.getCode().equals(billStatus) || RegBillStatusEnum.APPROVING.getCode().equals(billStatus)) {
            return dataValidate;
        }
        dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "all",
                ResManager.loadKDString("只能撤销单据状态为“已提交”“审批中”的单据，当前单据为“%s”，不能撤销。", "RegApplyValidatorHelper_2", "hr-hdm-business",
                        new Object[]{RegBillStatusEnum.getName(billStatus)}));
        return dataValidate;
    }
}
