/*
 * Carries bills through effect and delay steps toward personnel change. effectReg and delayReg
 * read each bill's affaction.isnewchgaction flag. When it is true, they hand the bills to an HPFS
 * template handler that saves a message. Otherwise they build a PerChgParam holding one
 * PerChgBizInfo, serialize it with fastjson and publish it on hpfs_perchg_queue. Array and list
 * overloads fan out to the single-bill methods, except that the list forms of effectReg and
 * delayReg route the whole list by the first bill's flag. updateReg instead triggers a
 * process-status sync through RegMQHelper.
 */
package kd.hr.hdm.business.reg.domain.service.impl.bill;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hdm.business.mq.sender.RegMQHelper;
import kd.hr.hdm.business.reg.RegEffectHPFSTemplateHandler;
import kd.hr.hdm.business.reg.RegWaitEffectHPFSTemplateHandler;
import kd.hr.hdm.business.reg.domain.repository.database.RegExamResultRepository;
import kd.hr.hdm.business.reg.domain.repository.database.RegProcessRepository;
import kd.hr.hdm.business.reg.domain.service.bill.IPersonAboutService;
import kd.hr.hdm.business.reg.domain.service.bill.IRegEffectService;
import kd.hr.hdm.common.reg.constants.RegActionConstants;
import kd.hr.hdm.common.transfer.util.ObjectUtils;
import kd.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.hr.hpfs.business.perchg.bizentity.PerChgParam;

/**
 * hr-hdm-business
 * 到职生效服务
 */
public class RegEffectServiceImpl implements IRegEffectService {
    private static final Log LOGGER = LogFactory.getLog(RegEffectServiceImpl.class);

    /**
     * Set as the result callback queue on messages built by effectRegOld.
     */
    private static final String HDM_REG_PERCHG_RESULT_QUEUE = "hdm_reg_perchg_result_queue";

    /**
     * Target of every message sendMQMessage publishes, from both effectRegOld and delayReg.
     */
    private static final String HPFS_PERCHG_QUEUE = "hpfs_perchg_queue";

    @Override
    public void effectReg(DynamicObject regBill) {
        // When true, a one-element array goes to the handler's synchronous save. When false,
        // control falls through to effectRegOld.
        if (regBill.getBoolean("affaction.isnewchgaction")) {
            // 新人事异动标准，保存生效消息
            RegEffectHPFSTemplateHandler.getInstance().saveHPFSEffectMessage(new DynamicObject[]{regBill});
        } else {
            effectRegOld(regBill);
        }
    }

