// Stand-in for the platform class kd.sdk.hr.hdm.business.reg.IProbationMessageNoticeService: extension point that adjusts a probation message.
package kd.sdk.hr.hdm.business.reg;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public interface IProbationMessageNoticeService {

    default void setMessageInfo(MessageInfo messageInfo) {
    }
}
