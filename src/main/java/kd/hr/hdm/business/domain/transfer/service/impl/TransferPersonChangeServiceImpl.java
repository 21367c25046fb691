/*
 * Checks a transfer bill's date against the employee's other pending personnel changes, sends
 * change notices, and carries a transfer's effect, success or failure through to the bill, its
 * batch bill and its dark positions. Cross validation builds a parameter map from the bill and
 * calls PersonalChangeExternalService. It checks the returned success flag, then turns each
 * returned cross record into validator results, tips or a key/info map, and QUIT records use
 * configured prompts. The effect path reloads the bill with QUERT_FIELDS, fills class texts, the
 * HR unit and position data (possibly creating an inbound dark position), saves it, then sends the
 * effect or ack message. Success and failure reload the bill again, adjust dark positions and
 * statuses, and success also updates the batch bill inside one transaction.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.common.TipsUtil;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.handler.TransferHPFSTemplatePropertyHandler;
import kd.hr.hdm.business.domain.transfer.repository.TransferBatchRepository;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.business.domain.transfer.service.ITransferPersonChangeService;
import kd.hr.hdm.business.domain.transfer.service.external.JobExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.PersonExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.PersonalChangeExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.PositionExternalService;
import kd.hr.hdm.business.mq.sender.TransferAckPersonChangeSend;
import kd.hr.hdm.common.transfer.enums.PersonChangeOperateTypeEnum;
import kd.hr.hdm.common.transfer.enums.TransferCrossVerifyEnum;
import kd.hr.hdm.common.transfer.enums.TransferOriginatorEnum;
import kd.hr.hdm.common.transfer.enums.TransferStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferTypeEnum;
import kd.hr.hdm.common.transfer.util.ObjectUtils;
import kd.sdk.hr.hpfs.utils.RepositoryUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 调动异动集成相关实现类
 */
public class TransferPersonChangeServiceImpl implements ITransferPersonChangeService {

    private static final Log LOGGER = LogFactory.getLog(TransferPersonChangeServiceImpl.class);
    /**
     * Field list for every bill reload in this class, single and chunked. Later steps read values
     * such as transfereffectstatus, affaction.isnewchgaction, postpattern, mid and the dark
     * position straight from the reloaded object, so they depend on these names being listed here.
     */
    private static final String QUERT_FIELDS = "transferform,ajob,arealityjob,auditstatus,id,billno,person_id,bemployee_id,bdepemp_id,ermanfile_id,bmanagescope,confirmperson_id,arealitycompany,transferstatus,arealityorg,arealityposition,affaction.isnewchgaction,arealitystposition,arealitybaselocation,bcmp_id,transferdate,realitydate,transferclassify,affaction_id,bcompany,transfereffectstatus,arealitydarkpositionid,postpattern,originator,arealityrolerel,transfertype,mid,aevaluationjob,bevaluationjob,ajobclasstext,bjobclasstext,ahrbu";
    /**
     * Request and response keys of the position service: the same keys name the request parameters
     * and the fields read back from each returned data element.
     */
    private static final String KEY_ORG = "org";
    private static final String KEY_STANDARD_POSITION = "standardposition";
    private static final String KEY_JOB = "job";
    private static final String KEY_DARK_POSITION = "position";
    private static final String KEY_WORKROLE = "workrole";
    /**
     * Property path used to read the id of the actual position's work role when the post pattern
     * is "1".
     */
    private static final String KEY_WORKROLE_ID = "workrole.id";
    private static final String KEY_EFFECT = "effect";
    private static final String KEY_USER = "user";
    /**
     * Position-service result keys: "code" is compared as a string with CODE_SUCCESS, "ErrMsg" is
     * only logged, and "data" is a list whose first element holds the created position values.
     */
    private static final String KEY_RESULT_CODE = "code";
    private static final String KEY_RESULT_ERROR_MSG = "ErrMsg";
    private static final String KEY_RESULT_DATA = "data";
    /**
     * Key on each record of the batch cross result that names the bill it belongs to. It is
     * matched against billno for single bills and ebillno for batch entries to route records back
     * to their DataDiv.
     */
    private static final String KEY_BILLNOSOURCE = "billNoSource";
    private static final String CODE_SUCCESS = "200";

    /**
     * Publish number and action id put on the message that sendDisableDarkPositionMsg publishes to
     * disable a dark position.
     */
    private static final String MSGPUGNO_DISDARKPOSITION = "MP20220809000767";
    private static final Long ACTIONID_DISDARKPOSITION = 101320L;
    /**
     * Chunk size for the id "in" queries of batchGetTransferBillDataCollections.
     */
    private static final Integer MAX_COUNT = 1000;

    /**
     * Prompt ids resolved through TipsUtil.getPromptById for QUIT cross records. The scenario, the
     * bill's originator and status, or a "0" result pick one. Each text is formatted with the
     * person name, the quit effect date and the quit bill number, in that order.
     */
    private static final Long PROMPT_OUT_QUITVALID = 1393352890122414080L;
    private static final Long PROMPT_IN_QUITVALID = 1393351463236970496L;
    private static final Long PROMPT_APPLY_QUITVALID = 1568755792176253952L;
    private static final Long PROMPT_CONFIRM_QUITVALID = 1393354713050818560L;
    private static final Long PROMPT_ADD_DATE_QUITVALID = 1442607466306222080L;
    private static final Long PROMPT_EDIT_DATE_QUITVALID = 1442611772363262976L;
    private static final Long PROMPT_ALLOW_DATE_QUITVALID = 1449323106924532736L;

    @Override
    public void excutePersonChangeCrossValidate(DataDiv dataDiv) {
        // checkDataDiv already writes an "all" error with level "9" when the bill is missing, so
        // this only has to stop.
        if (!this.checkDataDiv(dataDiv)) {
            LOGGER.error("checkDataDiv result fail, ecutePersonChangeOverlapCheck exit");
            return;
        }

        DynamicObject transferBill = dataDiv.getDynamicObject();
        String billNo = transferBill.getString("billno");

        // The DataDiv overload sends billno for single bills and ebillno for batch entries, so the
        // service can echo the matching number back.
        Map<String, Object> params = buildPersonChangeOverlapCheckParam(dataDiv);
        Map<String, Object> perChgResult;
        perChgResult = PersonalChangeExternalService.getInstance().invokerPerChgCrossValidate(params);
        LOGGER.info("excutePersonChangeOverlapCheck, the billNo is : [{}],params is : [{}],perChgResult is : [{}]", billNo, params, perChgResult);


        // A null or empty response, or a false success flag, marks the whole bill with a
        // "crossinterface" error at level "9" and writes no per-record results.
        if (!this.checkPerChgCrossValidateResult(perChgResult)) {
            dataDiv.getValidatorContext().setResult("crossinterface", "Invoke crossinterface Exception.", "9");
            LOGGER.error("excutePersonChangeOverlapCheck result is error , the billId is : [{}], the result is :[{}]", billNo, perChgResult);
            return;
        }
        // Each element is one cross record carrying actionId, crossValidRes, effectTime, billNo
        // and actionName, as read by the handlers below.
        List<Map<String, Object>> crossValidates = (List<Map<String, Object>>) perChgResult.get("data");

        this.chooseCrossValidate(dataDiv, crossValidates);
    }