    /**
     * Builds one PerChgBizInfo for the bill and publishes it. A KDException is logged and
     * rethrown, so the caller sees the error and the final "sent" line is not logged.
     */
    public void effectRegOld(DynamicObject regBill) {
        LOGGER.info("Starting to effect reg " + regBill.getString("id"));
        // 组装人事异动参数后，通过MQ发送给人事
        try {
            Long billId = regBill.getLong("id");
            PerChgParam perChgParam = new PerChgParam();
            perChgParam.setAppId("hdm");
            perChgParam.setUserId(1L);

            List<PerChgBizInfo> bizInfoList = new ArrayList<>();
            PerChgBizInfo perChgBizInfo = new PerChgBizInfo();
            perChgBizInfo.setActionId(regBill.getLong("affaction.id"));
            perChgBizInfo.setBillId(billId);
            perChgBizInfo.setBillNo(regBill.getString("billno"));
            perChgBizInfo.setBillSource("hdm_regbasebill");
            // 人员id
            perChgBizInfo.setOldPersonId(regBill.getLong("person.id"));
            // 雇佣关系id
            perChgBizInfo.setOldEmployeeId(regBill.getLong("bemployee.id"));
            // 人事档案
            Map<String, Object> erManFile = (Map) HRMServiceHelper
                    .invokeHRService("hspm", "IHSPMService", "getErmanfile", new Object[] { regBill.getLong("ermanfile.id") });
            // 单位
            perChgBizInfo.setOldComempId((Long) erManFile.get("cmpemp_id"));
            // 部门
            perChgBizInfo.setOldDepempId((Long) erManFile.get("depemp_id"));
            // 生效日期
            perChgBizInfo.setBsed(regBill.getDate("effectdate"));
            // 需要更新的数据
            Map<String, List<Long>> dataRow = new HashMap<>();
            // 试用期数据，生成轨迹
            long employeeId = regBill.getLong("bemployee.id");
            // Both trial-period lookups use the same employee id. Each id list is stored under the
            // entity name it was queried with, so the dataRow keys match the second argument of
            // buildTrailsPKs.
            List<Long> trialPeriodIds = IPersonAboutService.getInstance().buildTrailsPKs(employeeId, "hrpi_trialperiod");
            List<Long> trialPeriodRstIds = IPersonAboutService.getInstance().buildTrailsPKs(employeeId, "hrpi_trialperiodrst");
            dataRow.put("hrpi_trialperiod", trialPeriodIds);
            dataRow.put("hrpi_trialperiodrst", trialPeriodRstIds);
            // 单据id
            dataRow.put("hdm_regbasebill", Collections.singletonList(regBill.getLong("id")));

            Long processId = RegProcessRepository.getInstance().queryPK(regBill.getLong("bemployee.id"));
            // 到职流程信息
            dataRow.put("hdm_regprocess", Collections.singletonList(processId));
            // 试用期结果
            Long examId = RegExamResultRepository.getInstance().queryPK(employeeId);
            // hdm_regexamresult is the only optional key. When no exam result is found it is left
            // out, so dataRow carries four entries instead of five.
            if (!ObjectUtils.isEmpty(examId)) {
                dataRow.put("hdm_regexamresult", Collections.singletonList(examId));
            }

            perChgBizInfo.setDataRow(dataRow);
            bizInfoList.add(perChgBizInfo);

            // 封装param参数
            perChgParam.setBizInfoList(bizInfoList);
            perChgParam.setResultCallBackQueue(HDM_REG_PERCHG_RESULT_QUEUE);

            // 发送MQ消息
            Map<String, Object> params = new HashMap<>();
            // The params map becomes the message body with the keys operatetype and billdata. It
            // is serialized once for the log and again for publishing, so the logged text matches
            // what is sent.
            params.put("operatetype", 1020);
            params.put("billdata", perChgParam);
            LOGGER.info(String.format("send to perchg:%s", JSONObject.toJSONString(params)));
            sendMQMessage(JSONObject.toJSONString(params));
        } catch (KDException exception) {
            LOGGER.error(exception.getMessage());
            throw exception;
        }
        LOGGER.info("The bill id " + regBill.getString("id") + " have sent MQ_message to personChange ");
    }

    /**
     * A new publisher is created for each message and closed in finally, so it is released even
     * when publish throws. The exception still propagates, and effectRegOld and delayReg log it
     * only if it is a KDException.
     */
    private void sendMQMessage(String params) {
        // 发送消息
        MessagePublisher pub = MQFactory.get().createSimplePublisher("hr", HPFS_PERCHG_QUEUE);
        try {
            pub.publish(params);
        } finally {
            pub.close();// 释放publisher
        }
    }

    /**
     * 生效动作
     * @param regBills 入职单据
     */
    @Override
    public void effectReg(DynamicObject[] regBills) {
        // Each bill goes through the single-bill effectReg, so its own flag picks its route. An
        // exception from one bill stops the stream, and later bills are not processed.
        Arrays.stream(regBills).forEach(this::effectReg);
    }


    @Override
    public void effectReg(List<DynamicObject> regBills) {
        // The first bill's flag decides for the whole list, so the list must be non-empty. For
        // example, [true, false] sends both bills to the async handler. With [false, true], each
        // bill reaches the single-bill effectReg, where the second bill's own flag routes it to
        // the synchronous handler.
        if (regBills.get(0).getBoolean("affaction.isnewchgaction")) {
            // 新人事异动标准，异步保存生效消息
            RegEffectHPFSTemplateHandler.getInstance().saveHPFSEffectMessageAsync(regBills.toArray(new DynamicObject[0]));
        } else {
            regBills.forEach(this::effectReg);
        }

    }

    /**
     * 更新单据状态
     * @param billObjs
     */
    @Override
    public void updateReg(DynamicObject[] billObjs) {
        // Null or empty arrays return with no work. The list overload below has no such guard.
        if (billObjs == null || billObjs.length == 0) {
            return;
        }
        Arrays.stream(billObjs).forEach(this::updateReg);
    }

    @Override
    public void updateReg(List<DynamicObject> billObjs) {
        billObjs.forEach(this::updateReg);
    }

    /**
     * 同步到职流程状态
     * @param billObj 到职单
     */
    @Override
    public void updateReg(DynamicObject billObj) {
        LOGGER.info("Starting to update reg  status" + billObj.getString("id"));
        try {
            // The sync is keyed by the bill's ermanfile id rather than the bill id. Any exception
            // is logged and not rethrown, so the array and list overloads continue with the next
            // bill.
            RegMQHelper.getInstance().syncProcessStatus(billObj.getLong("ermanfile.id"), true,false);
        } catch (Exception e) {
            LOGGER.error("syncProcessStatus error", e);
        }
        LOGGER.info("The bill id " + billObj.getString("id") + " have sent MQ_message to personChange ");
    }

