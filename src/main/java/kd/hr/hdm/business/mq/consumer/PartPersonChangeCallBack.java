/*
 * Handles the person-change result message for part-time bills. A successful message is routed by
 * its billSource to the apply bill or the end bill. The bill is loaded by billId, changed and
 * written back with updateOne. A failed or null message, a missing bill or an unknown source is
 * only logged, and nothing is written.
 */
package kd.hr.hdm.business.mq.consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.common.parttime.enums.PartTimeStatusEnum;

/**
 * 兼职人员变动回执处理：兼职申请生效后回写兼职任职经历与兼职状态，兼职终止生效后标记终止
 *
 */
public class PartPersonChangeCallBack {

    private static final Log LOGGER = LogFactory.getLog(PartPersonChangeCallBack.class);

    private static final String APPLY_BILL = "hdm_parttimeapplybill";
    private static final String END_BILL = "hdm_parttimeendbill";

    public void dealWithMessage(JSONObject message) {
        LOGGER.info("PartPersonChangeCallBack message: {}", message);
        // Only Boolean.TRUE passes, so a missing or false success flag counts as a failure and no
        // bill is touched.
        if (message == null || !Boolean.TRUE.equals(message.getBoolean("success"))) {
            LOGGER.error("PartPersonChangeCallBack person change failed: {}", message);
            return;
        }
        String billSource = message.getString("billSource");
        Long billId = message.getLong("billId");
        if (APPLY_BILL.equals(billSource)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(APPLY_BILL);
            DynamicObject bill = helper.queryOne(billId);
            if (bill == null) {
                LOGGER.error("PartPersonChangeCallBack no part-time apply bill {}", billId);
                return;
            }
            // The apply bill stores the new part-time employment record id from the message and
            // takes the ALREADY status code.
            bill.set("adepemp", message.getLong("newDepEmpId"));
            bill.set("parttimestatus", PartTimeStatusEnum.ALREADY.getCode());
            helper.updateOne(bill);
        } else if (END_BILL.equals(billSource)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(END_BILL);
            DynamicObject bill = helper.queryOne(billId);
            if (bill == null) {
                LOGGER.error("PartPersonChangeCallBack no part-time end bill {}", billId);
                return;
            }
            // An end bill only gets its isend flag set to true; no other field is changed.
            bill.set("isend", Boolean.TRUE);
            helper.updateOne(bill);
        } else {
            LOGGER.error("PartPersonChangeCallBack unknown bill source: {}", billSource);
        }
    }
}