    @Override
    public void excuteBatchPersonChangeCrossValidate(List<DataDiv> dataDivs) {
        if (ObjectUtils.isEmpty(dataDivs)) {
            LOGGER.error("excuteBatchPersonChangeCrossValidate request param is empty");
            return;
        }

        // Index is bdepemp id, then bill number (billno or ebillno by flag), to DataDiv.
        // Collectors.toMap throws IllegalStateException if two DataDivs share the same department
        // employment and bill number.
        Map<Long, Map<String, DataDiv>> depempMap = dataDivs.stream().collect(Collectors.groupingBy(dataDiv -> {
            DynamicObject bdepemp = dataDiv.getDynamicObject().getDynamicObject("bdepemp");
            return bdepemp.getLong("id");
        }, Collectors.toMap(
                dataValidate -> {
                    //单据编号
                    if (dataValidate.getFlag() == (DataDiv.DataType.singleBill.getFlag())) {
                        return dataValidate.getDynamicObject().getString("billno");
                    }
                    //批量单据的分录单据编号
                    return dataValidate.getDynamicObject().getString("ebillno");
                },
                Function.identity()
        )));

        // One parameter map per DataDiv, all sent in a single call.
        List<Map<String, Object>> params = dataDivs.stream().map(dataDiv -> buildPersonChangeOverlapCheckParam(dataDiv)).collect(Collectors.toList());
        Map<String, Object> resultMap = PersonalChangeExternalService.getInstance().invokerBatchPerChgCrossValidate(params);

        // A failed call marks every DataDiv in the batch, because the result cannot be attributed
        // to individual bills.
        if (!this.checkPerChgCrossValidateResult(resultMap)) {
            dataDivs.forEach(dataDiv -> dataDiv.getValidatorContext().setResult("crossinterface", "Invoke crossinterface Exception.", "9"));
            LOGGER.error("invokerBatchPerChgCrossValidate result is error , the result is :[{}]", resultMap);
            return;
        }

        // The data map is keyed by department employment id, and the Long cast must match the keys
        // used in depempMap for the lookup below to hit.
        Map<Long, List<Map<String, Object>>> crossValidateMap = (Map<Long, List<Map<String, Object>>>) resultMap.get("data");
        for (Map.Entry crossValidateResult : crossValidateMap.entrySet()) {
            //不进行任何处理
            if (ObjectUtils.isEmpty(crossValidateResult.getValue())) {
                continue;
            }
            List<Map<String, Object>> crossList = (List<Map<String, Object>>) crossValidateResult.getValue();
            // Records are regrouped by their billNoSource. String.valueOf turns a missing value
            // into "null", which matches no DataDiv and is skipped below.
            Map<String, List<Map<String, Object>>> crossMap = crossList.stream().collect(Collectors.groupingBy(
                    cross -> String.valueOf(cross.get(KEY_BILLNOSOURCE)))
            );
            Long depempId = (Long) crossValidateResult.getKey();
            Map<String, DataDiv> validateMap = depempMap.get(depempId);
            for (Map.Entry cross: crossMap.entrySet()) {
                List<Map<String, Object>> crossValidates = (List<Map<String, Object>>) cross.getValue();
                DataDiv dataDiv = validateMap.get(cross.getKey().toString());

                // Groups with no records, or naming a bill that is not in this batch, are ignored.
                if (ObjectUtils.isEmpty(crossValidates) || ObjectUtils.isEmpty(dataDiv)) {
                    continue;
                }

                this.chooseCrossValidate(dataDiv, crossValidates);
            }
        }
    }

    /**
     * Dispatches on the bill's transfer type id. Bills of the one listed type only get the first
     * blocking record reported (dealBatchCrossValidate). All others get the full tip/quit handling
     * of dealCrossValidate.
     */
    private void chooseCrossValidate(DataDiv dataDiv, List<Map<String, Object>> crossValidates) {
        DynamicObject transferBill = dataDiv.getDynamicObject();
        long transferTypeId = transferBill.getLong("transfertype.id");

        if (transferTypeId == 1563784896172811264L) {
            dealBatchCrossValidate(dataDiv, crossValidates);
        } else {
            this.dealCrossValidate(dataDiv, crossValidates);
        }
    }

    @Override
    public void excutePersonChangeNotice(DynamicObject transferBill, PersonChangeOperateTypeEnum operateTypeEnum) {

        try {
            //通知前先查询一遍单据数据，查不到时使用传入的单据
            DynamicObject transferBillData = this.getTransferBillData(transferBill.getLong("id"));
            // Reloading with QUERT_FIELDS gives the message the saved field set; the caller's
            // object is used only when the bill cannot be found.
            DynamicObject transferBillTemp = null != transferBillData ? transferBillData : transferBill;
            TransferAckPersonChangeSend.sendNoticePersonChangeMsg(transferBillTemp, operateTypeEnum.getValue());
        } catch (Exception e) {
            LOGGER.error("notify person change error, the billId is :[{}], the errorMsg is :[{}]", transferBill.getLong("id"), e.getMessage());
        }

    }

    @Override
    public void excuteBatchPersonChangeNotice(List<DynamicObject> transferBills, PersonChangeOperateTypeEnum operateTypeEnum) {
        // A single bill reuses the guarded single path with its fallback. An empty list goes on to
        // the chunked query, which returns nothing, so no notice is sent.
        if (transferBills.size() == 1) {
            this.excutePersonChangeNotice(transferBills.get(0), operateTypeEnum);
            return;
        }
        Integer operate = operateTypeEnum.getValue();
        List<Long> transferIds = transferBills.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // Bills are reloaded in chunks of MAX_COUNT. Bills the query does not return get no
        // notice, and send errors here are not caught.
        List<DynamicObject> transferList = batchGetTransferBillDataCollections(transferIds);
        transferList.forEach(transfer -> TransferAckPersonChangeSend.sendNoticePersonChangeMsg(transfer, operate));
    }

