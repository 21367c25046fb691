/*
 * Builds and publishes person-change messages for part-time apply bills and part-time end bills,
 * and checks those bills against other personnel changes already in progress. The save-and-effect
 * paths look at the first bill's action flag and route the whole batch either to a template
 * handler or to the old path. The old path wraps each bill in a PerChgParam holding one
 * PerChgBizInfo, serializes it with fastjson and publishes it to hpfs_perchg_queue, naming
 * hdm_part_perchg_queue for the result. The history-record methods publish flat maps to
 * hpfs_chgrecord_queue instead. Cross validation builds one param map per bill and asks
 * IParttimePersonalChangeService; dealCrossValidate then turns the returned entries into a ban
 * error or a warning confirm on a DataValidate context.
 */
package kd.hr.hdm.business.domain.parttime;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.parttime.external.IParttimePersonalChangeService;
import kd.hr.hdm.business.domain.parttime.validate.ParttimeValidateHelper;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.parttime.enums.ValidateRangeEnum;
import kd.hr.hdm.common.transfer.util.ObjectUtils;
import kd.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.hr.hpfs.business.perchg.bizentity.PerChgParam;
import kd.hr.hpfs.common.perchg.PerChgBizOperateType;

/**
 * Holds only static helpers and constants, so there is no shared mutable state. Every publish goes
 * through sendMQMessage.
 */
public class PerChgBizUtils {
    /**
     * Each message method logs a start and an end line per bill id, so a failed bill can be found
     * in the log between its start and end lines.
     */
    private static final Log LOGGER = LogFactory.getLog(PerChgBizUtils.class);
    /**
     * Passed as the result-callback queue on every PerChgParam built by the old-path methods.
     */
    private static final String HDM_PART_PERCHG_QUEUE = "hdm_part_perchg_queue";
    /**
     * Key in each cross-validation entry whose value is the range code compared against the two
     * codes below.
     */
    private static final String KEY_CROSSVALIDATERANGE = "crossValidNoti";
    private static final String KEY_BILLNO = "billNo";
    private static final String KEY_ACTIONNAME = "actionName";
    /**
     * Warning code: matching entries are collected into warnMsg and end as a confirm prompt.
     */
    private static final String CROSSVALIDATERANGE_WARN = "2";
    /**
     * Ban code: matching entries are collected into errorMsg and end as a validation error.
     * Entries with any other code add nothing to either message.
     */
    private static final String CROSSVALIDATERANGE_BAN = "3";

    /**
     * 兼职保存生效异步消息
     */
    public static void personChangeOfPart(DynamicObject[] bills) {
        // A null or empty array returns at once, before bills[0] is read.
        if (bills == null || bills.length < 1) {
            return;
        }
        // Only the first bill's flag is read, so every bill in the array goes down the same path.
        // A batch that mixes both kinds is routed by its first element.
        boolean isnewchgaction = bills[0].getBoolean("affaction.isnewchgaction");
        if(isnewchgaction){
            //走新人事异动处理
            ParttimeHPFSTemplateHandler.getInstance().saveHPFSEffectMessageAsync(bills);
        } else {
            personChangeOfPartOld(bills);
        }
    }

    /**
     * 兼职终止保存生效异步消息
     */
    public static void personChangeOfEndPart(DynamicObject[] bills) {
        // As in personChangeOfPart, the first bill decides the route for the whole array.
        boolean isnewchgaction = bills[0].getBoolean("affaction.isnewchgaction");
        if(isnewchgaction){
            //走新人事异动处理
            ParttimeEndHPFSTemplateHandler.getInstance().saveHPFSEffectMessageAsync(bills);
        } else {
            personChangeOfEndPartOld(bills);
        }
    }

