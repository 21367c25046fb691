/*
 * Publishes transfer-bill events to two queues in the "hr" region. Status notices go to the
 * change-record queue as a flat JSON map. Effect confirmations go to the person-change queue as a
 * PerChgParam wrapped with an operate type. Both messages take their effect date from
 * getEffectDate, and both are logged before sending. Each send opens and closes its own publisher.
 */
package kd.hr.hdm.business.mq.sender;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.hr.hpfs.business.perchg.bizentity.PerChgParam;

/**
 * 调动单通知人事异动服务：单据状态变化通知（变动记录队列）与生效确认（人事异动队列）
 */
public class TransferAckPersonChangeSend {

    private static final Log LOGGER = LogFactory.getLog(TransferAckPersonChangeSend.class);

    /**
     * In both message kinds, appId and billSource tell the receiving service which app the message
     * comes from and which transfer bill entity it refers to.
     */
    private static final String APPID_HDM = "hdm";
    private static final String BILL_SOURCE = "hdm_transferbasebill";
    private static final String PERCHG_RECORD_QUEUE = "hpfs_chgrecord_queue";
    private static final String PERCHG_QUEUE = "hpfs_perchg_queue";

    private TransferAckPersonChangeSend() {
    }

    /**
     * 通知人事异动服务调动单的状态变化（新增、终止等）
     */
    public static void sendNoticePersonChangeMsg(DynamicObject transferBill, Integer operateType) {
        // The ids are read with getString, so the map holds strings here, while the effect message
        // sets Long ids through typed setters.
        Map<String, Object> reqMap = new HashMap<>(16);
        reqMap.put("operation", operateType);
        reqMap.put("actionId", transferBill.getLong("affaction_id"));
        reqMap.put("personId", transferBill.getString("person_id"));
        reqMap.put("employeeId", transferBill.getString("bemployee_id"));
        // The managing scope id is read through the reference path bmanagescope.id, while the
        // other ids use the _id property form.
        reqMap.put("managingScopeId", transferBill.getString("bmanagescope.id"));
        reqMap.put("depEmpId", transferBill.getString("bdepemp_id"));
        reqMap.put("billId", transferBill.getString("id"));
        reqMap.put("billNo", transferBill.getString("billno"));
        reqMap.put("appId", APPID_HDM);
        reqMap.put("billSource", BILL_SOURCE);
        Date effectDate = getEffectDate(transferBill);
        // The date travels as epoch milliseconds, and it is null when the bill has neither date.
        reqMap.put("bsed", effectDate == null ? null : effectDate.getTime());
        String msg = JSONObject.toJSONString(reqMap);
        LOGGER.info("sendNoticePersonChangeMsg, the billId is : [{}], the msg is : [{}]", transferBill.getLong("id"), msg);
        publish(msg, PERCHG_RECORD_QUEUE);
    }

    /**
     * 调动单生效：发送人事异动生效消息
     */
    public static void sendAckPersonChangeMsg(DynamicObject transferBill, Integer operateType) {
        PerChgParam param = new PerChgParam();
        param.setAppId(APPID_HDM);
        // The operator is the current user of the request context, so this method needs an active
        // request context.
        param.setUserId(RequestContext.get().getCurrUserId());
        PerChgBizInfo bizInfo = new PerChgBizInfo();
        bizInfo.setActionId(transferBill.getLong("affaction_id"));
        bizInfo.setBillId(transferBill.getLong("id"));
        bizInfo.setBillNo(transferBill.getString("billno"));
        bizInfo.setBillSource(BILL_SOURCE);
        bizInfo.setOldErfileId(transferBill.getLong("ermanfile_id"));
        bizInfo.setOldPersonId(transferBill.getLong("person_id"));
        bizInfo.setOldEmployeeId(transferBill.getLong("bemployee_id"));
        bizInfo.setOldComempId(transferBill.getLong("bcmp_id"));
        bizInfo.setOldDepempId(transferBill.getLong("bdepemp_id"));
        bizInfo.setBsed(getEffectDate(transferBill));
        // dataRow maps the bill entity to this one bill id, and the list holds exactly one biz
        // info, so each message covers a single bill.
        Map<String, List<Long>> dataRow = new HashMap<>(2);
        dataRow.put(BILL_SOURCE, Collections.singletonList(transferBill.getLong("id")));
        bizInfo.setDataRow(dataRow);
        List<PerChgBizInfo> bizInfoList = new ArrayList<>(1);
        bizInfoList.add(bizInfo);
        param.setBizInfoList(bizInfoList);

        // operatetype and billdata are the two keys of the outer message; the PerChgParam becomes
        // a nested JSON object under billdata.
        Map<String, Object> msg = new HashMap<>(4);
        msg.put("operatetype", operateType);
        msg.put("billdata", param);
        String msgText = JSONObject.toJSONString(msg);
        LOGGER.info("sendAckPersonChangeMsg, the billId is : [{}], the msg is : [{}]", transferBill.getLong("id"), msgText);
        publish(msgText, PERCHG_QUEUE);
    }

    /**
     * 实际调动日期优先，没有时取调动日期
     */
    private static Date getEffectDate(DynamicObject transferBill) {
        // Example: when realitydate is set, it wins. When realitydate is empty and transferdate is
        // set, transferdate is used. When both are empty, the result is null.
        Date realityDate = transferBill.getDate("realitydate");
        return realityDate != null ? realityDate : transferBill.getDate("transferdate");
    }

    private static void publish(String msg, String queueName) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("hr", queueName);
        // close runs in finally, so the publisher is released even when publish throws; the
        // exception still propagates to the caller.
        try {
            publisher.publish(msg);
        } finally {
            publisher.close();
        }
    }
}