    @Override
    public void excutePersonChangeEffect(Long billId, PersonChangeOperateTypeEnum operateTypeEnum) throws Exception {

        DynamicObject transferBillData = this.getTransferBillData(billId);

        if (HRObjectUtils.isEmpty(transferBillData)) {
            LOGGER.error("Transfer bill data does not exist, the billId is {}", billId);
            return;
        }
        // "1" is the value this method itself writes for bills whose action is not a new change
        // action. A repeat call while it is still set returns without sending a second message.
        if ("1".equals(transferBillData.getString("transfereffectstatus"))) {
            LOGGER.warn("the transfer billId：[{}] personnel affairs are changing, please do not repeat the operation", billId);
            return;
        }
        //过程评价序列，过程评价序列及分类
        setJobAllClass(transferBillData);
        //调动目的人力业务单元
        setAHrBu(transferBillData);

        // May call the position service and write arealityrolerel, arealitydarkpositionid and
        // arealitystposition onto the bill, so it must run before the save below.
        dealPositionInfo(transferBillData);

        boolean isNewChgation = transferBillData.getBoolean("affaction.isnewchgaction");

        // Bills with a new change action keep their effect status here; their effect is written
        // through the template handler instead.
        if (!isNewChgation) {
            transferBillData.set("transfereffectstatus", "1");
        }
        // Saved before messaging because the new-action branch of sendAckPersonChangeMsg queries
        // hdm_transferbasebill by id and must see the values just set.
        ITransferBillService.getInstance().update(Collections.singletonList(transferBillData));
        sendAckPersonChangeMsg(transferBillData, operateTypeEnum);

    }

    /**
     * Chooses the effect channel from affaction.isnewchgaction: new change actions re-query the
     * base bill and hand it to the template property handler; other bills get the ack message with
     * the operation's value.
     */
    private void sendAckPersonChangeMsg(DynamicObject transferBill, PersonChangeOperateTypeEnum operateTypeEnum) {
        //如果是新人事异动，调HPFS服务回写生效
        boolean isNewChgation = transferBill.getBoolean("affaction.isnewchgaction");
        if (isNewChgation) {
            DynamicObject[] bills = RepositoryUtils.queryDynamicObjects("hdm_transferbasebill", null, new QFilter[]{new QFilter("id", "=", transferBill.getPkValue())});
            TransferHPFSTemplatePropertyHandler.getInstance().saveHPFSEffectMessage(bills);
        } else {
            TransferAckPersonChangeSend.sendAckPersonChangeMsg(transferBill, operateTypeEnum.getValue());
        }
    }

    @Override
    public void excutePersonChangeEffectFail(Long billId) {
        LOGGER.info("excutePersonChangeEffectFail param:{}", billId);

        DynamicObject transferBillData = this.getTransferBillData(billId);

        Long darkPosition = transferBillData.getLong("arealitydarkpositionid.id");
        this.disableDarkPosition(darkPosition, billId);
        transferBillData.set("transfereffectstatus", "3");
        ITransferBillService.getInstance().update(Collections.singletonList(transferBillData));
    }