    /**
     * 兼职保存生效异步消息
     */
    public static void personChangeOfPartOld(DynamicObject[] bills) {
        // Sends one message per bill, not one per batch. A failure in one bill is logged and the
        // loop moves on to the next bill.
        for (DynamicObject bill : bills) {
            LOGGER.info("personChangeOfPart:{} start", bill.getString("id"));

            try {
                final Long billId = bill.getLong("id");
                // Entry rows keep their number in ebillno, while header bills use billno. The
                // choice rests on the entity type's string form being exactly "entryentity".
                String billno = "entryentity".equals(bill.getDataEntityType().toString()) ? bill.getString("ebillno") : bill.getString("billno");

                // 1.创建PerChgParam
                // appId \ userId
                PerChgParam perChgParam = new PerChgParam();
                perChgParam.setAppId("hdm");
                // The user id comes from the current request context, so this must run inside a
                // request that has a user.
                perChgParam.setUserId(RequestContext.get().getCurrUserId());

                // 2.创建BizInfoList
                List<PerChgBizInfo> bizInfoList = new ArrayList<>();
                PerChgBizInfo perChgBizInfo = new PerChgBizInfo();
                // actionId
                Long actionId = HRDyObjectPropUtil.getId(bill.getDynamicObject("affaction"));
                perChgBizInfo.setActionId(actionId);
                // billId
                perChgBizInfo.setBillId(billId);

                // 原hrpi人员信息
                // oldPerson、oldErfiles（对应人员档案）
                perChgBizInfo.setOldErfileId(HRDyObjectPropUtil.getId(bill.getDynamicObject("partperson")));
                // The erfile id comes from partperson, while the person, employee,
                // company-employment and department-employment ids come from the bill's primary
                // fields.
                perChgBizInfo.setBillNo(billno);
                perChgBizInfo.setBillSource("hdm_parttimeapplybill");
                perChgBizInfo.setOldPersonId(HRDyObjectPropUtil.getId(bill.getDynamicObject("person")));
                perChgBizInfo.setOldEmployeeId(HRDyObjectPropUtil.getId(bill.getDynamicObject("primaryemployee")));
                perChgBizInfo.setOldComempId(HRDyObjectPropUtil.getId(bill.getDynamicObject("primarycmpemp")));
                perChgBizInfo.setOldDepempId(HRDyObjectPropUtil.getId(bill.getDynamicObject("primarydepemp")));
                // bsed
                perChgBizInfo.setBsed(bill.getDate("effectdate"));
                // 设置extDatas扩展数据  key:数据实体标识  value:对应数据实体的单据ID集合
                Map<String, List<Long>> dataRow = new HashMap<>(16);
                // The data row maps the apply-bill entity to a one-element list holding this
                // bill's id, so one message always covers one bill.
                dataRow.put("hdm_parttimeapplybill", Collections.singletonList(bill.getLong("id")));
                perChgBizInfo.setDataRow(dataRow);

                bizInfoList.add(perChgBizInfo);
                perChgParam.setBizInfoList(bizInfoList);
                // Set after the biz list is attached. Both must be present before the param is
                // serialized below.
                perChgParam.setResultCallBackQueue(HDM_PART_PERCHG_QUEUE);

                // 3.发送消息参数封装
                Map<String, Object> params = new HashMap<>(16);
                // operatetype是一个类型码 \ billdata
                params.put("operatetype", PerChgBizOperateType.CHGOPERATION_ADDNEWANDEFFECT.getCode());
                // The PerChgParam object is put into the map and serialized as a nested JSON
                // object along with the operation code.
                params.put("billdata", perChgParam);

                // 4.异步消息发送
                LOGGER.info("personChangeOfPart params：{}", JSONObject.toJSONString(params));
                // The same JSON string is logged and then published. Only KDException is caught
                // below, so any other exception leaves the loop and the remaining bills are not
                // sent.
                sendMQMessage(JSONObject.toJSONString(params), "hpfs_perchg_queue");
            } catch (KDException exception) {
                LOGGER.error("personChangeOfPart error", exception);
            }
            LOGGER.info("personChangeOfPart:{} end", bill.getString("id"));
        }
    }

