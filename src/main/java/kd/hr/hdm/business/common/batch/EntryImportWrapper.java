package kd.hr.hdm.business.common.batch;

import com.alibaba.fastjson.JSONObject;

import kd.hr.hdm.business.domain.transfer.entity.ValidateContext;

/**
 * One imported entry row with its validation context. The handlers, the data builders and the
 * validators change the same JSON object in place and record every error in the same context.
 */
public class EntryImportWrapper {

    private final JSONObject jsonObject;

    private final ValidateContext validateContext;

    /**
     * 评定信息受任职信息控制. The same value has to be set on every row of one batch, because the
     * position handlers read it from the first row.
     */
    private boolean evaluationJobIsCtr;

    public EntryImportWrapper(JSONObject jsonObject) {
        this(jsonObject, new ValidateContext());
    }

    public EntryImportWrapper(JSONObject jsonObject, ValidateContext validateContext) {
        this.jsonObject = jsonObject;
        this.validateContext = validateContext;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    /**
     * Records the message under the scene key, next to any errors already recorded.
     */
    public void setCompleteValidResult(String scene, String message) {
        validateContext.setCompleteValidResult(scene, message);
    }

    public boolean isEvaluationJobIsCtr() {
        return evaluationJobIsCtr;
    }

    public void setEvaluationJobIsCtr(boolean evaluationJobIsCtr) {
        this.evaluationJobIsCtr = evaluationJobIsCtr;
    }
}