    @Override
    public void excutePersonChangeEffectSuccess(Long billId) {
        DynamicObject transferBillData = this.getTransferBillData(billId);

        transferBillData.set("transfereffectstatus", "2");
        transferBillData.set("transferstatus", "2");
        transferBillData.set("auditstatus", "H");
        // The dark position calls run before and outside the transaction. Their exceptions are
        // only logged, so the status save below still happens even if enabling or disabling fails.
        try {
            //启用调动流入方暗岗
            this.enableTransferInDarkPosition(transferBillData);
            //获取调动流出方暗岗，并将其失效
            Long darkPosition = this.getTransferOutDarkPositionId(transferBillData);

            this.disableDarkPosition(darkPosition, billId);

        } catch (Exception e) {
            LOGGER.error("update position error, the billId is: [{}], the error msg is :[{}]", transferBillData.get("id"), e.getMessage());
        }
        // The bill update and the batch-bill bookkeeping share one transaction. Any exception
        // rolls both back, is logged and is rethrown to the caller.
        TXHandle tx = TX.required();
        try {
            ITransferBillService.getInstance().update(Collections.singletonList(transferBillData));
            //批量调动，生效后更新批量单据已调数量及单据状态
            if (TransferTypeEnum.BATCH.getType().equals(transferBillData.getLong("transfertype.id"))) {
                DynamicObject batchTransferBill = TransferBatchRepository.getInstance().queryOne("entryentity.transferstatus,transferednumber,auditstatus", transferBillData.getLong("mid.id"));
                // Counts this bill as transferred; e.g. 4 becomes 5. This happens in the same
                // transaction as the bill save, so a rollback undoes both.
                batchTransferBill.set("transferednumber", batchTransferBill.getInt("transferednumber") + 1);
                TransferBatchRepository.getInstance().update(batchTransferBill);
                // Sets the batch bill's audit status to "H" once every entry is finished or
                // terminated; otherwise it is left as is.
                this.updateBatchTransferBillStatus(batchTransferBill);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            tx.setRollback(true);
            // Runtime exceptions pass through unchanged; checked ones are wrapped in
            // KDBizException carrying their message.
            throw exception instanceof RuntimeException ? (RuntimeException) exception : new KDBizException(exception.getMessage());
        } finally {
            tx.close();
        }
    }

    @Override
    public Map<String, Object> excutePerChgCrossValidate(DynamicObject transferBill, TransferCrossVerifyEnum cross) {
        Map<String, Object> result = new HashMap<>(8);
        // The "-1" initial value stays in the result only if no later branch overwrites it.
        setResultInfo(result, "-1", "Init date cross validate result." );

        Map<String, Object> params = buildPersonChangeOverlapCheckParam(transferBill);
        Map<String, Object> perChgResult;
        perChgResult = PersonalChangeExternalService.getInstance().invokerPerChgCrossValidate(params);

        if (!this.checkPerChgCrossValidateResult(perChgResult)) {
            LOGGER.error("excutePerChgCrossValidate invoke is error , the result is :[{}]", perChgResult);
            setResultInfo(result, "999", "excutePerChgCrossValidate result is error." );
            return result;
        }
        List<Map<String, Object>> crossList = (List<Map<String, Object>>) perChgResult.get("data");

        // An empty or missing data list means no crossing affairs, which falls through to key
        // "200".
        if (!CollectionUtils.isEmpty(crossList)) {
            boolean isTip= true;
            List<String> notAllowedNameList = new ArrayList<>(crossList.size());
            String personName = transferBill.getString("person.name");
            // With exactly one record, every record gets its own full message. With several,
            // non-blocking non-QUIT records are merged into one tip.
            boolean isSigle = (1 == crossList.size());

            for (Map<String, Object> validateResult : crossList) {
                // Action ids other than the QUIT one map to OTHER.
                CrossActionEnum actionEnum = CrossActionEnum.getAction(validateResult.get("actionId").toString());
                LOGGER.info("CrossValidate Interface no match actionId is : [{}]", validateResult.get("actionId").toString());
                String crossValidRes = (String) validateResult.get("crossValidRes");

                // "0" records use the confirm-style text; any other value uses a blocking text and
                // ends the loop below.
                isTip = "0".equals(crossValidRes);

                //提示不同场景下编辑调动单据时离职判断离职不通过或者交叉事务提示
                if (CrossActionEnum.QUIT == actionEnum && (isSigle || !"0".equals(crossValidRes))) {
                    handleQuitPerChgTip(result, crossValidRes, personName, validateResult, cross);
                } else {
                    // effectTime must arrive as a Long of epoch milliseconds for this cast.
                    Date quitEffectDate = new Date(((long) validateResult.get("effectTime")));
                    String quitEffect = HRDateTimeUtils.formatDate(quitEffectDate, null);
                    String actionName = (String) validateResult.get("actionName");
                    String billNo = (String) validateResult.get("billNo");
                    String msg;
                    if (isTip) {
                        // e.g. records ("A","B1") and ("C","B2") become "A（B1）" and "C（B2）",
                        // joined later into one tip.
                        if (!isSigle) {
                            notAllowedNameList.add(MessageFormat.format("{0}（{1}）", actionName, billNo));
                            continue;
                        }
                        msg = ResManager.loadKDString("员工“{0}”已处于{1}流程中，{1}日期为“{2}”，{1}单据编号为“{3}”，请确认是否发起调动。",
                                "TransferPersonChangeServiceImpl_4", "hr-hdm-business"
                        );
                    } else {
                        // Only the save-new scenario adds the hint to reselect the person; every
                        // other scenario only suggests changing the date.
                        if (TransferCrossVerifyEnum.CROSS_TRANSFERBILL_SAVE_NEW == cross) {
                            msg = ResManager.loadKDString("员工“{0}”已处于{1}流程中，{1}日期为“{2}”，{1}单据编号为“{3}”，无法发起调动，请修改调动日期或重新选择调动人员。",
                                    "TransferPersonChangeServiceImpl_5", "hr-hdm-business"
                            );
                        } else {
                            msg = ResManager.loadKDString("员工“{0}”已处于{1}流程中，{1}日期为“{2}”，{1}单据编号为“{3}”，无法发起调动，请修改调动日期。",
                                    "TransferPersonChangeServiceImpl_6", "hr-hdm-business"
                            );
                        }
                    }
                    // Each call overwrites key and info. Because the loop stops at the first
                    // blocking record, a blocking result always reflects that record.
                    setResultInfo(result, crossValidRes, MessageFormat.format(msg,
                            personName,
                            actionName,
                            quitEffect,
                            billNo));
                }

                // Stops at the first record whose result is not "0"; later records are not
                // examined.
                if (!isTip) break;
            }

            //tips 类型 多人异动合并提示
            if (isTip && !isSigle && !notAllowedNameList.isEmpty()) {
                StringBuilder perchgNameStringBuilder = new StringBuilder();
                notAllowedNameList.stream().forEach(notAllowedName -> {
                    perchgNameStringBuilder.append(notAllowedName);
                    perchgNameStringBuilder.append('、');
                });
                // Removes the trailing '、' appended after the last name; the list is known to be
                // non-empty here.
                perchgNameStringBuilder.deleteCharAt(perchgNameStringBuilder.length() - 1);
                String tipStr = MessageFormat.format(ResManager.loadKDString("检测到“{0}”已有“{1}”，请确认是否发起调动。",
                        "TransferPersonChangeServiceImpl_7", "hr-hdm-business"
                ), personName, perchgNameStringBuilder.toString());
                setResultInfo(result, "0", tipStr);
            }
            return result;
        }
        setResultInfo(result, "200", "excutePerChgCrossValidate result pass." );
        return result;
    }

    /**
     * Builds the QUIT message for a scenario. It maps the scenario to a prompt id, then swaps in
     * the allow-date prompt for "0" results except in the confirm scenario.
     */
    private void handleQuitPerChgTip(Map<String, Object> result, String crossValidRes,
                                     String personName, Map<String, Object> validateResult, TransferCrossVerifyEnum cross) {
        Long promptId = 0L;
        switch (cross) {
            case CROSS_TRANSFERBILL_SAVE_NEW:
                promptId = PROMPT_ADD_DATE_QUITVALID;
                break;
            case CROSS_TRANSFERBILL_SAVE_EDIT:
                promptId = PROMPT_EDIT_DATE_QUITVALID;
                break;
            case CROSS_TRANSFERBILL_IN:
                promptId = PROMPT_IN_QUITVALID;
                break;
            case CROSS_TRANSFERBILL_OUT:
                promptId = PROMPT_OUT_QUITVALID;
                break;
            case CROSS_TRANSFER_APPLY:
                promptId = PROMPT_APPLY_QUITVALID;
                break;
            case CROSS_CONFIRM:
                promptId = PROMPT_CONFIRM_QUITVALID;
                break;
            case CROSS_INFOCHANGE:
                // The info-change scenario shares the edit-date prompt.
                promptId = PROMPT_EDIT_DATE_QUITVALID;
                break;
            default:
                break;
        }

        // 0 marks a scenario with no prompt, reported as key "999".
        if (!promptId.equals(0L)) {
            String tipStr;
            // Confirm always uses its own prompt; e.g. a save-edit scenario with result "0" uses
            // the allow-date prompt instead of the edit-date one.
            if (!promptId.equals(PROMPT_CONFIRM_QUITVALID) && HRStringUtils.equals("0", crossValidRes)) {
                tipStr = TipsUtil.getPromptById(PROMPT_ALLOW_DATE_QUITVALID);
            } else {
                tipStr = TipsUtil.getPromptById(promptId);
            }
            Date quitEffectDate = new Date(((long) validateResult.get("effectTime")));
            String quitEffect = HRDateTimeUtils.formatDate(quitEffectDate, null);
            // The key is the record's own result, so the caller can tell an allowed quit ("0")
            // from a blocked one.
            setResultInfo(result, crossValidRes,
                    MessageFormat.format(tipStr,
                            personName,
                            quitEffect,
                            validateResult.get("billNo")));
        } else {
            setResultInfo(result, "999", "NO match prompt info errors.");
        }
    }

    @Override
    public void updateBatchTransferBillStatus(DynamicObject batchTransferBill) {
        DynamicObjectCollection transferBillEntry = batchTransferBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject item: transferBillEntry) {
            String transferStatus = item.getString("transferstatus");
            if (!(transferStatus.equals(TransferStatusEnum.TRANSFER_FINISH.getStatus()) || transferStatus.equals(TransferStatusEnum.TRANSFER_TERM.getStatus()))) {
                return;
            }
        }
        batchTransferBill.set("auditstatus", "H");
        TransferBatchRepository.getInstance().update(batchTransferBill);
    }

