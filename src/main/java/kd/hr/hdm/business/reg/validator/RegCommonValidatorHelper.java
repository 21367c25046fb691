/*
 * Checks whether an employee's probation-confirmation record allows an ask or exam to be launched,
 * urged or retracted, or key events to be maintained. Each public method returns a small map:
 * "validateResult" holds the string "true" or "false", and a localized "msg" is added only on
 * failure. Checks that depend on status read it through RegProcessServiceHelper by employee id.
 * Urge and retract checks also read the opinion field of one ask or exam detail row by its id. The
 * two launch checks also write the status they read into the form view's page cache. One shared
 * instance is reached through getInstance().
 */
package kd.hr.hdm.business.reg.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hr.hdm.business.reg.RegAskServiceHelper;
import kd.hr.hdm.business.reg.RegExamServiceHelper;
import kd.hr.hdm.business.reg.RegProcessServiceHelper;
import kd.hr.hdm.common.reg.util.RegStatusUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 转正通用校验辅助类
*/


public class RegCommonValidatorHelper {
    /**
     * Callers read the outcome under this key as a string, so they compare it with VALUE_TRUE or
     * VALUE_FALSE rather than with a boolean.
     */
    public static final String KEY_VALIDATE_RESULT = "validateResult";
    public static final String KEY_MSG = "msg";
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";
    private RegCommonValidatorHelper() {

    }

    /**
     * The instance is created once, when the holder class is first initialized on the first call,
     * and every later call returns that same object.
     */
    public static RegCommonValidatorHelper getInstance() {
        return RegCommonValidatorHelperHolder.INSTANCE;
    }

    private static class RegCommonValidatorHelperHolder {

        private static final RegCommonValidatorHelper INSTANCE = new RegCommonValidatorHelper();

    }

    /** 发起问询 */
    public Map<String, String> validateAskRegStatus(Long employeeId, IFormView view) {
        // The map never holds more than two entries: the result flag and, on failure, the message.
        Map<String, String> result = new HashMap<>(16);
        String regStatus = RegProcessServiceHelper.getRegStatusByEmployee(employeeId);
        // The status goes into the page cache under "regstatus" before the check, so it is stored
        // whether the check passes or fails.
        view.getPageCache().put("regstatus",regStatus);
        // Only status codes 1040 and 1050 block the ask. Any other code passes, and so does a null
        // status, because "1040".equals(null) is false.
        if (!"1040".equals(regStatus)
            && !"1050".equals(regStatus)) {
            result.put(KEY_VALIDATE_RESULT, VALUE_TRUE);
            return result;
        }
        String regStatusDesc = RegStatusUtil.getRegStatusDesc(regStatus);
        result.put(KEY_VALIDATE_RESULT, VALUE_FALSE);
        // The wording depends on the form the view shows: on "hdm_regaskreply" the message refers
        // to submitting, and on any other form it refers to launching.
        String parentFormId = view.getFormShowParameter().getFormId();
        if (StringUtils.equals(parentFormId, "hdm_regaskreply")) {
            result.put(KEY_MSG, ResManager.loadKDString("员工当前业务状态为“%s”，问询终止，无法继续提交。",
                "RegCommonValidatorHelper_5","hr-hdm-business", regStatusDesc));
        } else {
            result.put(KEY_MSG, ResManager.loadKDString("员工当前业务状态为“%s”，问询终止，无法继续发起。",
                "RegCommonValidatorHelper_8","hr-hdm-business", regStatusDesc));
        }

        return result;
    }

    /** 发起考评 */
    public Map<String, String> validateExamRegStatus(Long employeeId, IFormView view) {
        // This is the exam counterpart of validateAskRegStatus. It uses the same blocking codes
        // and the same page-cache write, but checks the reply form "hdm_regexamreply".
        Map<String, String> result = new HashMap<>(16);
        String regStatus = RegProcessServiceHelper.getRegStatusByEmployee(employeeId);
        view.getPageCache().put("regstatus",regStatus);
        if (!"1040".equals(regStatus)
            && !"1050".equals(regStatus)) {
            result.put(KEY_VALIDATE_RESULT, VALUE_TRUE);
            return result;
        }
        String regStatusDesc = RegStatusUtil.getRegStatusDesc(regStatus);
        result.put(KEY_VALIDATE_RESULT, VALUE_FALSE);
        String parentFormId = view.getFormShowParameter().getFormId();
        if (StringUtils.equals(parentFormId, "hdm_regexamreply")) {
            result.put(KEY_MSG, ResManager.loadKDString("员工当前业务状态为“%s”，考评终止，无法继续提交。",
                "RegCommonValidatorHelper_0","hr-hdm-business", regStatusDesc));
        } else {
            result.put(KEY_MSG, ResManager.loadKDString("员工当前业务状态为“%s”，考评终止，无法继续发起。",
                "RegCommonValidatorHelper_7","hr-hdm-business", regStatusDesc));
        }

        return result;
    }

