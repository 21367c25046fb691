/*
 * Handles a receipt for a personnel change. It keeps only receipts for regularisation bills, loads
 * the bill, and stores success or failure in its syncstatus field. On success it also writes one
 * trace record for the bill's employee and person. The class holds no state besides constants.
 */
package kd.hr.hdm.business.reg.mq;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.reg.RegTraceServiceHelper;

/**
 * 转正人事异动回执处理：记录转正单的同步结果，成功时记录“已转正”跟踪
 */
public class PersonChangeCallBack {

    private static final Log LOGGER = LogFactory.getLog(PersonChangeCallBack.class);

    private static final String REG_BILL_SOURCE = "hdm_regbasebill";

    /**
     * 同步成功
     */
    private static final String SYNC_SUCCESS = "1";

    /**
     * 同步失败
     */
    private static final String SYNC_FAIL = "0";

    /**
     * 已转正跟踪类型
     */
    private static final String TRACE_REGULAR = "1070";

    public PersonChangeCallBack() {
    }

    /**
     * Reads success, billId and billSource. Only receipts of reg bills are handled; a receipt for
     * a bill that no longer exists is only logged.
     */
    public void dealWithMessage(Map<String, Object> message) {
        LOGGER.info("reg person change callback:{}", message);
        Object billSource = message.get("billSource");
        Object billId = message.get("billId");
        // Calling equals on the constant means a missing billSource is ignored without a separate
        // null check.
        if (!REG_BILL_SOURCE.equals(billSource) || billId == null) {
            LOGGER.info("reg person change callback ignored, billSource:{}", billSource);
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(REG_BILL_SOURCE);
        DynamicObject regBill = helper.queryOne("id,bemployee,person,syncstatus", billId);
        if (regBill == null) {
            LOGGER.info("reg person change callback, bill not found:{}", billId);
            return;
        }
        // Only a Boolean true counts as success; a missing value or the string "true" is stored as
        // a failure.
        boolean success = Boolean.TRUE.equals(message.get("success"));
        regBill.set("syncstatus", success ? SYNC_SUCCESS : SYNC_FAIL);
        helper.updateOne(regBill);
        if (success) {
            // A current user id of 0 is replaced by 1, so the trace never carries user 0.
            long userId = RequestContext.get().getCurrUserId() == 0 ? 1L : RequestContext.get().getCurrUserId();
            // The trace type "1070" is the same code as RegTraceEnum.REGULAR, which is shown as
            // "已转正".
            RegTraceServiceHelper.logBatchRegular(Collections.singletonList(regBill.getLong("bemployee.id")),
                    Collections.singletonList(regBill.getLong("person.id")), userId, TRACE_REGULAR);
        }
    }
}