    /**
     * Writes the shared "key"/"info" pair, overwriting any earlier verdict in the same map.
     */
    private void setResultInfo(Map<String, Object> result, String key, String msg) {
        result.put("key", key);
        result.put("info", msg);
    }

    /**
     * Validator-context twin of excutePerChgCrossValidate. Non-QUIT results go to "transferdate"
     * with crossValidRes as their level, the blocking text is always the date-only one, and merged
     * tips go through setTips.
     */
    private void dealCrossValidate(DataDiv dataDiv, List<Map<String, Object>> crossValidates) {
        boolean isTip= true;
        List<String> notAllowedNameList = new ArrayList<>(crossValidates.size());
        DynamicObject transferBill = dataDiv.getDynamicObject();
        String personName = transferBill.getString("person.name");
        boolean isSigle = (1 == crossValidates.size());

        for (Map<String, Object> validateResult : crossValidates) {
            CrossActionEnum actionEnum = CrossActionEnum.getAction(validateResult.get("actionId").toString());
            String crossValidRes = (String) validateResult.get("crossValidRes");

            isTip = "0".equals(crossValidRes);

            // Same QUIT rule as the map-returning variant; the message is chosen from the bill's
            // status and originator rather than a scenario.
            if (CrossActionEnum.QUIT == actionEnum && (isSigle || !"0".equals(crossValidRes))) {
                this.dealQuitCrossValidate(dataDiv, validateResult);
            } else {
                Date quitEffectDate = new Date(((long) validateResult.get("effectTime")));
                String quitEffect = HRDateTimeUtils.formatDate(quitEffectDate, null);
                String actionName = (String) validateResult.get("actionName");
                String billNo = (String) validateResult.get("billNo");
                String tipStr;
                if (isTip) {
                    if (!isSigle) {
                        notAllowedNameList.add(MessageFormat.format("{0}（{1}）", actionName, billNo));
                        continue;
                    }
                    tipStr = ResManager.loadKDString("员工“{0}”已处于{1}流程中，{1}日期为“{2}”，{1}单据编号为“{3}”，请确认是否发起调动。",
                            "TransferPersonChangeServiceImpl_4", "hr-hdm-business");
                } else {
                    tipStr = ResManager.loadKDString("员工“{0}”已处于{1}流程中，{1}日期为“{2}”，{1}单据编号为“{3}”，无法发起调动，请修改调动日期。",
                            "TransferPersonChangeServiceImpl_6", "hr-hdm-business");
                }
                // crossValidRes is passed as the result level, so "0" and blocking values reach
                // the validator as given by the service.
                dataDiv.getValidatorContext().setResult("transferdate", MessageFormat.format(tipStr,
                        personName,
                        actionName,
                        quitEffect,
                        billNo), crossValidRes);
            }
            // Stops at the first blocking record; earlier records may already have written
            // results.
            if (!isTip) break;
        }

        //tips 类型 多人异动合并提示
        if (isTip && !isSigle && !notAllowedNameList.isEmpty()) {
            StringBuilder perchgNameStringBuilder = new StringBuilder();
            notAllowedNameList.stream().forEach(notAllowedName -> {
                perchgNameStringBuilder.append(notAllowedName);
                perchgNameStringBuilder.append('、');
            });
            perchgNameStringBuilder.deleteCharAt(perchgNameStringBuilder.length() - 1);
            String tipStr = MessageFormat.format(ResManager.loadKDString("检测到“{0}”已有“{1}”，请确认是否发起调动。",
                    "TransferPersonChangeServiceImpl_7", "hr-hdm-business"
            ), personName, perchgNameStringBuilder.toString());
            dataDiv.getValidatorContext().setTips("transferdate", tipStr);
        }
    }

    /**
     * 批量处理校验
     */
    private void dealBatchCrossValidate(DataDiv dataDiv, List<Map<String, Object>> crossValidates) {

        // Ignores records whose result is "0" and reports only the first other record as a
        // "transferdate" result with the date-only blocking text. QUIT actions get no special
        // prompt here.
        for (Map<String, Object> validateResult : crossValidates) {

            String crossValidRes = (String) validateResult.get("crossValidRes");
            if ("0".equals(crossValidRes)) {
                continue;
            }
            Date quitEffectDate = new Date(((long) validateResult.get("effectTime")));
            String quitTime = HRDateTimeUtils.formatDate(quitEffectDate, null);
            final String tipStr = MessageFormat.format(ResManager.loadKDString("员工“{0}”已处于{1}流程中，{1}日期为“{2}”，{1}单据编号为“{3}”，" +
                            "无法发起调动，请修改调动日期。", "TransferPersonChangeServiceImpl_6",
                    "hr-hdm-business"), dataDiv.getDynamicObject().getString("person.name"),
                    validateResult.get("actionName"), quitTime, validateResult.get("billNo"));
            dataDiv.getValidatorContext().setResult("transferdate", tipStr);
            break;
        }
    }

