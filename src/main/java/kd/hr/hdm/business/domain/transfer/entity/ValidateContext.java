/*
 * Collects validation outcomes as errors and tips keyed by field, and renders them as a level code
 * or as joined message strings. Errors enter through setResult, which keeps only the first
 * non-empty message and switches flag to 2. setCompleteValidResult is the other path for errors;
 * it keeps every field. Tips keep insertion order, so getFirstTip returns the earliest one.
 * getResultLevel ranks errors above tips.
 */
package kd.hr.hdm.business.domain.transfer.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ValidateContext implements Serializable {

    private static final Log logger = LogFactory.getLog(ValidateContext.class);

    /**
     * A HashMap, so the order in which the string methods join several errors is unspecified.
     */
    private Map<String, String> validateResult = new HashMap<>();

    /**
     * Insertion-ordered, so getFirstTip and getAllValidateInfo follow the order tips were added.
     * Re-adding a field replaces its text but keeps its position.
     */
    private LinkedHashMap<String, String> validateTips = new LinkedHashMap<>();

    /**
     * volatile, so the unsynchronized getFlag sees the value written inside the synchronized
     * setValidResult.
     */
    private volatile String flag = "1"; // 1 只弹tips，2错误提示。

    public String getFlag() {
        return flag;
    }


    /**
     * 获取结果等级
     *
     * @return String 0 正常 1 错误 2 tips
     */
    public String getResultLevel() {
        // These codes differ from flag: here 1 means error and 2 means tips. One error plus three
        // tips gives 1.
        String level;
        if (validateResult.size() > 0) {
            level = "1";
        } else if (validateTips.size() > 0) {
            level = "2";
        } else {
            level = "0";
        }
        return level;
    }


    public void setResult(String field, String message) {
        // Subject to the single-error rule in setValidResult.
        setValidResult(field, message);
    }


    /**
     * 根据flag走不同的逻辑。 设置结果
     *
     * @param field   String
     * @param details String
     * @param flag    String 0 tips，其他 校验不通过
     */
    public void setResult(String field, String details, String flag) {
        // Only the literal "0" makes a tip; null or any other value records an error.
        if ("0".equals(flag)) {
            setTips(field, details);
        } else {
            setResult(field, details);
        }
    }


    public LinkedHashMap<String, String> getValidateTips() {
        return validateTips;
    }

    public String getFirstTip() {
        // Returns an empty string when there are no tips.
        if (!CollectionUtils.isEmpty(validateTips)) {
            return validateTips.entrySet()
                    .iterator().next().getValue();
        }
        return "";
    }


    /**
     * 设置提示信息
     *
     * @param field   error field
     * @param details error message
     */
    public void setTips(String field, String details) {
        this.validateTips.put(field, details);
    }


    /**
     * 设置校验结果
     *
     * @param field   错误字段
     * @param message 错误信息
     */
    private synchronized void setValidResult(String field, String message) {
        // flag becomes 2 before the checks, so even a call that stores nothing (a second error or
        // an empty message) switches it.
        this.flag = "2";
        try {
            // Once one error is stored, later ones are dropped. setResult(a, x) followed by
            // setResult(b, y) leaves only a mapped to x.
            if (validateResult.size() > 0) {
                return;
            }

            if (HRStringUtils.isEmpty(message)) {
                return;
            }
            this.validateResult.put(field, message);
        } catch (Exception ex) {
            logger.error("Setting valide error type exception: [{}]", ex.getMessage());
        }
    }

    /**
     * 设置全部校验结果
     *
     * @param field   错误字段
     * @param message 错误信息
     */
    public synchronized void setCompleteValidResult(String field, String message) {
        try {
            // Unlike setResult, this stores every field, overwrites a repeated field and leaves
            // flag unchanged.
            this.validateResult.put(field, message);
        } catch (Exception ex) {
            logger.error("Setting valide error type exception: [{}]", ex.getMessage());
        }
    }

    public Map<String, String> getValidateResult() {
        return validateResult;
    }

    public String map2String() {
        StringBuilder stringBuilder = new StringBuilder();
        if (!CollectionUtils.isEmpty(validateResult)) {
            // Messages are joined with no separator, and keys are not included.
            validateResult.forEach((key, value) -> stringBuilder.append(value));
            return stringBuilder.toString();
        } else {
            return "";
        }
    }


    public String getAllValidateInfo() {
        StringBuilder stringBuilder = new StringBuilder();
        if (!CollectionUtils.isEmpty(validateResult)) {
            // Errors come first, followed by tips in insertion order.
            validateResult.forEach((key, value) -> stringBuilder.append(value));
        }
        if (!CollectionUtils.isEmpty(validateTips)) {
            validateTips.forEach((key, value) -> stringBuilder.append(value));
        }
        return stringBuilder.toString();
    }

    public String compllexMap2String() {
        StringBuilder stringBuilder = new StringBuilder();
        if (!CollectionUtils.isEmpty(validateResult)) {
            validateResult.forEach((key, value) -> {
                // Each message is followed by a semicolon, so errors x and y give "x;y;" in map
                // order.
                stringBuilder.append(value);
                stringBuilder.append(';');
            });
            return stringBuilder.toString();
        } else {
            return "";
        }
    }

    public String compllexMap2StringEnter() {
        StringBuilder stringBuilder = new StringBuilder();
        if (!CollectionUtils.isEmpty(validateResult)) {
            validateResult.forEach((key, value) -> {
                // Same as compllexMap2String, except that each message ends with a newline.
                stringBuilder.append(value);
                stringBuilder.append("\n");
            });
            return stringBuilder.toString();
        } else {
            return "";
        }
    }
}