    /** 问询-催办 */
    public Map<String, String> validateUrgeAsk(Long detailId,Long employeeId) {
        Map<String, String> result = new HashMap<>(16);
        String regStatus = RegProcessServiceHelper.getRegStatusByEmployee(employeeId);
        // The status check runs first, so the detail row is queried only when the employee's
        // status does not block the urge.
        if (!"1040".equals(regStatus)
                && !"1050".equals(regStatus)) {

            // Only the opinion field of the ask detail with this id is loaded. A non-empty opinion
            // makes the urge fail, and an empty or null one lets it pass.
            DynamicObject object = RegAskServiceHelper.DETAILS_SERVICE_HELPER.queryOne("opinion", detailId);
            String opinion = object.getString("opinion");
            if (StringUtils.isNotEmpty(opinion)) {
                // 已填写意见说明问询任务已处理
                result.put(KEY_VALIDATE_RESULT, VALUE_FALSE);
                result.put(KEY_MSG, ResManager.loadKDString("当前问询任务已处理，无法执行“催办”操作。",
                    "RegCommonValidatorHelper_1","hr-hdm-business", new Object[0]));
                return result;
            }
            result.put(KEY_VALIDATE_RESULT, VALUE_TRUE);
            return result;

        }
        // This point is reached only for status 1040 or 1050, and the message names that status's
        // description.
        String regStatusDesc = RegStatusUtil.getRegStatusDesc(regStatus);
        result.put(KEY_VALIDATE_RESULT, VALUE_FALSE);
        result.put(KEY_MSG, ResManager.loadKDString("员工当前业务状态为“%s”，问询终止，无法执行催办。",
            "RegCommonValidatorHelper_10","hr-hdm-business", regStatusDesc));

        return result;
    }

    /** 问询-撤回 */
    public Map<String, String> validateRetractAsk(Long detailId) {
        // Retracting an ask does not look at the employee's status. The opinion of the detail row
        // is the only condition.
        Map<String, String> result = new HashMap<>(16);
        // 已填写意见说明问询任务已处理
        DynamicObject object = RegAskServiceHelper.DETAILS_SERVICE_HELPER.queryOne("opinion", detailId);
        String opinion = object.getString("opinion");
        if (StringUtils.isNotEmpty(opinion)) {
            result.put(KEY_VALIDATE_RESULT, VALUE_FALSE);
            result.put(KEY_MSG, ResManager.loadKDString("当前问询任务已处理，无法执行“撤回”操作。",
                "RegCommonValidatorHelper_2","hr-hdm-business", new Object[0]));
            return result;
        }

        result.put(KEY_VALIDATE_RESULT, VALUE_TRUE);
        return result;
    }

    /** 考评-催办 */
    public Map<String, String> validateUrgeExam(Long detailId,Long employeeId) {
        Map<String, String> result = new HashMap<>(16);
        String regStatus = RegProcessServiceHelper.getRegStatusByEmployee(employeeId);
        // The checks run in the same order as validateUrgeAsk: a blocking status fails first, and
        // only then is the exam detail's opinion checked.
        if ("1040".equals(regStatus)
                || "1050".equals(regStatus)) {
            String regStatusDesc = RegStatusUtil.getRegStatusDesc(regStatus);
            result.put(KEY_VALIDATE_RESULT, VALUE_FALSE);
            result.put(KEY_MSG, ResManager.loadKDString("员工当前业务状态为“%s”，考评终止，无法执行催办。",
                "RegCommonValidatorHelper_11","hr-hdm-business", regStatusDesc));
            return result;
        }
        // 已填写意见说明考评任务已处理
        DynamicObject object = RegExamServiceHelper.DETAILS_SERVICE_HELPER.queryOne("opinion", detailId);
        String opinion = object.getString("opinion");
        if (StringUtils.isNotEmpty(opinion)) {
            result.put(KEY_VALIDATE_RESULT, VALUE_FALSE);
            result.put(KEY_MSG, ResManager.loadKDString("当前考评任务已处理，无法执行“催办”操作。",
                "RegCommonValidatorHelper_3","hr-hdm-business", new Object[0]));
            return result;
        }
        result.put(KEY_VALIDATE_RESULT, VALUE_TRUE);
        return result;
    }

    /** 考评-撤回 */
    public Map<String, String> validateRetractExam(Long detailId) {
        // This mirrors validateRetractAsk but reads the exam detail rows, so an exam task can be
        // retracted in any employee status.
        Map<String, String> result = new HashMap<>(16);
        // 已填写意见说明考评任务已处理
        DynamicObject object = RegExamServiceHelper.DETAILS_SERVICE_HELPER.queryOne("opinion", detailId);
        String opinion = object.getString("opinion");
        if (StringUtils.isNotEmpty(opinion)) {
            result.put(KEY_VALIDATE_RESULT, VALUE_FALSE);
            result.put(KEY_MSG, ResManager.loadKDString("当前考评任务已处理，无法执行“撤回”操作。",
                "RegCommonValidatorHelper_4","hr-hdm-business", new Object[0]));
            return result;
        }

        result.put(KEY_VALIDATE_RESULT, VALUE_TRUE);

        return result;
    }

    /** 维护员工关键事件校验 */
    public Map<String, String> validateKeyEvent(Long employeeId) {
        Map<String, String> result = new HashMap<>(16);
        String regStatus = RegProcessServiceHelper.getRegStatusByEmployee(employeeId);
        // Only the exact code 1010 passes, so a null status or any other code rejects key-event
        // maintenance.
        if (!"1010".equals(regStatus)) {
            result.put(KEY_VALIDATE_RESULT, VALUE_FALSE);
            result.put(KEY_MSG, ResManager.loadKDString("仅转正状态为“待转正”时才能维护员工的试用期关键事件。",
                "RegCommonValidatorHelper_9","hr-hdm-business", new Object[0]));
            return result;
        }
        result.put(KEY_VALIDATE_RESULT, VALUE_TRUE);
        return result;
    }
}