    /**
     * 兼职历史记录保存
     */
    public static void personChangeRecord(DynamicObject[] bills, PerChgBizOperateType operateType) {
        // Unlike the save path, this sends a flat map with no PerChgParam wrapper. The caller
        // picks the operation code.
        for (DynamicObject bill : bills) {
            LOGGER.info("personChangeRecord:{} start", bill.getString("id"));

            try {
                // 1.发送消息参数封装
                Map<String, Object> params = new HashMap<>(16);
                // operation使用operateType
                params.put("operation", operateType.getCode());
                // actionId \ personId \ employeeId \ managingScopeId \ depEmpId
                params.put("actionId", HRDyObjectPropUtil.getId(bill.getDynamicObject("affaction")));
                // These ids are read from the bill's primary employment fields, matching the
                // fields used by personChangeOfPartOld.
                params.put("personId", HRDyObjectPropUtil.getId(bill.getDynamicObject("person")));
                params.put("employeeId", HRDyObjectPropUtil.getId(bill.getDynamicObject("primaryemployee")));
                params.put("managingScopeId", HRDyObjectPropUtil.getId(bill.getDynamicObject("primarycmpemp")));
                params.put("depEmpId", HRDyObjectPropUtil.getId(bill.getDynamicObject("primarydepemp")));
                // billId \ billNo \ billSource
                params.put("billId", bill.getLong("id"));
                // The same ebillno versus billno choice as the save path, but here the type comes
                // from getDynamicObjectType.
                params.put("billNo", "entryentity".equals(bill.getDynamicObjectType().toString()) ? bill.getString("ebillno") : bill.getString("billno"));
                // 此appId是子app的id
                params.put("appId", "hdm");
                params.put("billSource", "hdm_parttimeapplybill");
                // bsed
                params.put("bsed", bill.getDate("effectdate"));

                // 2.异步消息发送
                LOGGER.info("personChangeRecord params：{}", JSONObject.toJSONString(params));
                // History records go to hpfs_chgrecord_queue, not to the person-change queue.
                sendMQMessage(JSONObject.toJSONString(params), "hpfs_chgrecord_queue");
            } catch (KDException exception) {
                LOGGER.error("personChangeRecord error", exception);
            }
            LOGGER.info("personChangeRecord:{} end", bill.getString("id"));
        }
    }

    /**
     * 兼职终止历史记录
     */
    public static void personChangeRecordPartEnd(DynamicObject[] bills, PerChgBizOperateType operateType) {
        // The end-bill version of personChangeRecord. Its ids come from the b-prefixed fields of
        // the end bill, and bsed is one day after the end date.
        for (DynamicObject bill : bills) {
            LOGGER.info("personChangeRecordPartEnd:{} start", bill.getString("id"));

            try {
                // 1.发送消息参数封装
                Map<String, Object> params = new HashMap<>(16);
                // operation使用operateType
                params.put("operation", operateType.getCode());

                // actionId \ personId \ employeeId \ managingScopeId \ depEmpId
                Long actionId = HRDyObjectPropUtil.getId(bill.getDynamicObject("affaction"));
                params.put("actionId", actionId);
                // The ids are read through dotted property paths, so a null reference yields
                // whatever bill.get returns for that path.
                params.put("personId", bill.get("person.id"));
                params.put("employeeId", bill.get("bemployee.id"));
                params.put("managingScopeId", bill.get("bcmpemp.id"));
                params.put("depEmpId", bill.get("bdepemp.id"));
                // billId \ billNo \ billSource
                params.put("billId", bill.getLong("id"));
                // End bills always use billno; there is no entry-row variant here.
                params.put("billNo", bill.getString("billno"));
                params.put("appId", "hdm");
                // The bsed set below is enddate plus one day: an end date on the 10th gives a bsed
                // on the 11th, so the record starts the day after the part-time job ends.
                params.put("billSource", "hdm_parttimeendbill");
                // bsed
                params.put("bsed", HRDateTimeUtils.addDay(bill.getDate("enddate"), 1L));

                // 2.异步消息发送
                LOGGER.info("personChangeOfPart params：{}", JSONObject.toJSONString(params));
                // Published to the same history queue as personChangeRecord, but with billSource
                // set to the end bill.
                sendMQMessage(JSONObject.toJSONString(params), "hpfs_chgrecord_queue");
            } catch (KDException exception) {
                LOGGER.error("personChangeRecordPartEnd error", exception);
            }
            LOGGER.info("personChangeRecordPartEnd:{} end", bill.getString("id"));
        }
    }