    @Override
    public void delayReg(DynamicObject[] billObjs) {
        // There is no null or empty guard and no first-bill routing here. Each bill's own flag
        // chooses its path in the single-bill delayReg.
        Arrays.stream(billObjs).forEach(this::delayReg);
    }

    @Override
    public void delayReg(List<DynamicObject> billObjs) {
        if (billObjs == null || billObjs.size() == 0) {
            return;
        }
        // As in the list form of effectReg, the first bill's flag routes the whole list. The guard
        // above keeps get(0) from running on an empty list.
        if (billObjs.get(0).getBoolean("affaction.isnewchgaction")) {
            // 新人事异动标准，异步保存消息
            RegWaitEffectHPFSTemplateHandler.getInstance().saveHPFSEffectMessageAsync(billObjs.toArray(new DynamicObject[0]));
        } else {
            billObjs.forEach(this::delayReg);
        }
    }

    @Override
    public void delayReg(DynamicObject billObj) {
        if (billObj.getBoolean("affaction.isnewchgaction")) {
            // 新人事异动标准，保存消息
            RegWaitEffectHPFSTemplateHandler.getInstance().saveHPFSEffectMessage(new DynamicObject[]{billObj});
            // Returning here keeps the template-handler path from also building and publishing an
            // MQ message.
            return;
        }
        LOGGER.info("Starting to delay reg " + billObj.getString("id"));
        // 组装延期参数后，通过MQ发送给人事
        try {
            Long billId = billObj.getLong("id");
            PerChgParam perChgParam = new PerChgParam();
            perChgParam.setAppId("hdm");
            perChgParam.setUserId(1L);

            List<PerChgBizInfo> bizInfoList = new ArrayList<>();
            PerChgBizInfo perChgBizInfo = new PerChgBizInfo();
            // The action id comes from a fixed constant, not from the bill's affaction as in
            // effectRegOld, and the effect date set below is the current time rather than the
            // bill's effectdate.
            perChgBizInfo.setActionId(RegActionConstants.REG_DELAY_ACTION_ID);
            perChgBizInfo.setBillId(billId);
            perChgBizInfo.setBillNo(billObj.getString("billno"));
            perChgBizInfo.setBillSource("hdm_regbasebill");
            // 人员id
            perChgBizInfo.setOldPersonId(billObj.getLong("person.id"));
            // 雇佣关系id
            perChgBizInfo.setOldEmployeeId(billObj.getLong("bemployee.id"));
            // 人事档案
            Map<String, Object> erManFile = (Map) HRMServiceHelper.invokeHRService("hspm", "IHSPMService",
                    "getErmanfile", new Object[]{billObj.getLong("ermanfile.id")});
            // 单位
            perChgBizInfo.setOldComempId((Long) erManFile.get("cmpemp_id"));
            // 部门
            perChgBizInfo.setOldDepempId((Long) erManFile.get("depemp_id"));
            // 生效日期
            perChgBizInfo.setBsed(new Date());
            // 需要更新的数据
            Map<String, List<Long>> dataRow = new HashMap<>(1);
            // 试用期数据
            List<Long> empTrials = IPersonAboutService.getInstance().buildTrailsPKs(billObj.getLong("bemployee.id"), "hrpi_trialperiod");
            // Delay messages carry only two dataRow keys, hrpi_trialperiod and hdm_regbasebill,
            // against up to five in effectRegOld.
            dataRow.put("hrpi_trialperiod", empTrials);
            dataRow.put("hdm_regbasebill", Collections.singletonList(billObj.getLong("id")));

            perChgBizInfo.setDataRow(dataRow);
            bizInfoList.add(perChgBizInfo);

            // Unlike effectRegOld, no result callback queue is set on this parameter.
            perChgParam.setBizInfoList(bizInfoList);

            // 发送MQ消息
            Map<String, Object> params = new HashMap<>(2);
            params.put("operatetype", 1020);
            params.put("billdata", perChgParam);
            LOGGER.info(String.format("send to perchg:%s", JSONObject.toJSONString(params)));
            sendMQMessage(JSONObject.toJSONString(params));
        } catch (KDException exception) {
            LOGGER.error(exception.getMessage());
            throw exception;
        }
        LOGGER.info("The bill id " + billObj.getString("id") + " have sent MQ_message to personChange ");
    }
}