    /**
     * Writes the QUIT message for a validator, choosing the prompt from the bill's transfer status
     * and originator; records without a billNo write nothing.
     */
    private void dealQuitCrossValidate(DataDiv dataDiv, Map<String, Object> validateResult) {
        //处理离职
        DynamicObject transferBill = dataDiv.getDynamicObject();
        Object quitBillNo = validateResult.get("billNo");
        if (null != quitBillNo) {
            String tipstr = "";
            String quitEffect = "";

            String transferStatus = transferBill.getString("transferstatus");
            String personName = transferBill.getString("person.name");
            String crossValidRes = (String) validateResult.get("crossValidRes");
            long quitEffectTime = (long) validateResult.get("effectTime");
            Date quitEffectDate = new Date(quitEffectTime);
            quitEffect = HRDateTimeUtils.formatDate(quitEffectDate, null);
            String originalFlag = transferBill.getString("originator");
            // Transfer status "4" always uses the confirm prompt, whatever the cross result.
            if ("4".equals(transferStatus)) {
                tipstr = TipsUtil.getPromptById(PROMPT_CONFIRM_QUITVALID);
            } else {
                // Otherwise a "0" result uses the allow-date prompt and any other result follows
                // the originator. An originator outside IN, OUT, APPLY and MY leaves tipstr empty,
                // so an empty message is written.
                if (HRStringUtils.equals("0", crossValidRes)) {
                    tipstr = TipsUtil.getPromptById(PROMPT_ALLOW_DATE_QUITVALID);
                } else if (HRStringUtils.equals(TransferOriginatorEnum.IN.getOriginator(), originalFlag)) {
                    tipstr = TipsUtil.getPromptById(PROMPT_IN_QUITVALID);
                } else if (HRStringUtils.equals(TransferOriginatorEnum.OUT.getOriginator(), originalFlag)) {
                    tipstr = TipsUtil.getPromptById(PROMPT_OUT_QUITVALID);
                } else if (HRStringUtils.equals(TransferOriginatorEnum.APPLY.getOriginator(), originalFlag) ) {
                    tipstr = TipsUtil.getPromptById(PROMPT_APPLY_QUITVALID);
                } else if (HRStringUtils.equals(TransferOriginatorEnum.MY.getOriginator(), originalFlag)) {
                    tipstr = TipsUtil.getPromptById(PROMPT_EDIT_DATE_QUITVALID);
                }
            }
            dataDiv.getValidatorContext().setResult("transferdate",
                    MessageFormat.format(tipstr,
                            personName,
                            quitEffect,
                            quitBillNo), crossValidRes);
        }
    }

    /**
     * Reads the service's "success" flag. A null or empty response counts as failure; otherwise
     * the value must be a Boolean for the cast.
     */
    private boolean checkPerChgCrossValidateResult(Map<String, Object> perChgResult) {
        if (ObjectUtils.isEmpty(perChgResult)) {
            return false;
        }

        return (Boolean) perChgResult.get("success");
    }

    /**
     * Writes an "all" error at level "9" when the bill object is absent, so callers only need to
     * stop on false.
     */
    private boolean checkDataDiv(DataDiv dataDiv) {
        if (ObjectUtils.isEmpty(dataDiv) || ObjectUtils.isEmpty(dataDiv.getDynamicObject())) {
            dataDiv.getValidatorContext().setResult("all", ResManager.loadKDString("调动单据不存在。",
                    "TransferPersonChangeServiceImpl_0", "hr-hdm-business"),  "9");
            return false;
        }
        return true;
    }

    /**
     * Request for one DataDiv: single bills send billno and batch entries send ebillno, which the
     * batch path later matches via billNoSource. The other fields are read by the same paths as in
     * the DynamicObject overload.
     */
    private Map<String, Object> buildPersonChangeOverlapCheckParam(DataDiv dataDiv) {
        DynamicObject transferBill = dataDiv.getDynamicObject();
        Map<String, Object> params = new HashMap<>();
        //单据编号
        if (dataDiv.getFlag() == (DataDiv.DataType.singleBill.getFlag())) {
            params.put("billNo", transferBill.getString("billno"));
        } else {
            params.put("billNo", transferBill.getString("ebillno"));
        }
        //异动类型
        params.put("actionId", transferBill.getString("affaction.id"));
        //调动时间：优先使用【实际调动日期】字段值，如果没有，使用【调动日期】字段值
        params.put("effectTime", getTransferTimestamp(transferBill));
        //人员
        params.put("personId", transferBill.getString("person.id"));
        //员工任职信息
        params.put("employeeId", transferBill.getString("bemployee.id"));
        //管理范围
        params.put("managingScopeId", transferBill.getString("bmanagescope.id"));
        //部门任职信息
        params.put("depEmpId", transferBill.getString("bdepemp.id"));
        return params;
    }

    /**
     * Request for a plain bill object, always keyed by billno; used by excutePerChgCrossValidate.
     */
    private Map<String, Object> buildPersonChangeOverlapCheckParam(DynamicObject transferBill) {
        Map<String, Object> params = new HashMap<>();
        //单据编号
        params.put("billNo", transferBill.getString("billno"));
        //异动类型
        params.put("actionId", transferBill.getString("affaction.id"));
        //调动时间：优先使用【实际调动日期】字段值，如果没有，使用【调动日期】字段值
        params.put("effectTime", getTransferTimestamp(transferBill));
        //人员
        params.put("personId", transferBill.getString("person.id"));
        //员工任职信息
        params.put("employeeId", transferBill.getString("bemployee.id"));
        //管理范围
        params.put("managingScopeId", transferBill.getString("bmanagescope.id"));
        //部门任职信息
        params.put("depEmpId", transferBill.getString("bdepemp.id"));
        return params;
    }

    /**
     * Prefers the actual transfer date and falls back to the planned transfer date. It returns
     * epoch milliseconds, or 0 when no bill is given.
     */
    private long getTransferTimestamp(DynamicObject transferBill) {
        if (ObjectUtils.isEmpty(transferBill)) {
            return 0L;
        }

        return null == transferBill.getString("realitydate") ? transferBill.getDate("transferdate").getTime() : transferBill.getDate("realitydate").getTime();
    }

    /**
     * Enables the bill's inbound dark position. No id means nothing to enable, and the service
     * response is only logged, not checked.
     */
    private void enableTransferInDarkPosition(DynamicObject transferBill) {
        Long darkPosition = transferBill.getLong("arealitydarkpositionid.id");
        if (ObjectUtils.isEmpty(darkPosition)) {
            return;
        }

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put(KEY_DARK_POSITION, darkPosition);
        LOGGER.info("enableTransferInDarkPosition begin, the billId is : [{}], the request param is : [{}]",
                transferBill.getLong("id"), Collections.singletonList(paramMap).toString());
        Map<String, Object> resultMap = PositionExternalService.getInstance().invokerEnableDarkPosition(Collections.singletonList(paramMap));
        LOGGER.info("enableTransferInDarkPosition end, the billId is : [{}], the response is : [{}]",
                transferBill.getLong("id"), resultMap);

    }