    /**
     * 兼职终止保存生效异步消息
     */
    public static void personChangeOfEndPartOld(DynamicObject[] bills) {
        // Builds the same message shape as personChangeOfPartOld, but from end-bill fields, and
        // with bsed set to the day after enddate.
        for (DynamicObject bill : bills) {
            LOGGER.info("personChangeOfEndPart:{} start", bill.getString("id"));

            try {
                // Read before billId here, but the order does not matter; both are only copied
                // into the biz info.
                Long actionId = HRDyObjectPropUtil.getId(bill.getDynamicObject("affaction"));
                final Long billId = bill.getLong("id");

                // 1.创建PerChgParam
                // appId \ userId
                PerChgParam perChgParam = new PerChgParam();
                perChgParam.setAppId("hdm");
                perChgParam.setUserId(RequestContext.get().getCurrUserId());

                // 2.创建BizInfoList
                List<PerChgBizInfo> bizInfoList = new ArrayList<>();
                PerChgBizInfo perChgBizInfo = new PerChgBizInfo();
                perChgBizInfo.setActionId(actionId);
                perChgBizInfo.setBillId(billId);
                // 原hrpi人员信息
                // oldPerson、oldErfiles（对应人员档案）
                Long partfileId = (Long)bill.get("partfile.id");
                perChgBizInfo.setOldErfileId(partfileId);
                perChgBizInfo.setBillNo(bill.getString("billno"));
                perChgBizInfo.setBillSource("hdm_parttimeendbill");
                perChgBizInfo.setOldPersonId((Long)bill.get("person.id"));
                perChgBizInfo.setOldComempId((Long)bill.get("bcmpemp.id"));
                perChgBizInfo.setOldEmployeeId((Long)bill.get("bemployee.id"));
                // The b-prefixed company, employee and department-employment ids feed the
                // old-state fields of the biz info.
                perChgBizInfo.setOldDepempId((Long)bill.get("bdepemp.id"));
                // bsed 为终止日期的次日
                perChgBizInfo.setBsed(HRDateTimeUtils.addDay(bill.getDate("enddate"), 1L));

                // 设置extDatas扩展数据  key:数据实体标识  value:对应数据实体的单据ID集合
                Map<String, List<Long>> dataRow = new HashMap<>(1);
                // The data row names the end-bill entity, so the callback can map the result back
                // to hdm_parttimeendbill.
                dataRow.put("hdm_parttimeendbill", Collections.singletonList(bill.getLong("id")));
                perChgBizInfo.setDataRow(dataRow);

                bizInfoList.add(perChgBizInfo);
                perChgParam.setBizInfoList(bizInfoList);
                // The result queue is shared with the apply path, so results for apply and end
                // bills arrive on the same queue.
                perChgParam.setResultCallBackQueue(HDM_PART_PERCHG_QUEUE);

                // 3.发送消息参数封装
                Map<String, Object> params = new HashMap<>(2);
                // operatetype是一个类型码   billdata
                params.put("operatetype", PerChgBizOperateType.CHGOPERATION_ADDNEWANDEFFECT.getCode());
                // The operation code is the same add-and-effect code the apply path sends.
                params.put("billdata", perChgParam);

                // 4.异步消息发送
                LOGGER.info("personChangeOfEndPart params：{}", JSONObject.toJSONString(params));
                // Serialized once for the log and once for publishing; both strings hold the same
                // content.
                sendMQMessage(JSONObject.toJSONString(params), "hpfs_perchg_queue");
            } catch (KDException exception) {
                LOGGER.error("personChangeOfEndPart error", exception);
            }
            LOGGER.info("personChangeOfEndPart:{} end", bill.getString("id"));
        }
    }

