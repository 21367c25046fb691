package kd.hr.hdm.business.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 提示语工具：按提示语ID读取提示语内容
 */
public class TipsUtil {

    private static final Log LOGGER = LogFactory.getLog(TipsUtil.class);

    private static final HRBaseServiceHelper PROMPT_HELPER = new HRBaseServiceHelper("hrcs_prompt");

    private TipsUtil() {
    }

    /**
     * Text of the prompt with that id; an empty text when the id is null or no prompt has it, so
     * callers may format the result without a null check.
     */
    public static String getPromptById(Long promptId) {
        if (promptId == null) {
            return "";
        }
        DynamicObject prompt = PROMPT_HELPER.queryOne("id,content", promptId);
        if (prompt == null) {
            LOGGER.info("prompt not found: {}", promptId);
            return "";
        }
        String content = prompt.getString("content");
        return content == null ? "" : content;
    }
}
