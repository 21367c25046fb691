/*
 * Builds one staff-release message for a batch of transfer bills, with one detail map per bill,
 * and publishes it once on the staff queue in the "hr" region. A null or empty list sends nothing
 * and only logs.
 */
package kd.hr.hdm.business.mq.sender;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 调动单编制消息：单据终止、撤销时通知编制服务释放调动占用的编制
 */
public class TransferStaffSend {

    private static final Log LOGGER = LogFactory.getLog(TransferStaffSend.class);

    private static final String STAFF_TERMINAL_QUEUE = "hdm_transfer_staff_queue";
    private static final String OPERATE_TERMINAL = "terminal";

    private TransferStaffSend() {
    }

    /**
     * 发送调动终止编制消息，每张单据（或批量分录）一条明细；没有单据时不发送
     */
    public static void sendStaffTerminalMsg(List<DynamicObject> transferBills) {
        // The early return keeps a message with an empty data list off the queue.
        if (transferBills == null || transferBills.isEmpty()) {
            LOGGER.info("sendStaffTerminalMsg, the transferBills is empty");
            return;
        }
        List<Map<String, Object>> details = new ArrayList<>(transferBills.size());
        for (DynamicObject transferBill : transferBills) {
            // Ids are read as Longs through reference paths such as person.id, and transferstatus
            // is sent as its string code.
            Map<String, Object> detail = new HashMap<>(8);
            detail.put("bizBillId", transferBill.getLong("id"));
            detail.put("billNo", transferBill.getString("billno"));
            detail.put("personId", transferBill.getLong("person.id"));
            detail.put("employeeId", transferBill.getLong("bemployee.id"));
            detail.put("depEmpId", transferBill.getLong("bdepemp.id"));
            detail.put("transferStatus", transferBill.getString("transferstatus"));
            details.add(detail);
        }
        Map<String, Object> msg = new HashMap<>(4);
        // Every bill in the call shares the same operation value, terminal, and the same appId,
        // hdm.
        msg.put("operation", OPERATE_TERMINAL);
        msg.put("appId", "hdm");
        msg.put("data", details);
        String msgText = JSONObject.toJSONString(msg);
        LOGGER.info("sendStaffTerminalMsg, the msg is : [{}]", msgText);
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("hr", STAFF_TERMINAL_QUEUE);
        // The publisher is closed in finally even when publish throws.
        try {
            publisher.publish(msgText);
        } finally {
            publisher.close();
        }
    }
}