    /**
     * Looks up the person's card by ermanfile_id and takes darkposition_id from the first returned
     * entry, parsing it from its string form. It returns 0 when the entry or the field is absent.
     */
    private Long getTransferOutDarkPositionId(DynamicObject transferBill) {

        //流出岗位
        long ermanfileID = transferBill.getLong("ermanfile_id");
        List<Map<String, Object>> ermanfileList = PersonExternalService.getInstance().invokeGetCardFields(Collections.singletonList(ermanfileID));
        Map<String, Object> ermanfile = ermanfileList.get(0);

        if (!ObjectUtils.isEmpty(ermanfile) && null != ermanfile.get("darkposition_id")) {
            return Long.parseLong(ermanfile.get("darkposition_id").toString());
        }

        return 0L;
    }

    /**
     * Null or 0 both mean no dark position, so no action is published.
     */
    private void disableDarkPosition(Long darkPosition, Long billId) {
        if (darkPosition == null || darkPosition == 0) {
            LOGGER.info("disableDarkPosition end, the darkPosition is empty, the billId is : [{}]", billId);
            return;
        }

        LOGGER.info("disableDarkPosition begin, the billId is : [{}], the darkPosition is : [{}]", billId, darkPosition);

        sendDisableDarkPositionMsg(billId, darkPosition);
    }

    /**
     * Publishes a disable action whose params are the Base64 serialization of {"position":
     * [darkPosition]}.
     */
    private void sendDisableDarkPositionMsg(Long billId, Long darkPosition) {
        Map<String, Object> messageParams = new HashMap<>();
        Map<String, Object> content = new HashMap<>();
        content.put("position", Collections.singletonList(darkPosition));

        String msgTitle = ResManager.loadKDString("调动失效暗岗", "TransferPersonChangeServiceImpl_1", "hr-hdm-business");
        String msgDesc = ResManager.loadKDString("调动失效暗岗通知", "TransferPersonChangeServiceImpl_2", "hr-hdm-business");
        // Unique per call: bill id plus current millis, e.g. bill 42 at millis 123456 gives
        // "42_123456".
        String msgNumber = String.format("%1$s_%2$s",billId, System.currentTimeMillis());
        messageParams.put("msgNumber", msgNumber);
        messageParams.put("msgPubNo", MSGPUGNO_DISDARKPOSITION);
        messageParams.put("msgTitle", msgTitle);
        messageParams.put("msgDesc", msgDesc);
        messageParams.put("msgTag", msgTitle);
        messageParams.put("actionId", ACTIONID_DISDARKPOSITION);
        // The sender is the current request user, so a request context must be present.
        messageParams.put("senderId", RequestContext.get().getCurrUserId());
        messageParams.put("sendTime", new Date());
        messageParams.put("params", SerializationUtils.serializeToBase64(content));
        LOGGER.info("disableDarkPosition----messageParms: {}", JSONObject.toJSONString(messageParams));
        HRProducerServiceHelper.publishAction(messageParams);
    }

    /**
     * 异动生效后，按岗位模式处理岗位信息：
     * 1 取实际岗位的岗位角色；0、2 调用岗位服务创建流入暗岗并回写岗位角色及暗岗信息
     */
    private void dealPositionInfo(DynamicObject transferBill) {
        // Pattern "1" reuses the actual position's work role; "0" and "2" create an inbound dark
        // position. Any other value only logs and leaves the position fields as they are.
        String postpattern = transferBill.getString("postpattern");
        if ("1".equals(postpattern)) {
            DynamicObject position = (DynamicObject) transferBill.get("arealityposition");
            // The role is copied only when the position has one, so an existing arealityrolerel is
            // kept otherwise.
            if (!ObjectUtils.isEmpty(position.get(KEY_WORKROLE))) {
                transferBill.set("arealityrolerel", position.get(KEY_WORKROLE_ID));
            }
        } else if ("0".equals(postpattern) || "2".equals(postpattern)) {
            createTransferInDarkPosition(transferBill);
        } else {
            //没岗位，那么暗岗信息没有
            LOGGER.error("arealitystposition and arealityposition is empty, the billId is :[{}]", transferBill.getLong("id"));
        }
    }