    /**
     * 人员单人操作交叉校验
     *
     * @param parttimeBill 操作主单实体，需要包含人员主档、单据编号、单据主键、生效日期
     * @return 有交叉校验需要处理时返回交叉数据，反之返回空集合
     */
    public static List<Map<String, Object>> singleCrossValidate(DynamicObject parttimeBill) {
        // 封装参数
        Map<String, Object> param = buildCrossValidateParam(parttimeBill);

        // 获取交叉校验结果
        return getSingleCrossValidateResult(param);
    }

    /**
     * 人员批量操作交叉校验
     *
     * @param parttimeBills 操作主单实体列表，需要包含人员主档、单据编号、单据主键、生效日期
     * @return map<parttimeBill billId, crossList>包含每一条记录的交叉校验情况， 有交叉校验会有交叉数据，反之没有
     */
    public static Map<Long, List<Map<String, Object>>> batchCrossValidate(List<DynamicObject> parttimeBills) {
        // 若兼职单为空，返回空map
        if (ObjectUtils.isEmpty(parttimeBills)) {
            // Returns a new mutable map without calling the service when the list is null or
            // empty.
            return new HashMap<>();
        }

        // 封装参数
        List<Map<String, Object>> params = parttimeBills.stream()
            .map(PerChgBizUtils::buildCrossValidateParam)
                .collect(Collectors.toList());

        // Results are keyed by bill id, so a caller looks up each bill's cross list by its id.
        return getBatchCrossValidateResult(params);
    }

    /**
     * 页面主动校验交叉数据处理
     * @param crossList 单条交叉校验结果
     * @param dataValidate 规则校验器
     * @return true 交叉校验通过，无任何禁止校验或警告校验的校验规则； false 禁止校验阻断发起或警告校验存在
     */
    public static boolean dealCrossValidate(List<Map<String, Object>> crossList, DataValidate<DynamicObject> dataValidate) {
        // 若交叉规则下无任何设置规则，不进行后续校验
        if (HRCollUtil.isEmpty(crossList)) {
            // A null or empty cross list means no rule matched, so the bill passes with nothing
            // set on the validator.
            return true;
        }

        // 根据交叉规则进行排序
        crossList.sort(new ParttimeValidateHelper.CrossRangeComparator());
        // 发起交叉校验单据的错误信息
        StringBuilder errorMsg = new StringBuilder();
        // 发起交叉校验单据的警告信息
        StringBuilder warnMsg = new StringBuilder();

        // Warn entries met before any ban are still added to warnMsg, but once errorMsg is
        // non-empty the warnings are dropped in favour of the error.
        for (Map<String, Object> crossMap : crossList) {
            // Each entry must carry the range, action name and bill number as Strings, since they
            // are cast directly.
            String crossValidateRange = (String)crossMap.get(KEY_CROSSVALIDATERANGE);
            String actionName = (String)crossMap.get(KEY_ACTIONNAME);
            String crossBillNo = (String)crossMap.get(KEY_BILLNO);

            // 【交叉单据】（单据编号）穿插其中：actionName（billno）
            StringBuilder sb = new StringBuilder().append(actionName).append("（").append(crossBillNo).append("）").append("、");

            // 禁止交叉为最高优先级，若有第一条规则就是禁止交叉，直接禁止
            if (HRStringUtils.equals(CROSSVALIDATERANGE_BAN, crossValidateRange)) {
                // Every ban entry is appended, not just the first. For example, bans A(001) and
                // B(002) produce "A（001）、B（002）、".
                errorMsg.append(sb);
            }

            // 警告交叉由于优先级低一点，需要进一步判断是否有其他禁止交叉规则（注意，规则排过序的），若存在则优先提示错误交叉
            if (errorMsg.length() < 1 && HRStringUtils.equals(CROSSVALIDATERANGE_WARN, crossValidateRange)) {
                // Because of the length check, a warn entry after any ban is skipped. With the
                // sorted list [ban X(100), warn Y(200)], only X reaches a message.
                warnMsg.append(sb);
            }
        }

        // A ban takes precedence over warnings. In both branches substring drops the trailing "、"
        // separator, so "X（100）、" becomes "X（100）".
        if (errorMsg.length() > 0) {
            // Note that crossList was sorted in place above, so the caller's list order has
            // changed by this point.
            buildCrossBanMessage(dataValidate, errorMsg.substring(0, errorMsg.length() - 1));
        } else if (warnMsg.length() > 0) {
            buildCrossWarnMessage(dataValidate, warnMsg.substring(0, warnMsg.length() - 1));
        } else {
            return true;
        }

        // A cross list with a ban or warn entry fails validation, either as an error or as a
        // confirm prompt, even when no entry is a ban.
        return false;
    }