    /**
     * Creates the inbound dark position and writes its work role, dark position and, for pattern
     * "2", standard position back onto the bill in memory; the caller saves them.
     */
    private void createTransferInDarkPosition(DynamicObject transferBill) {
        String postpattern = transferBill.getString("postpattern");
        Map<String, Object> paramMap = buildTransferInDarkPositionParam(transferBill, postpattern);
        LOGGER.info("createTransferInDarkPosition begin, the request param is : [{}]", Collections.singletonList(paramMap).toString());

        Map<String, Object> resultMap;
        // "0" creates from the actual standard position and "2" from the actual job, matching the
        // field chosen in buildTransferInDarkPositionParam.
        if ("0".equals(postpattern)) {
            resultMap = PositionExternalService.getInstance().invokerAddDarkPosition(Collections.singletonList(paramMap));
        } else if ("2".equals(postpattern)) {
            resultMap = PositionExternalService.getInstance().invokerAddDarkPositionByJob(Collections.singletonList(paramMap));
        } else {
            LOGGER.error("createTransferInDarkPosition error no match postpattern : [{}]", postpattern);
            throw new KDBizException("createTransferInDarkPosition error no match postpattern");
        }

        LOGGER.info("createTransferInDarkPosition end,  the response is : [{}]", resultMap);
        // A failed or empty response is logged and the method returns normally, so the effect
        // continues and the bill is saved without new dark position data.
        if (isAddDarkPositionFail(resultMap)) {
            if (resultMap != null && resultMap.get(KEY_RESULT_ERROR_MSG) != null) {
                LOGGER.error("Create dark position error, the billId is :[{}], the error message is :[{}]",
                        transferBill.getLong("id"), resultMap.get(KEY_RESULT_ERROR_MSG));
            } else {
                LOGGER.error("Create dark position error, the billId is :[{}], the result is empty",
                        transferBill.getLong("id"));
            }
            return;
        }
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) resultMap.get(KEY_RESULT_DATA);
        // Only the first data element is read, since exactly one request map is sent.
        Map<String, Object> resultData = dataList.get(0);
        transferBill.set("arealityrolerel", resultData.get(KEY_WORKROLE));
        transferBill.set("arealitydarkpositionid", resultData.get(KEY_DARK_POSITION));
        if ("2".equals(postpattern)) {
            transferBill.set("arealitystposition", resultData.get(KEY_STANDARD_POSITION));
        }
    }

    private boolean isAddDarkPositionFail(Map<String, Object> resultMap) {
        // Short-circuits, so the first data element is read only after the success check has
        // confirmed that data is non-empty; a missing position id also counts as failure.
        return !isRequestPositionSuccess(resultMap) || ObjectUtils.isEmpty(((List<Map<String, Object>>) resultMap.get(KEY_RESULT_DATA)).get(0).get(KEY_DARK_POSITION));
    }

    private boolean isRequestPositionSuccess(Map<String, Object> resultMap) {
        // Success needs a non-empty response, code "200" in string form, and non-empty data.
        return !ObjectUtils.isEmpty(resultMap) && CODE_SUCCESS.equals(String.valueOf(resultMap.get(KEY_RESULT_CODE)))
                && !ObjectUtils.isEmpty(resultMap.get(KEY_RESULT_DATA));
    }

    /**
     * Request for one inbound dark position. The effect date is the actual transfer date only,
     * without the planned-date fallback used for cross validation. Pattern "0" adds the standard
     * position and "2" the job; both add the person and actual org.
     */
    private Map<String, Object> buildTransferInDarkPositionParam(DynamicObject transferBill, String postPattern) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put(KEY_USER,  transferBill.getLong("person_id"));
        paramMap.put(KEY_EFFECT, transferBill.getDate("realitydate"));

        if (postPattern.equals("0")) {
            paramMap.put(KEY_STANDARD_POSITION, transferBill.getLong("arealitystposition.id"));
        } else if (postPattern.equals("2")) {
            paramMap.put(KEY_JOB, transferBill.getLong("arealityjob.id"));
        }

        paramMap.put(KEY_ORG, transferBill.getLong("arealityorg.id"));
        return paramMap;
    }

    /**
     * Reloads one bill by id with the shared field list; callers handle a null result differently.
     */
    private DynamicObject getTransferBillData(long billId) {
        return ITransferBillService.getInstance().queryOne(QUERT_FIELDS, billId);
    }

    private List<DynamicObject> batchGetTransferBillDataCollections(List<Long> billIds) {
        // The list is sized before the empty check, and an empty input returns it without
        // querying.
        List<DynamicObject> data = new ArrayList<>(billIds.size());
        if (ObjectUtils.isEmpty(billIds)) {
            return data;
        }
        int start = 0;
        int limit = 0;

        // Number of chunks; e.g. 2,500 ids give ceil(2.5) = 3 queries.
        int queryCount = (int) Math.ceil(((double) billIds.size()) / MAX_COUNT);
        for (int i = 0; i < queryCount; i++) {
            start = i * MAX_COUNT;
            // The last chunk takes what remains; for 2,500 ids the third chunk starts at 2,000 and
            // takes 500.
            limit = (billIds.size() - start) > MAX_COUNT ? MAX_COUNT : (billIds.size() - start);
            List<Long> ids = billIds.stream().skip(start).limit(limit).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", ids);
            DynamicObject[] bills = ITransferBillService.getInstance().query(QUERT_FIELDS, new QFilter[]{filter});
            data.addAll(Arrays.asList(bills));
        }
        return data;
    }

    //交叉校验涉及的异动action，后续有其他的action可以在此扩展
    enum CrossActionEnum implements Supplier<CrossActionEnum> {
        /**
         * Fallback for any actionId not listed here; only QUIT has special handling.
         */
        OTHER("9999"),
        /**
         * 离职actionid 1020
         */
        QUIT("1020");

        private final String actionId;

        CrossActionEnum(String actionId) {
            this.actionId = actionId;
        }

        public String getActionId() {
            return this.actionId;
        }

        /**
         * Matches an action id string to a constant by string equality and returns OTHER when none
         * matches.
         */
        static CrossActionEnum getAction(String action) {
            CrossActionEnum[] enumConstants = CrossActionEnum.class.getEnumConstants();
            return Arrays.asList(enumConstants).stream()
                    .filter(actionEnum -> HRStringUtils.equals(action, actionEnum.getActionId()))
                    .findFirst().orElseGet(OTHER);
        }

        /**
         * Returning itself lets a constant serve as the Supplier passed to orElseGet in getAction.
         */
        @Override
        public CrossActionEnum get() {
            return this;
        }
    }

    /**
     * 设置调动目的人力业务单元
     */
    private void setAHrBu(DynamicObject transferbillDy) {
        // The bill service sets the target HR unit on the given object in place; it is persisted
        // by the effect save that follows.
        ITransferBillService.getInstance().setAHrBu(transferbillDy);
    }

    /**
     * 设置调动单中A、B评价序列及分类文本
     */
    private void setJobAllClass(DynamicObject transferbill) {
        //A过程 评价序列
        DynamicObject aevaluationJob = transferbill.getDynamicObject("aevaluationjob");
        //B原 评价序列
        DynamicObject bevaluationJob = transferbill.getDynamicObject("bevaluationjob");

        // With neither job present the class texts are left unchanged.
        if (aevaluationJob == null && bevaluationJob == null) {
            return;
        }
        // A missing side is looked up as id 0, which normally finds no entry and so yields an
        // empty text.
        long ajobId = 0L;
        if (aevaluationJob != null) {
            ajobId = aevaluationJob.getLong("id") ;
        }
        long bjobId = 0L;
        if (bevaluationJob != null) {
            bjobId = bevaluationJob.getLong("id") ;
        }
        //批量获取A,B过程评价序列和分类
        Map<Long, String> jobClassInfoMap = JobExternalService.getInstance().invokeGetJobClassLongNameByJobAndBsed(Arrays.asList(ajobId, bjobId), new Date());
        String ajobAllClass = jobClassInfoMap.getOrDefault(ajobId, "");
        String bjobAllClass = jobClassInfoMap.getOrDefault(bjobId, "");
        //A过程评价序列及分类字段
        transferbill.set("ajobclasstext", ajobAllClass);
        //B原评价序列及分类字段
        transferbill.set("bjobclasstext", bjobAllClass);
    }
}