    /**
     * 交叉校验-禁止校验信息
     * @param dataValidate 规则校验器
     * @param crossMsg 交叉信息
     */
    private static void buildCrossBanMessage(DataValidate<DynamicObject> dataValidate, String crossMsg) {
        // The validator's data is the bill being checked, and its type name and parent name decide
        // whether a part-time message is built.
        DynamicObject dy = dataValidate.getData();
        String name = dy.getDynamicObjectType().getName();
        // The parent name is null when the type has no parent, so only the name check can match in
        // that case.
        String parentName = dy.getDynamicObjectType().getParent() == null ? null : dy.getDynamicObjectType().getParent().getName();
        String errorMsg = null;

        // Matches either a single apply bill, or an entry whose type's parent is the batch
        // part-time bill. Any other type leaves errorMsg null, and setResult is still called with
        // it.
        if("hdm_parttimeapplybill".equals(name) || "hdm_batchparttime".equals(parentName)) {
            errorMsg = buildParttimeBanCrossMessage(dy, crossMsg);
        }

        // Sets an error result on the whole validator context, with scope "all", rather than on
        // one field.
        dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "all", errorMsg);
    }

    /**
     * 交叉校验-警告校验信息
     * @param dataValidate 规则校验器
     * @param crossMsg 交叉信息
     */
    private static void buildCrossWarnMessage(DataValidate<DynamicObject> dataValidate, String crossMsg) {
        // Mirrors buildCrossBanMessage, but sets a confirm result so the user can choose to
        // continue.
        DynamicObject dy = dataValidate.getData();
        String name = dy.getDynamicObjectType().getName();
        String parentName = dy.getDynamicObjectType().getParent() == null ? null : dy.getDynamicObjectType().getParent().getName();
        String warnMsg = null;

        if("hdm_parttimeapplybill".equals(name) || "hdm_batchparttime".equals(parentName)) {
            warnMsg = buildParttimeWarnCrossMessage(dy, crossMsg);
        }

        // A VALIDATE_CONFIRM result asks the user to confirm instead of blocking outright.
        dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_CONFIRM, "all", warnMsg);
    }

    /**
     * 兼职单交叉校验禁止提醒文案
     */
    private static String buildParttimeBanCrossMessage(DynamicObject parttimeBill, String errorMsg) {
        // The name comes from the partperson reference. In the template, %1$s is the person and
        // %2$s is the joined cross text.
        String personName = parttimeBill.getString("partperson.name");

        // loadKDString fetches the localized template under this resource key and project before
        // String.format fills in the two arguments.
        return String.format(ResManager.loadKDString("检测到“%1$s”已发生“%2$s”，不可发起兼职。", "ParttimeValidateHelper_2",
                "hr-hdm-business", new Object[0]), personName, errorMsg);
    }

    /**
     * 兼职单交叉校验警告提醒文案
     */
    private static String buildParttimeWarnCrossMessage(DynamicObject parttimeBill, String warnMsg) {
        // Uses the same name lookup as the ban text, with a different template.
        String personName = parttimeBill.getString("partperson.name");

        return String.format(ResManager.loadKDString("检测到“%1$s”已有进行中的“%2$s”，是否继续？", "ParttimeValidateHelper_7",
                "hr-hdm-business", new Object[0]), personName, warnMsg);
    }

    /**
     * 发送MQ消息
     */
    private static void sendMQMessage(String params, String mqQueue) {
        // A new publisher is created for each message in region "hr". The finally block closes it
        // even when publish throws.
        MessagePublisher pub =  MQFactory.get().createSimplePublisher("hr", mqQueue);
        try {
            pub.publish(params);
        } finally {
            // 消息发送后需要close 释放资源
            pub.close();
        }
    }

    /**
     * 封装交叉校验参数
     * @param parttimeBill 兼职单 需要包含人员主档、单据编号、单据主键、生效日期
     * @return 交叉校验参数
     */
    private static Map<String, Object> buildCrossValidateParam(DynamicObject parttimeBill) {
        // Requires both partperson and effectdate to be set; a null value fails with
        // NullPointerException where it is first dereferenced.
        Map<String, Object> param = new HashMap<>();
        DynamicObject ermanfile = parttimeBill.getDynamicObject("partperson");
        Date effectDate = parttimeBill.getDate("effectdate");
        // 区分单据号位置
        String billno = "entryentity".equals(parttimeBill.getDataEntityType().toString()) ? parttimeBill.getString("ebillno") : parttimeBill.getString("billno");
        // 单据编号
        param.put("billNo", billno);
        // 变动类型
        param.put("actionId", parttimeBill.getString("affaction.id"));
        // 生效日期
        param.put("effectTime", effectDate.getTime());
        // 人员、任职经历、管理范围、部门任职
        param.put("personId", ermanfile.getString("person.id"));
        // All four ids come from the part-time person file through getString, so they are sent as
        // strings, unlike the Long ids in the messages.
        param.put("employeeId", ermanfile.getString("employee.id"));
        param.put("managingScopeId", ermanfile.getString("cmpemp.id"));
        param.put("depEmpId", ermanfile.getString("depemp.id"));

        // batchCrossValidate maps this function over every bill in the list.
        return param;
    }

    /**
     * 单人操作业务交叉校验
     * @param param 参数
     * @return 交叉校验结果 有交叉校验会有交叉数据，反之没有
     */
    public static List<Map<String, Object>> getSingleCrossValidateResult(Map<String, Object> param) {
        LOGGER.info("getSingleCrossValidateResult param : {}", param);
        // A synchronous service call, unlike the queued messages above.
        Map<String, Object> perChgResult = IParttimePersonalChangeService.getInstance().invokerSingleCrossValidate(param);
        LOGGER.info("getSingleCrossValidateResult result : {}", perChgResult);

        // data is used only when the result map is non-empty and success is true. The cast is
        // unchecked, so the service must return a list of maps.
        if (!ObjectUtils.isEmpty(perChgResult) && (Boolean)perChgResult.get("success")) {
            return (List<Map<String, Object>>)perChgResult.get("data");
        }

        // An empty result or a failed result both give an empty list, so callers treat a failed
        // call the same as no crossings.
        return new ArrayList<>();
    }

    /**
     * 批量操作业务交叉校验
     * @param params 参数集合
     * @return 包含每一条记录的交叉校验情况 key-兼职实体的id value-交叉单据集合
     */
    public static Map<Long, List<Map<String, Object>>> getBatchCrossValidateResult(List<Map<String, Object>> params) {
        LOGGER.info("getBatchCrossValidateResult param : {}", params);
        Map<String, Object> perChgResult = IParttimePersonalChangeService.getInstance().invokerBatchCrossValidate(params);
        LOGGER.info("getBatchCrossValidateResult result : {}", perChgResult);

        if (!ObjectUtils.isEmpty(perChgResult) && (Boolean)perChgResult.get("success")) {
            // An unchecked cast: the service's data must be a map keyed by Long bill id.
            return (Map<Long, List<Map<String, Object>>>)perChgResult.get("data");
        }

        // As in the single case, a failed or empty result gives an empty map.
        return new HashMap<>();
    }
}
