/*
 * Validates transfer bills before bulk operations: submit, submit-and-effect, confirm arrival,
 * info change, unsubmit, delete and termination. Each bill is wrapped in a DataDiv with its own
 * fresh ValidateContext, and chains of predicates write failure messages into that context instead
 * of stopping at the first failure. The bulk entry methods build the DataDiv list, then hand the
 * state checks to singleton sub-validators fetched through the service interfaces' getInstance.
 * Checks implemented here compare effective dates with company, department, position and
 * evaluation-job dates, detect clashes with part-time or dispatched assignments and change records
 * fetched from external services, and test whether the referenced base data is still enabled.
 * Several later checks skip bills whose context already holds a result.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.common.PermissionValidateUtil;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.entity.ValidateContext;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.business.domain.transfer.service.ITransferConfirmValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferDeleteValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferInfoChangeValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferSubmitValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferTerminalValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferUnSubmitValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferValidatorService;
import kd.hr.hdm.business.domain.transfer.service.external.AdminOrgExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.DevParamConfigExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.JobExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.PersonExternalService;
import kd.hr.hdm.business.domain.transfer.service.validator.Validator;
import kd.hr.hdm.common.transfer.enums.TransferApproveStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferOriginatorEnum;
import kd.hr.hdm.common.transfer.enums.TransferPermItermIdEnum;
import kd.hr.hdm.common.transfer.enums.TransferStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferTypeEnum;
import kd.hr.hdm.common.transfer.util.ObjectUtils;

/**
 * Holds no instance state beyond static constants. Every validator method returns a new lambda,
 * and that lambda reads only its captured arguments and the bills passed to it.
 */
public class TransferValidatorServiceImpl implements ITransferValidatorService {

    private static final Log LOGGER = LogFactory.getLog(TransferValidatorServiceImpl.class);

    /**
     * Resource project name passed to most ResManager.loadKDString calls here; the base-data
     * enable messages pass empty strings instead.
     */
    private static final String HR_HDM_BUSINESS = "hr-hdm-business";

    /**
     * These three values of the bill's postpattern field choose which position-type field is read:
     * standard position, position or job. Each switch over postpattern handles any other value in
     * its own default branch.
     */
    private static final String POST_STANDARD = "0";

    private static final String POST = "1";

    private static final String JOB = "2";

    /**
     * Field name read from the target org and the position, standard-position or job objects when
     * their ids are compared with ids returned by external profile data.
     */
    private static final String ID_KEY = "id";

    /**
     * Wraps each bill in a DataDiv with its own empty ValidateContext and keeps input order, so
     * every returned entry starts with no result. An empty input gives an empty list; a null input
     * throws when the stream is opened.
     */
    public List<DataDiv> validate(List<DynamicObject> dynamicObjects) {
        return dynamicObjects.stream().map(temp -> new DataDiv(temp, new ValidateContext()))
                .collect(Collectors.toList());
    }

    @Override
    public Function<String, List<DataDiv>> batchValidate(List<DynamicObject> dynamicObjects) {
        // Plain submit passes type "1". submitValidate maps it to the SUBMIT permission item, the
        // submit label and submitValidate on the sub-validator.
        return submitValidate(dynamicObjects, "1");
    }

    @Override
    public Function<String, List<DataDiv>> batchSubmitEffectValidate(List<DynamicObject> dynamicObjects) {
        // Type "4" makes submitValidate use submitEffectValidate, the SUBMITEFFECT permission item
        // and the submit-and-effect label.
        return submitValidate(dynamicObjects, "4");
    }

    @Override
    public List<DataDiv> batchConfirmValidate(List<DynamicObject> dynamicObjects) {
        List<DataDiv> dataDivs = validate(dynamicObjects);
        TransferConfirmValidatorServiceImpl transferValidatorService =
            (TransferConfirmValidatorServiceImpl)ITransferConfirmValidatorService.getInstance();

        // For each bill, the confirm-state, synchronization-status and quit predicates are
        // combined with Predicate.and, which short-circuits. A bill failing the first is not
        // passed to the later ones. The combined boolean is discarded, so callers learn outcomes
        // only from each bill's context.
        dataDivs.stream()
            .forEach(dataDiv -> transferValidatorService
                .confirmValidate(ResManager.loadKDString("只能对调动状态为“待生效”且同步状态不为“同步中”的单据进行“确认到岗”操作。",
                    "TransferValidatorServiceImpl_6", HR_HDM_BUSINESS, new Object[0]))
                .and(transferValidatorService.synchronizeStatusValidate())
                // 校验离岗
                .and(transferValidatorService.quitValidate()).test(dataDiv));
        return dataDivs;
    }

    @Override
    public List<DataDiv> batchInfoChangealidate(List<DynamicObject> dynamicObjects) {
        List<DataDiv> dataDivs = validate(dynamicObjects);
        TransferInfoChangeValidatorServiceImpl transferValidatorService =
            (TransferInfoChangeValidatorServiceImpl)ITransferInfoChangeValidatorService.getInstance();
        // The same short-circuit pattern as confirm: the info-change state check runs first, and
        // the sync-result check only runs for bills that passed it.
        dataDivs.stream()
            .forEach(
                dataDiv -> transferValidatorService
                    .confirmInfoChangeValidate(ResManager.loadKDString("只能对调动状态为“待生效”的单据进行“信息变更”操作。",
                        "TransferValidatorServiceImpl_13", HR_HDM_BUSINESS, new Object[0]))
                    .and(transferValidatorService
                        .infochangeValidate(ResManager.loadKDString("只能对调动状态为“待生效”且同步结果不为“同步中”的数据进行“信息变更”操作。",
                            "TransferValidatorServiceImpl_17", HR_HDM_BUSINESS, new Object[0])))
                    .test(dataDiv));
        return dataDivs;
    }

    @Override
    public List<DataDiv> batchUnsubmitValidate(List<DynamicObject> dynamicObjects, String origin, String appId) {
        // Declared outside the try so the catch block can tag every bill. If validate itself
        // throws, nothing was built and the method returns null rather than a list.
        List<DataDiv> dataDivs = null;
        try {
            dataDivs = validate(dynamicObjects);
            // origin doubles as the menu flag for getPageId, so "in" and "out" select the
            // transfer-in and transfer-out pages, and any other value selects the apply page.
            String pageId = getPageId(origin);
            TransferUnSubmitValidatorServiceImpl transferValidatorService =(TransferUnSubmitValidatorServiceImpl) ITransferUnSubmitValidatorService.getInstance();
            List<DataDiv> finalDataDivs = dataDivs;
            // The data-rule permission check runs over the whole list before the unsubmit status
            // check. Both work on the same list instance, so their results accumulate in the same
            // contexts.
            transferValidatorService.checkUnSubmitDataRule(
                    TransferPermItermIdEnum.UNSUBMIT.itermId, appId,
                    pageId, TransferPermItermIdEnum.getUnSubmitMsg(origin)).test(finalDataDivs);
            transferValidatorService.unsubmitValidate(origin).test(finalDataDivs);
        } catch (Exception e) {
            // Any exception, from either check, becomes an "exception" result on every bill.
            // Callers therefore get a per-bill message instead of a thrown error, though the
            // results of bills validated before the failure stay in place.
            LOGGER.error("TransferValidatorServiceImpl batchUnsubmitValidate error exception:{}", e.getMessage());
            if (dataDivs != null) {
                dataDivs.forEach(temp -> temp.getValidatorContext().setResult("exception", e.getMessage()));
            }
        }
        return dataDivs;
    }

    @Override
    public Function<String, List<DataDiv>> batchSecondSubmitValidate(List<DynamicObject> dynamicObjects) {
        // Validation is deferred until the caller supplies the menu flag. Each application
        // rebuilds a fresh DataDiv list from the same bills, so results from an earlier call are
        // not carried over.
        return menuFlag -> {
            List<DataDiv> dataDivs = validate(dynamicObjects);
            // getPredicate is rebuilt for each bill and its boolean is ignored; a failure survives
            // only as a result in that bill's context.
            dataDivs.forEach(temp -> getPredicate(menuFlag).test(temp));
            return dataDivs;
        };
    }

    @Override
    public List<DataDiv> batchDeleteValidate(List<DynamicObject> asList, String origin, String appId) {
        List<DataDiv> validate = null;
        try {
            // Mirrors batchUnsubmitValidate: the permission data rule runs first, then the
            // delete-state check, both over the whole list, and any exception is copied onto every
            // bill.
            validate = validate(asList);
            String pageId = getPageId(origin);
            TransferDeleteValidatorServiceImpl transferValidatorService = (TransferDeleteValidatorServiceImpl)ITransferDeleteValidatorService.getInstance();
            List<DataDiv> finalValidate = validate;
            transferValidatorService.checkDeleteDataRule(
                    TransferPermItermIdEnum.DELETE.itermId, appId,
                    pageId, TransferPermItermIdEnum.getDeleteMsg(origin)).test(finalValidate);
            transferValidatorService.validateDelete(origin).test(finalValidate);
        } catch (Exception e) {
            // The full exception is passed to the logger here, while each bill only receives its
            // message text.
            LOGGER.error("TransferValidatorServiceImpl batchUnsubmitValidate error exception:", e);
            if (validate != null) {
                validate.forEach(temp -> temp.getValidatorContext().setResult("exception", e.getMessage()));
            }
        }
        return validate;
    }

    @Override
    public String checkRepeatByErmanfile(Map<String, Object> ermanfile) {
        // An empty string means no conflict. Otherwise the result is a localized sentence carrying
        // the person's name and the number of the blocking bill.
        String result = "";
        // 存在调动中或待生效的调动单时不可重复发起
        DynamicObject[] employee_ids = getCrossTransferBill(ermanfile.get("depemp_id"));
        if (null != employee_ids && employee_ids.length > 0) {
            DynamicObject processingBill = employee_ids[0];
            // A batch-type line reports the parent batch bill's number through mid.billno; every
            // other type reports the line's own billno.
            if (TransferTypeEnum.BATCH.getType().equals(processingBill.getLong("transfertype.id"))) {
                result = String.format(Locale.ROOT, ResManager.loadKDString("%1$s已处于调动流程中，批量调动单据编码为%2$s，无法发起调动，请重新选择调动人员。",
                    "TransferSubmitValidatorServiceImpl_13", HR_HDM_BUSINESS, new Object[0]), ermanfile.get("name"),
                    processingBill.getString("mid.billno"));
            } else {
                String billno = employee_ids[0].getString("billno");
                result = String.format(Locale.ROOT, ResManager.loadKDString("%1$s已处于调动流程中，调动单据编码为%2$s，无法发起调动，请重新选择调动人员。",
                    "TransferValidatorServiceImpl_16", HR_HDM_BUSINESS, new Object[0]), ermanfile.get("name"),
                    billno);
            }
        }
        return result;
    }

    /**
     * 校验调动生效日期不早于所选标准岗位、岗位或职位的生效日期
     */
    @Override
    public Predicate<List<DataDiv>> validatePostpatternEffctDate(String condition, String menuFlag) {
        // Only bills whose context is still empty are checked. For each one, postpattern selects
        // the standard position, position or job. A missing selection throws KDBizException unless
        // the originator's field config maps that field to exactly false; a key absent from the
        // config counts as required. Example: postpattern "1", no aposition, config
        // {aposition:false} passes on; the same bill with an empty config throws.
        return dataDivs -> {
            dataDivs.stream()
                .filter(dataDiv -> dataDiv.getValidatorContext().getValidateResult().size() < 1)
                .forEach(temp -> {
                    DynamicObject dynamicObject = temp.getDynamicObject();
                    String postPattern = dynamicObject.getString("postpattern");
                    Date transferEffectDate = dynamicObject.getDate("realitydate");
                    // 按发起方读取字段配置，判断标准岗位、岗位、职位是否必填
                    TransferConfirmValidatorServiceImpl transferValidatorService =
                        (TransferConfirmValidatorServiceImpl)ITransferConfirmValidatorService.getInstance();
                    // Field config is fetched once per bill, keyed by that bill's originator, so
                    // bills from different originators can have different required fields.
                    Map<String, Boolean> fieldConfigMap = transferValidatorService.getDevConfigFieldsByOriginator(dynamicObject.getString("originator"));
                    DynamicObject dy;
                    String msg;
                    switch (postPattern) {
                        case POST_STANDARD: // 标准岗位
                            dy = dynamicObject.getDynamicObject("astposition");
                            if (dy == null && !Boolean.FALSE.equals(fieldConfigMap.get("astposition"))) {
                                // Throwing here leaves the stream, so bills after this one in the
                                // list are not checked by this predicate at all.
                                throw new KDBizException(
                                    ResManager.loadKDString("“标准岗位”不能为空。",
                                        "TransferValidatorServiceImpl_22", HR_HDM_BUSINESS, new Object[0]));
                            }
                            msg = ResManager.loadKDString("标准岗位", "TransferValidatorServiceImpl_23",
                                HR_HDM_BUSINESS, new Object[0]);
                            break;
                        case POST:// 岗位
                            dy = dynamicObject.getDynamicObject("aposition");
                            if (dy == null&& !Boolean.FALSE.equals(fieldConfigMap.get("aposition"))) {
                                throw new KDBizException(
                                    ResManager.loadKDString("岗位不能为空",
                                        "TransferValidatorServiceImpl_18", HR_HDM_BUSINESS, new Object[0]));
                            }
                            msg = ResManager.loadKDString("岗位", "TransferValidatorServiceImpl_24",
                                HR_HDM_BUSINESS, new Object[0]);
                            break;
                        case JOB:// 职位
                            dy = dynamicObject.getDynamicObject("ajob");
                            if (dy == null&& !Boolean.FALSE.equals(fieldConfigMap.get("ajob"))) {
                                throw new KDBizException(
                                    ResManager.loadKDString("职位不能为空",
                                        "TransferValidatorServiceImpl_19", HR_HDM_BUSINESS, new Object[0]));
                            }
                            msg = ResManager.loadKDString("职位", "TransferValidatorServiceImpl_25",
                                HR_HDM_BUSINESS, new Object[0]);
                            break;
                        default:
                            // Any other postpattern value throws with the raw value in the
                            // message. A null postpattern throws on the switch instead.
                            throw new KDBizException(
                                "validatePostpatternEffctDate missing match postpattern :" + postPattern);
                    }

                    // 标准岗位/岗位/职位
                    if ((Objects.isNull(dy)) && "3".equals(condition)) {
                        throw new KDBizException(
                            ResManager.loadKDString("“%1$s”不能为空，请填写。",
                                "TransferValidatorServiceImpl_26", HR_HDM_BUSINESS, new Object[] {msg}));
                    }
                    if (Objects.nonNull(dy)) {
                        // firstbsed of the selected object is compared with the bill's
                        // realitydate, and both must be non-null or before() throws. The
                        // comparison is on full timestamps rather than calendar days. A
                        // realitydate one day before firstbsed records an error, while identical
                        // timestamps pass.
                        Date businessDate = dy.getDate("firstbsed");
                        String operation = this.mapToOperationName(condition);
                        String format = HRDateTimeUtils.format(transferEffectDate, "yyyy-MM-dd");
                        boolean before = transferEffectDate.before(businessDate);
                        if (before) {
                            String errorMsg = String.format(
                                ResManager.loadKDString("%1$s失败：当前所选的“%2$s”的生效日期晚于“%3$s”。",
                                    "TransferValidatorServiceImpl_27", HR_HDM_BUSINESS, new Object[0]),
                                operation, msg, format);
                            // Stored under the key transferEffectDate, the same key used by the
                            // company, department and evaluation-job date checks.
                            temp.getValidatorContext().setResult("transferEffectDate", errorMsg);
                        }
                    }
                });
            // Always returns true, so an and-chain built on this predicate goes on to the next
            // check even after errors were recorded.
            return true;
        };
    }

    @Override
    public Predicate<DataDiv> terminalValidate(String transferStatus, String transferEffectStatus) {
        // Looks up the terminal sub-validator for each bill and returns its verdict unchanged;
        // this method records no message of its own.
        return dataDiv -> {
            TransferTerminalServiceImpl transferValidatorService =
                (TransferTerminalServiceImpl)ITransferTerminalValidatorService.getInstance();

            Boolean terminalBoolean = transferValidatorService
                .terminalValidate(transferStatus, transferEffectStatus)
                .test(dataDiv);
            return terminalBoolean;
        };
    }

    @Override
    public Predicate<DataDiv> batchTransferTerminalValidate() {
        // Decides from billstatus and the entry lines whether a batch transfer bill can be
        // terminated. A refusal also records a message under batchtransferterminalvalidate.
        return dataDiv -> {
            // 判断是否存在不符合终止条件的单据
            DynamicObject batchTransferBillDy = dataDiv.getDynamicObject();
            DynamicObjectCollection entryDyCollection = batchTransferBillDy.getDynamicObjectCollection("entryentity");
            String billstatus = batchTransferBillDy.getString("billstatus");
            // 单据状态为C（审批通过）
            if (HRStringUtils.equals("C", billstatus)) {
                // A status-C bill with no entries is allowed as is, so the entry filter below only
                // runs when there are lines.
                if (ObjectUtils.isEmpty(entryDyCollection)) {
                    return true;
                }
                // 筛选调动状态为“4”且生效状态为“0”或“3”的分录
                List<DynamicObject> list = entryDyCollection.stream()
                        .filter(o -> "4".equals(o.getString("transferstatus")) && ("0".equals(o.getString("transfereffectstatus"))||"3".equals(o.getString("transfereffectstatus"))
                        )).collect(Collectors.toList());
                if(list.size() == 0){
                    dataDiv.getValidatorContext().setResult("batchtransferterminalvalidate",ResManager.loadKDString("调动终止失败：不能终止“审批通过”的单据。", "TransferValidatorServiceImpl_20", HR_HDM_BUSINESS, new Object[0]));
                }
                return list.size() > 0;
                // 单据状态为B或D
            }else if(HRStringUtils.equals("B", billstatus) || HRStringUtils.equals("D", billstatus)){
                return true;
            }else{
                // Every other billstatus value is refused with a message listing the states that
                // may be terminated.
                dataDiv.getValidatorContext().setResult("batchtransferterminalvalidate",ResManager.loadKDString("只能终止单据状态为“已提交”“审批中”“审批通过”的数据。", "TransferValidatorServiceImpl_21", HR_HDM_BUSINESS, new Object[0]));
                return false;
            }
        };
    }

    /**
     * 校验兼职及外派任职数据情况
     */
    @Override
    public Predicate<List<DataDiv>> validatePartTimeAndDisPatchProfile(List<Object> employeeIds) {
        // For each bill, compares the target org and the position field chosen by postpattern with
        // the person's existing part-time and dispatch assignments fetched by employee. Identical
        // org and position ids record a validatePartTimeAndDisPatch message. The predicate always
        // returns true.
        return dataDivs -> {
            LOGGER.info("start validatePartTimeAndDisPatchProfile");
            // Bills are keyed by bemployee.id as a string. When two bills share an employee, the
            // merge function keeps the first, so the second bill is never compared here.
            Map<String, DataDiv> dataDivMap =
                    dataDivs.stream().collect(Collectors.toMap(temp -> temp.getDynamicObject().getString("bemployee.id"), k1 -> k1, (k1, k2) -> k1));
            // employeeIds comes from the caller and can list employees with no bill in dataDivs;
            // response entries for them find no DataDiv below and are skipped.
            Map<String, Object> profiles = PersonExternalService.getInstance().listEmpOrgRelGroup("employee", employeeIds);
            // A null response or success=false marks every bill with the same not-found message.
            // The predicate still returns true so the chain continues.
            if (profiles == null) {
                LOGGER.info("start validatePartTimeAndDisPatchProfile node1 return");
                dataDivs.forEach(temp -> temp.getValidatorContext().setResult("validatePartTimeAndDisPatch", ResManager.loadKDString("未查询到人员信息，请联系管理员处理。", "TransferValidatorServiceImpl_33", HR_HDM_BUSINESS, new Object[0])));
                return true;
            }
            // The success entry must be present, because unboxing a missing value throws.
            boolean success = (boolean)profiles.get("success");
            if (!success){
                LOGGER.info("start validatePartTimeAndDisPatchProfile node2 return,result:{}", profiles);
                dataDivs.forEach(temp -> temp.getValidatorContext().setResult("validatePartTimeAndDisPatch", ResManager.loadKDString("未查询到人员信息，请联系管理员处理。", "TransferValidatorServiceImpl_33", HR_HDM_BUSINESS, new Object[0])));
                return true;
            }
            // The response keys are looked up directly in dataDivMap, so they must use the same
            // string form that bemployee.id produced above.
            Map<String, List<Map<String, Object>>> data = (Map)profiles.get("data");
            data.forEach((employeeId, profileInfos) -> {
                DataDiv dataDiv = dataDivMap.get(employeeId);
                if (dataDiv == null) {
                    LOGGER.info("start validatePartTimeAndDisPatchProfile node3 return");
                    return;
                }
                // 调动单汇报组织和岗位项不能有空项，有空项则无需校验兼职等情况
                boolean valid = this.checkOrgAndPostPatternRealtionFieldIsEmpty().test(dataDiv);
                if (!valid) {
                    LOGGER.info("start validatePartTimeAndDisPatchProfile node4 return");
                    return;
                }
                DynamicObject transferbill = dataDiv.getDynamicObject();
                // The counter is atomic only because a lambda needs a mutable holder; it numbers
                // log lines and takes no part in validation.
                AtomicInteger i = new AtomicInteger();
                profileInfos.forEach(profileInfo -> {
                    LOGGER.info("start profileInfos foreach index index :{}", i.getAndIncrement());
                    // postype is compared with localized resource labels, so the match follows the
                    // current locale's text. Assignment types other than the part-time and
                    // dispatch labels are ignored.
                    String postype = (String)profileInfo.get("postype");
                    // The message prefix becomes the person's name, an "already exists" phrase, a
                    // part-time or dispatch phrase, the target org name and an enumeration comma.
                    // The chosen position name is appended by the format below.
                    StringBuilder errorMsg = new StringBuilder(transferbill.getString("person.name"));
                    errorMsg.append(ResManager.loadKDString("已存在", "TransferValidatorServiceImpl_34", HR_HDM_BUSINESS, new Object[0]));
                    if (postype.equals(ResManager.loadKDString("兼职任职", "TransferValidatorServiceImpl_35", HR_HDM_BUSINESS, new Object[0]))) {
                        errorMsg.append(ResManager.loadKDString("兼职在", "TransferValidatorServiceImpl_36", HR_HDM_BUSINESS, new Object[0]));
                    } else {
                        if (!postype.equals(ResManager.loadKDString("外派任职", "TransferValidatorServiceImpl_37", HR_HDM_BUSINESS, new Object[0]))) {
                            LOGGER.info("start validatePartTimeAndDisPatchProfile node5 return");
                            return;
                        }
                        errorMsg.append(ResManager.loadKDString("外派在", "TransferValidatorServiceImpl_38", HR_HDM_BUSINESS, new Object[0]));
                    }
                    DynamicObject arealityOrg = transferbill.getDynamicObject("arealityorg");
                    // adminorg_id must arrive as a non-null Long, because the unboxing cast throws
                    // otherwise.
                    long adminOrgId = (Long) profileInfo.get("adminorg_id");
                    errorMsg.append(arealityOrg.getString("name"));
                    errorMsg.append('、');
                    String postPattern = transferbill.getString("postpattern");
                    // A clash needs both the org id and the pattern's target id to be equal. With
                    // a record of adminorg_id 100 and position_id 7, a bill targeting org 100 and
                    // position 7 is flagged, while org 100 with position 8 is not.
                    switch (postPattern) {
                        case POST_STANDARD:
                            DynamicObject arealityStposition = transferbill.getDynamicObject("arealitystposition");
                            Long stdpositionId = (long) profileInfo.get("stdposition_id");
                            LOGGER.info("profile stdpositioncompare info ", arealityOrg.getLong(ID_KEY) == adminOrgId && arealityStposition.getLong(ID_KEY) == stdpositionId);
                            if (arealityOrg.getLong(ID_KEY) == adminOrgId && arealityStposition.getLong(ID_KEY) == stdpositionId) {
                                dataDiv.getValidatorContext().setResult("validatePartTimeAndDisPatch", String.format(ResManager.loadKDString("%1$s%2$s的档案，无法发起调动，请修改调动后信息。", "TransferValidatorServiceImpl_39", HR_HDM_BUSINESS, new Object[0]), errorMsg, arealityStposition.getString("name")));
                            }
                            break;
                        case POST:
                            DynamicObject arealityPosition = transferbill.getDynamicObject("arealityposition");
                            Long positionId = (long) profileInfo.get("position_id");
                            LOGGER.info("profile positioncompare info ", arealityOrg.getLong(ID_KEY) == adminOrgId && arealityPosition.getLong(ID_KEY) == positionId);
                            if (arealityOrg.getLong(ID_KEY) == adminOrgId && arealityPosition.getLong(ID_KEY) == positionId) {
                                dataDiv.getValidatorContext().setResult("validatePartTimeAndDisPatch", String.format(ResManager.loadKDString("%1$s%2$s的档案，无法发起调动，请修改调动后信息。", "TransferValidatorServiceImpl_39", HR_HDM_BUSINESS, new Object[0]), errorMsg, arealityPosition.getString("name")));
                            }
                            break;
                        case JOB:
                            DynamicObject arealityJob = transferbill.getDynamicObject("arealityjob");
                            Long jobId = (long) profileInfo.get("job_id");
                            LOGGER.info("profile jobcompare info ", arealityOrg.getLong(ID_KEY) == adminOrgId && arealityJob.getLong(ID_KEY) == jobId);
                            if (arealityOrg.getLong(ID_KEY) == adminOrgId && arealityJob.getLong(ID_KEY) == jobId) {
                                dataDiv.getValidatorContext().setResult("validatePartTimeAndDisPatch", String.format(ResManager.loadKDString("%1$s%2$s的档案，无法发起调动，请修改调动后信息。", "TransferValidatorServiceImpl_39", HR_HDM_BUSINESS, new Object[0]), errorMsg, arealityJob.getString("name")));
                            }
                            break;
                        default:
                            LOGGER.info("start validatePartTimeAndDisPatchProfile node5 return");
                            // An unrecognized postpattern records a fixed English message instead
                            // of a localized one.
                            dataDiv.getValidatorContext().setResult("validatePartTimeAndDisPatch", "no suitable postpattern for validatePartTimeAndDisPatch");
                    }
                });
            });
            return true;
        };
    }

    @Override
    public Predicate<List<DataDiv>> getChgRecord(Supplier<List<Long>> employeeIds) {
        // For each bill, fetches the employee's change records and looks at those whose chgaction
        // is 1070 or 201070. It loads the bills they reference and flags a bill whose target org
        // and position field match one of those referenced bills. The result goes under
        // getChgRecord, and the predicate always returns true.
        return dataDivs -> {
            LOGGER.info("start getChgRecord");
            // Keyed by bemployee.id as a Long. Duplicate employees keep the first bill, so only
            // that bill can receive a getChgRecord result.
            Map<Long, DataDiv> dataDivMap =
                    dataDivs.stream().collect(Collectors.toMap(temp -> temp.getDynamicObject().getLong("bemployee.id"), k1 -> k1, (k1, k2) -> k1));
            // The employee ids are read from the supplier at this point. The status list "0","2"
            // and the code 1030 are passed to the service unchanged.
            Map<String, Object> employee = PersonExternalService.getInstance().getChgRecord("employeeId", employeeIds.get(), Lists.newArrayList("0", "2"), 1030L);
            // A null response or success=false marks every bill as not found, matching the profile
            // check's handling.
            if (employee == null) {
                LOGGER.info("start getChgRecord node1 return");
                dataDivs.forEach(temp -> temp.getValidatorContext().setResult("getChgRecord", ResManager.loadKDString("未查询到人员信息，请联系管理员处理。", "TransferValidatorServiceImpl_33", HR_HDM_BUSINESS, new Object[0])));
                return true;
            }
            boolean success = (boolean)employee.get("success");
            if (!success) {
                LOGGER.info("start getChgRecord node2 return");
                dataDivs.forEach(temp -> temp.getValidatorContext().setResult("getChgRecord", ResManager.loadKDString("未查询到人员信息，请联系管理员处理。", "TransferValidatorServiceImpl_33", HR_HDM_BUSINESS, new Object[0])));
                return true;
            }
            // Response keys are Long employee ids, matching the dataDivMap keys built above.
            Map<Long, List<Map<String, Object>>> data = (Map)employee.get("data");
            AtomicInteger i = new AtomicInteger();
            // Iteration runs over the bills rather than the response, so an employee with no entry
            // in data is skipped early.
            dataDivMap.forEach((employeeId, dataDiv) -> {
                LOGGER.info("start getChgRecord foreach index {}", i.getAndIncrement());
                DynamicObject transferbill = dataDiv.getDynamicObject();
                List<Map<String, Object>> partTimeBill = data.get(employeeId);
                if (partTimeBill == null) {
                    LOGGER.info("start getChgRecord node3 return {}", employeeId);
                    return;
                }
                // Collects billIds from records whose chgaction is 1070 or 201070. With none, the
                // position lookup for this employee is skipped.
                List<Long> billIds = partTimeBill.stream().filter(chg -> HRStringUtils.equals(String.valueOf(chg.get("chgaction")), "1070") || HRStringUtils.equals(String.valueOf(chg.get("chgaction")), "201070")).map(temp -> (Long) temp.get("billId")).collect(Collectors.toList());
                if (billIds.size() == 0) {
                    return;
                }
                // One remote call per employee that has matching records. The returned infos are
                // indexed by id with first-wins on duplicates.
                List<Map<String, Object>> partTimeBillInfos = PersonExternalService.getInstance().queryPositionInfoByIds(billIds);
                Map<Long, Map<String, Object>> groupByPartTimeBillId = partTimeBillInfos.stream().collect(Collectors.toMap(temp -> (Long) temp.get("id"), temp -> temp, (k1, k2) -> k1));
                // Every queried change record is looked up by billId. A record with no matching
                // position info sets the not-found result on the bill.
                for (Map<String, Object> stringObjectMap : partTimeBill) {
                    String chgaction = String.valueOf(stringObjectMap.get("chgaction"));
                    // Applies the same chgaction filter as billIds, so every billId looked up
                    // below was part of the request.
                    if (!HRStringUtils.equals(chgaction, "1070") && !HRStringUtils.equals(chgaction, "201070")) {
                        continue;
                    }
                    long billId = (long) stringObjectMap.get("billId");
                    Map<String, Object> partTimeBillInfo = groupByPartTimeBillId.get(billId);
                    if (partTimeBillInfo == null) {
                        dataDiv.getValidatorContext().setResult("getChgRecord", ResManager.loadKDString("未查询到兼职单信息，请联系管理员处理。", "TransferValidatorServiceImpl_40", HR_HDM_BUSINESS, new Object[0]));
                        LOGGER.info("start getChgRecord node4 return {}", employeeId);
                    } else {
                        String chgcategoryName = (String) stringObjectMap.get("chgcategoryName");
                        String postPattern = transferbill.getString("postpattern");
                        DynamicObject arealityOrg = transferbill.getDynamicObject("arealityorg");
                        // The part-time bill's org and position objects are compared by their boid
                        // values against the id of the bill's target objects.
                        DynamicObject adminorg = (DynamicObject) partTimeBillInfo.get("adminorg");
                        long adminOrgId = adminorg.getLong("boid");
                        String positiontype = (String) partTimeBillInfo.get("positiontype");
                        StringBuilder errorMsg = new StringBuilder(transferbill.getString("person.name"));
                        // Each branch needs the bill's target field, a positiontype of "0", "1" or
                        // "2" matching the pattern, and the part-time bill's corresponding object.
                        // Any gap only logs and leaves the bill unmarked.
                        switch (postPattern) {
                            case POST_STANDARD:
                                DynamicObject arealityStposition = transferbill.getDynamicObject("arealitystposition");
                                DynamicObject stdposition = (DynamicObject) partTimeBillInfo.get("stdposition");
                                if (arealityStposition == null) {
                                    LOGGER.info("start getChgRecord node5 return {}", employeeId);
                                } else if (!"0".equals(positiontype)) {
                                    LOGGER.info("start getChgRecord node6 return {}", employeeId);
                                } else if (stdposition == null) {
                                    LOGGER.info("start getChgRecord node7 return {}", employeeId);
                                } else {
                                    long stdpositionId = stdposition.getLong("boid");
                                    LOGGER.info("getChgRecord stdpostion compare info {}", arealityOrg.getLong(ID_KEY) == adminOrgId && arealityStposition.getLong(ID_KEY) == stdpositionId);
                                    if (arealityOrg.getLong(ID_KEY) == adminOrgId && arealityStposition.getLong(ID_KEY) == stdpositionId) {
                                        // chgcategoryName fills three of the five placeholders;
                                        // the target org name and the chosen standard position
                                        // name fill the others.
                                        errorMsg.append(String.format(ResManager.loadKDString("已处于“%1$s”流程中，%2$s部门为“%3$s”，%4$s标准岗位为“%5$s”，无法发起调动，请修改调动后信息。", "TransferValidatorServiceImpl_42", HR_HDM_BUSINESS, new Object[0]), chgcategoryName, chgcategoryName, arealityOrg.getString("name"), chgcategoryName, arealityStposition.getString("name")));
                                        dataDiv.getValidatorContext().setResult("getChgRecord", errorMsg.toString());
                                    }
                                }
                                break;
                            case POST:
                                DynamicObject arealityPosition = transferbill.getDynamicObject("arealityposition");
                                if (arealityPosition == null) {
                                    LOGGER.info("start getChgRecord node8 return {}", employeeId);
                                } else if (!"1".equals(positiontype)) {
                                    LOGGER.info("start getChgRecord node9 return {}", employeeId);
                                } else {
                                    DynamicObject position = (DynamicObject) partTimeBillInfo.get("position");
                                    if (position == null) {
                                        LOGGER.info("start getChgRecord node10 return {}", employeeId);
                                    } else {
                                        long positionId = position.getLong("boid");
                                        LOGGER.info("getChgRecord position compare info {}", arealityOrg.getLong(ID_KEY) == adminOrgId && arealityPosition.getLong(ID_KEY) == positionId);
                                        if (arealityOrg.getLong(ID_KEY) == adminOrgId && arealityPosition.getLong(ID_KEY) == positionId) {
                                            errorMsg.append(String.format(ResManager.loadKDString("已处于“%1$s”流程中，%2$s部门为“%3$s”，%4$s岗位为“%5$s”，无法发起调动，请修改调动后信息。", "TransferValidatorServiceImpl_43", HR_HDM_BUSINESS, new Object[0]), chgcategoryName, chgcategoryName, arealityOrg.getString("name"), chgcategoryName, arealityPosition.getString("name")));
                                            dataDiv.getValidatorContext().setResult("getChgRecord", errorMsg.toString());
                                        }
                                    }
                                }
                                break;
                            case JOB:
                                DynamicObject arealityJob = transferbill.getDynamicObject("arealityjob");
                                if (arealityJob == null) {
                                    LOGGER.info("start getChgRecord node11 return {}", employeeId);
                                } else if (!"2".equals(positiontype)) {
                                    LOGGER.info("start getChgRecord node12 return {}", employeeId);
                                } else {
                                    DynamicObject job = (DynamicObject) partTimeBillInfo.get("job");
                                    if (job == null) {
                                        LOGGER.info("start getChgRecord node13 return {}", employeeId);
                                    } else {
                                        long jobId = job.getLong("boid");
                                        LOGGER.info("getChgRecord job compare info {}", arealityOrg.getLong(ID_KEY) == adminOrgId && arealityJob.getLong(ID_KEY) == jobId);
                                        if (arealityOrg.getLong(ID_KEY) == adminOrgId && arealityJob.getLong(ID_KEY) == jobId) {
                                            errorMsg.append(String.format(ResManager.loadKDString("已处于“%1$s”流程中，%2$s部门为“%3$s”，%4$s职位为“%5$s”，无法发起调动，请修改调动后信息。", "TransferValidatorServiceImpl_44", HR_HDM_BUSINESS, new Object[0]), chgcategoryName, chgcategoryName, arealityOrg.getString("name"), chgcategoryName, arealityJob.getString("name")));
                                            dataDiv.getValidatorContext().setResult("getChgRecord", errorMsg.toString());
                                            dataDiv.getValidatorContext().setResult("getChgRecord", errorMsg.toString());
                                        }
                                    }
                                }
                                break;
                            default:
                                LOGGER.info("start getChgRecord node14 return {}", employeeId);
                                // An unrecognized postpattern records the same fixed English
                                // message used by the profile check.
                                dataDiv.getValidatorContext().setResult("getChgRecord", "no suitable postpattern for validatePartTimeAndDisPatch");
                        }
                    }
                }
            });
            return true;
        };
    }

    @Override
    public Predicate<List<DataDiv>> validateExteranlProfileAndChgRecord(List<Object> employeeIds) {
        // Runs the profile check first, then collects the employees of bills that still have an
        // empty result list. Only those ids are handed to getChgRecord, so change records are
        // requested just for bills not already failed.
        return dataDivs -> {
            validatePartTimeAndDisPatchProfile(employeeIds).test(dataDivs);
            List<Long> filterUnValidEmployeeId =
                    dataDivs.stream().filter(temp -> temp.getValidatorContext().getValidateResult().size() < 1).map(temp -> temp.getDynamicObject().getLong("bemployee.id")).collect(Collectors.toList());
            // The supplier returns the list computed just above. getChgRecord still walks every
            // bill, but only the filtered employees are sent to the change-record query.
            getChgRecord(() -> filterUnValidEmployeeId).test(dataDivs);
            return true;
        };
    }

    @Override
    public Predicate<List<DataDiv>> validateBusinessFieldEffectDate(String condition, String menuFlag,
        String orgValidateConfig, String companyValidateConfig) {
        // Runs the company, department, position-type and evaluation-job date checks in that
        // order. Each returns true, so the and-chain reaches all four, and each one skips bills
        // whose result list is no longer empty. A throw from the position-type check stops the
        // chain.
        return dataDivs -> {
            validateCompanyEffectDate(condition, menuFlag, orgValidateConfig, companyValidateConfig)
            // 部门生效日期
            .and(validateOrgEffectDate(condition, menuFlag, orgValidateConfig, companyValidateConfig))
            .and(validatePostpatternEffctDate(condition, menuFlag))
            // 评定职位生效日期
                    .and(validateEvaluationJobEffectDate(condition, menuFlag)).test(dataDivs);
            return true;
        };
    }

    @Override
    public Predicate<List<DataDiv>> validateCompanyEffectDate(String condition, String menuFlag, String orgValidateConfig, String companyValidateConfig) {
        return dataDivs -> {

            String selectFields = "businesskey,app,businessvalue,description";
            // The developer parameter configuration for the hdm app is loaded on every invocation
            // of this predicate.
            DynamicObject[] devConfigList =
                DevParamConfigExternalService.getInstance().listDevParamConfigByAppNumber(selectFields, "hdm");
            // 判断是否需要校验公司设立日期
            List<DynamicObject> whtherCompanyValidate =
                Arrays.stream(devConfigList).filter(temp -> temp.getString("businesskey").equals(companyValidateConfig))
                    .collect(Collectors.toList());
            if (whtherCompanyValidate != null && !whtherCompanyValidate.isEmpty()) {
                DynamicObject companyConfig = whtherCompanyValidate.get(0);
                boolean businessvalue = Boolean.parseBoolean(companyConfig.getString("businessvalue"));
                Boolean needValidate = businessvalue;
                if (!needValidate) {
                    return true;
                }
            }

            dataDivs.stream()
                .filter(dataDiv -> dataDiv.getValidatorContext().getValidateResult().size() < 1)
                .forEach(temp -> {
                    DynamicObject transferbill = temp.getDynamicObject();
                    // 调动生效日期
                    Date transferEffectDate = transferbill.getDate("realitydate");
                    // Bills with no target company are skipped. The company's establishmentdate is
                    // then compared with realitydate on full timestamps, and both dates must be
                    // non-null.
                    DynamicObject comapny = transferbill.getDynamicObject("arealitycompany");
                    if (comapny == null) {
                        return;
                    }
                    if (Objects.nonNull(transferbill)) {
                        Date businessDate = comapny.getDate("establishmentdate");
                        String format = HRDateTimeUtils.format(transferEffectDate, "yyyy-MM-dd");
                        boolean before = transferEffectDate.before(businessDate);
                        if (before) {
                            String errorMsg = String.format(
                                ResManager.loadKDString("%1$s失败：当前所选公司的设立日期晚于“%2$s”。",
                                    "TransferValidatorServiceImpl_48", HR_HDM_BUSINESS, new Object[0]),
                                mapToOperationName(condition), format);
                            temp.getValidatorContext().setResult("transferEffectDate", errorMsg);
                        }
                    }

                });
            return true;
        };
    }

    @Override
    public Predicate<List<DataDiv>> validateOrgEffectDate(String condition, String menuFlag, String orgValidateConfig, String companyValidateConfig) {
        return dataDivs -> {
            String selectFields = "businesskey,app,businessvalue,description";
            // The same config lookup as the company check, but keyed by orgValidateConfig, so
            // department and company checks can be switched off separately.
            DynamicObject[] devConfigList =
                DevParamConfigExternalService.getInstance().listDevParamConfigByAppNumber(selectFields, "hdm");
            // 判断是否需要校验部门设立日期
            List<DynamicObject> whtherCompanyValidate =
                Arrays.stream(devConfigList).filter(temp -> temp.getString("businesskey").equals(orgValidateConfig))
                    .collect(Collectors.toList());
            if (whtherCompanyValidate != null && !whtherCompanyValidate.isEmpty()) {
                DynamicObject companyConfig = whtherCompanyValidate.get(0);
                boolean businessvalue = Boolean.parseBoolean(companyConfig.getString("businessvalue"));
                Boolean needValidate = businessvalue;
                if (!needValidate) {
                    return true;
                }
            }

            dataDivs.stream()
                    .filter(dataDiv -> dataDiv.getValidatorContext().getValidateResult().size() < 1)
                    .forEach(temp -> {
                DynamicObject transferbill = temp.getDynamicObject();
                // 调动生效日期
                Date transferEffectDate = transferbill.getDate("realitydate");
                // The department here is arealityorg, compared by its establishmentdate. Bills
                // without one are skipped.
                DynamicObject comapny = transferbill.getDynamicObject("arealityorg");
                if (comapny == null) {
                    return;
                }
                if (Objects.nonNull(transferbill)) {
                    Date businessDate = comapny.getDate("establishmentdate");
                    String format = HRDateTimeUtils.format(transferEffectDate, "yyyy-MM-dd");
                    boolean before = transferEffectDate.before(businessDate);
                    if (before) {
                        String errorMsg = String.format(
                            ResManager.loadKDString("%1$s失败：当前所选部门的设立日期晚于“%2$s”。",
                                "TransferValidatorServiceImpl_49", HR_HDM_BUSINESS, new Object[0]),
                            mapToOperationName(condition), format);
                        temp.getValidatorContext().setResult("transferEffectDate", errorMsg);
                    }
                }

            });
            return true;
        };
    }

    @Override
    public Predicate<List<DataDiv>> validateEvaluationJobEffectDate(String condition, String menuFlag) {
        return dataDivs -> {
            // No configuration gate applies. Only bills with an evaluation job are checked against
            // its firstbsed, and bills that already have a result are skipped.
            dataDivs.stream()
                    .filter(dataDiv -> dataDiv.getValidatorContext().getValidateResult().size() < 1)
                    .forEach(temp -> {
                        // 调动单
                        DynamicObject transferbill = temp.getDynamicObject();
                        // 调动生效日期
                        Date transferEffectDate = transferbill.getDate("realitydate");
                        DynamicObject evaluationJob = transferbill.getDynamicObject("aevaluationjob");
                        if (evaluationJob == null) {
                            return;
                        }
                        if (Objects.nonNull(transferbill)) {
                            Date businessDate = evaluationJob.getDate("firstbsed");
                            String format = HRDateTimeUtils.format(transferEffectDate, "yyyy-MM-dd");
                            boolean before = transferEffectDate.before(businessDate);
                            if (before) {
                                String errorMsg = String.format(
                                        ResManager.loadKDString("%1$s失败：当前所选评定职位的生效日期晚于“%2$s”。",
                                                "TransferValidatorServiceImpl_50", HR_HDM_BUSINESS, new Object[0]),
                                        mapToOperationName(condition), format);
                                temp.getValidatorContext().setResult("transferEffectDate", errorMsg);
                            }
                        }

                    });
            return true;
        };
    }

    /**
     * Turns the numeric condition code into the localized operation name used as the prefix of
     * date error messages. Codes "0" to "4" give save, submit, info change, confirm arrival and
     * submit-and-effect, any other code gives an empty string, and a null code throws on the
     * switch.
     */
    private String mapToOperationName(String condition) {
        switch (condition) {
            case "0":
                return ResManager.loadKDString("保存", "TransferValidatorServiceImpl_28", HR_HDM_BUSINESS,
                    new Object[0]);
            case "1":
                return ResManager.loadKDString("提交", "TransferValidatorServiceImpl_29", HR_HDM_BUSINESS,
                    new Object[0]);
            case "2":
                return ResManager.loadKDString("信息变更", "TransferValidatorServiceImpl_30", HR_HDM_BUSINESS,
                    new Object[0]);
            case "3":
                return ResManager.loadKDString("确认到岗", "TransferValidatorServiceImpl_31", HR_HDM_BUSINESS,
                    new Object[0]);
            case "4":
                return ResManager.loadKDString("提交并生效", "TransferValidatorServiceImpl_32", HR_HDM_BUSINESS,
                    new Object[0]);
            default:
                return "";
        }
    }

    /**
     * 获取该员工仍在处理中的调动单据
     */
    private DynamicObject[] getCrossTransferBill(Object employee) {
        // Matches bills for the given person whose status is TRANSFERING or TO_EFFECT. It also
        // matches bills whose transferstatus is "0" and whose originator is not MY. The two status
        // filters are combined with or, then with the person filter.
        QFilter qFilter = new QFilter("bdepemp", "=", employee);
        QFilter qFilter1 = new QFilter("transferstatus", "in", new String[] {TransferStatusEnum.TRANSFERING.getStatus(),
            TransferStatusEnum.TO_EFFECT.getStatus()});
        QFilter qFilter2 = new QFilter("transferstatus", "=", "0")
            .and(new QFilter("originator", "!=", TransferOriginatorEnum.MY.getOriginator()));
        DynamicObject[] query = ITransferBillService.getInstance()
            .query("billno,bdepemp,mid,transfertype", new QFilter[] {qFilter, qFilter1.or(qFilter2)});
        return query;
    }


    /**
     * 根据菜单标识获取页面标识
     */
    private String getPageId(String menuFlag) {
        // "in" and "out" select the transfer-in and transfer-out bill pages; any other value,
        // including null, selects the transfer apply page.
        String pageId;
        if ("in".equals(menuFlag)) {
            pageId = "hdm_transferinbill";
        } else if ("out".equals(menuFlag)) {
            pageId = "hdm_transferoutbill";
        } else {
            pageId = "hdm_transferapply";
        }
        return pageId;
    }

    /**
     * 获取校验器
     */
    private Predicate<DataDiv> getPredicate(String menuFlag) {
        // Two customized auditstatus checks are joined with and. With "in", transferinstatus must
        // equal the transferInInit or transferInReSubmit value. With "out", transferoutstatus is
        // tested against those same two values. Any other menu flag passes both checks.
        return Validator.CUSTOMIZE
            .testOnCustomized("auditstatus",
                ResManager.loadKDString("只能提交调入审批状态为“待调入部门提交”“待调入部门重新提交”的单据。",
                    "TransferValidatorServiceImpl_0", HR_HDM_BUSINESS, new Object[0]),
                temp -> {
                    DynamicObject dynamicObject = temp.getDynamicObject();
                    if ("in".equals(menuFlag)) {
                        String auditstatus = dynamicObject.getString("transferinstatus");
                        if (HRStringUtils.equals(auditstatus, TransferApproveStatusEnum.transferInInit.getApproveStatus())
                                || HRStringUtils.equals(auditstatus, TransferApproveStatusEnum.transferInReSubmit.getApproveStatus())) {
                            return Boolean.TRUE;
                        } else {
                            return Boolean.FALSE;
                        }
                    }
                    return Boolean.TRUE;
                })
            .and(Validator.CUSTOMIZE.testOnCustomized("auditstatus", ResManager.loadKDString(
                "只能提交调出审批状态为“待调出部门提交”“待调出部门重新提交”的单据。",
                "TransferValidatorServiceImpl_1", HR_HDM_BUSINESS, new Object[0]), temp -> {
                    DynamicObject dynamicObject = temp.getDynamicObject();
                    if ("out".equals(menuFlag)) {
                        String auditstatus = dynamicObject.getString("transferoutstatus");
                        if (HRStringUtils.equals(auditstatus, TransferApproveStatusEnum.transferInInit.getApproveStatus())
                                || HRStringUtils.equals(auditstatus, TransferApproveStatusEnum.transferInReSubmit.getApproveStatus())) {
                            return Boolean.TRUE;
                        } else {
                            return Boolean.FALSE;
                        }
                    }
                    return Boolean.TRUE;
                }));
    }

    /**
     * Returns a function that runs once the menu flag is known. It applies, in order: the type's
     * status check, the data-rule permission check, duplicates within the batch, duplicates in the
     * database, external profile and change records, person-change repeats, staff info, effective
     * dates, then base-data enablement. Any exception stops the remaining steps and writes its
     * message on every bill.
     */
    private Function<String, List<DataDiv>> submitValidate(List<DynamicObject> dynamicObjects, String type) {
        return menuFlag -> {
            List<DataDiv> dataDivs = validate(dynamicObjects);
            try {
                String pageId = getPageId(menuFlag);
                TransferSubmitValidatorServiceImpl transferValidatorService =(TransferSubmitValidatorServiceImpl)ITransferSubmitValidatorService.getInstance();
                TransferPermItermIdEnum permItem;
                String opName;
                // Only "4" selects the submit-and-effect path; any other type takes the plain
                // submit path.
                if (HRStringUtils.equals("4", type)) {
                    permItem = TransferPermItermIdEnum.SUBMITEFFECT;
                    opName = ResManager.loadKDString("提交并生效", "TransferValidatorServiceImpl_3", HR_HDM_BUSINESS, new Object[0]);
                    transferValidatorService.submitEffectValidate(menuFlag).test(dataDivs);
                } else {
                    permItem = TransferPermItermIdEnum.SUBMIT;
                    opName = ResManager.loadKDString("提交", "TransferValidatorServiceImpl_4", HR_HDM_BUSINESS, new Object[0]);
                    transferValidatorService.submitValidate(menuFlag).test(dataDivs);
                }
                transferValidatorService.checkSubmitDataRule(
                        permItem.itermId, PermissionValidateUtil.getAppId(),
                        pageId, TransferPermItermIdEnum.getSubmitMsg(menuFlag, opName)).test(dataDivs);
                transferValidatorService.checkRepeat().test(dataDivs);
                transferValidatorService.checkRepeatInDb(dynamicObjects).test(dataDivs);
                // 校验外派、兼职任职信息及兼职记录
                List<Object> bemployeeIds =
                        dataDivs.stream().map(temp -> temp.getDynamicObject().get("bemployee.id")).collect(Collectors.toList());
                validateExteranlProfileAndChgRecord(bemployeeIds).test(dataDivs);
                transferValidatorService.batchCheckRepeatInPerChg().test(dataDivs);
                transferValidatorService.getStaffInfo().test(dataDivs);
                // type is passed through as the condition code, with the org and company config
                // keys used to switch those date checks on or off.
                transferValidatorService.validateSubmitPostpatternEffctDate(type, menuFlag, "hdm_transfer_org_createdate_submitvalidate", "hdm_transfer_company_createdate_submitvalidate").test(dataDivs);
                // Reached through the interface singleton rather than this, so it is whatever
                // implementation getInstance returns that runs the enable checks.
                ITransferValidatorService.getInstance()
                        .validateBaseDataEnable(ResManager.loadKDString(opName, "", "",new Object [0] ))
                        .test(dataDivs);
            } catch (Exception e) {
                LOGGER.error("TransferValidatorServiceImpl batchValidate error exception", e);
                dataDivs.forEach(temp -> temp.getValidatorContext().setResult("exception", e.getMessage()));
            }
            return dataDivs;
        };
    }

    /**
     * 调动单汇报组织和岗位项不能有空项，有空项则无需校验兼职等情况
     */
    private Predicate<DataDiv> checkOrgAndPostPatternRealtionFieldIsEmpty() {
        // Returns false when the target org or the target field of a recognized postpattern is
        // missing. An unrecognized postpattern returns true, which lets the caller reach its
        // default branch. A null postpattern throws on the switch.
        return dataDiv -> {
            DynamicObject transferbill = dataDiv.getDynamicObject();
            DynamicObject org = transferbill.getDynamicObject("arealityorg");
            if (org == null) {
                return false;
            }
            String postPattern = transferbill.getString("postpattern");
            switch (postPattern) {
                case POST_STANDARD:
                    DynamicObject stPosition = transferbill.getDynamicObject("arealitystposition");
                    if (stPosition == null) {
                        return false;
                    }
                    break;
                case POST:
                    DynamicObject position = transferbill.getDynamicObject("arealityposition");
                    if (position == null) {
                        return false;
                    }
                    break;
                case JOB:
                    DynamicObject job = transferbill.getDynamicObject("arealityjob");
                    if (job == null) {
                        return false;
                    }
                    break;
                default:
                    return true;

            }
            return true;
        };
    }

    @Override
    public Predicate<List<DataDiv>> validateBaseDataEnable(String operationName) {
        return dataDivs -> {
            try {
                // Capacity is twice the bill count, so 10 bills give lists sized 20. Each cache
                // maps a code to every bill carrying it, so each of them receives a disabled
                // message.
                int size = dataDivs.size() << 1;
                // 岗位编码
                List<String> positionNumbers = new ArrayList<>(size);
                Multimap<String, DataDiv> postionCache = ArrayListMultimap.create();
                // 标准岗位编码
                List<String> stPositionNumbers = new ArrayList<>(size);
                Multimap<String, DataDiv> stPostionCache = ArrayListMultimap.create();
                // 职位编码
                List<String> jobNumbers = new ArrayList<>(size);
                Multimap<String, DataDiv> jobCache = ArrayListMultimap.create();
                // 部门编码
                List<String> orgNumbers = new ArrayList<>(size);
                Multimap<String, DataDiv> orgCache = ArrayListMultimap.create();

                List<String> companyNumbers = new ArrayList<>(size);
                Multimap<String, DataDiv> companyCache = ArrayListMultimap.create();
                // Each bill adds its code for every target field that is set. Codes can repeat
                // across bills, and the lists keep those repeats.
                dataDivs.forEach(temp -> {
                    DynamicObject transferBill = temp.getDynamicObject();
                    DynamicObject positionDy = transferBill.getDynamicObject("arealityposition");
                    if (positionDy != null) {
                        positionNumbers.add(positionDy.getString("number"));
                        postionCache.put(positionDy.getString("number"), temp);
                    }
                    DynamicObject stpositionDy = transferBill.getDynamicObject("arealitystposition");
                    if (stpositionDy != null) {
                        stPositionNumbers.add(stpositionDy.getString("number"));
                        stPostionCache.put(stpositionDy.getString("number"), temp);
                    }
                    DynamicObject jobDy = transferBill.getDynamicObject("arealityjob");
                    if (jobDy != null) {
                        jobNumbers.add(jobDy.getString("number"));
                        jobCache.put(jobDy.getString("number"), temp);
                    }
                    DynamicObject orgDy = transferBill.getDynamicObject("arealityorg");
                    if (orgDy != null) {
                        orgNumbers.add(orgDy.getString("number"));
                        orgCache.put(orgDy.getString("number"), temp);
                    }
                    DynamicObject companyDy = transferBill.getDynamicObject("arealitycompany");
                    if (companyDy != null) {
                        companyNumbers.add(companyDy.getString("number"));
                        companyCache.put(companyDy.getString("number"), temp);
                    }
                });
                // Each enable check returns true, so all five run in sequence. Each one skips its
                // remote call when its code list is empty.
                this.validatePositionEnable(positionNumbers, postionCache, operationName)
                        .and(this.validateStPositionEnable(stPositionNumbers, stPostionCache, operationName))
                        .and(this.validateJobEnable(jobNumbers, jobCache, operationName))
                        .and(this.validateOrgEnable(orgNumbers, orgCache, operationName))
                        .and(this.validateCompanyEnable(companyNumbers, companyCache, operationName))
                        .test(dataDivs);
            } catch (Exception e) {
                // Failures are only logged. Bills keep the results written before the error, and
                // the predicate still returns true.
                LOGGER.error("validateBaseDataEnable error:", e);
            }
            return true;
        };
    }

    /**
     * 校验“岗位”基础数据是否可用
     * @param operationName 当前所进行的操作名称
     */
    private Predicate<List<DataDiv>> validatePositionEnable(List<String> positionNumbers, Multimap<String, DataDiv> postionCache, String operationName) {
        // Queries position history by number as of now and builds a number-to-enable map, keeping
        // the first entry on duplicates. Every bill mapped to a number whose enable is not "1" is
        // marked. With P1 enabled "1" and P2 "0", only bills carrying P2 get a message; numbers
        // missing from the response are left unmarked.
        return dataDivs -> {
            if (positionNumbers.isEmpty()) {
                return true;
            }
            // A copy of the number list is sent, so the caller's list is not handed to the
            // external service.
            Map<String, Object> position = AdminOrgExternalService.getInstance().queryPositionHisByNumber(new ArrayList<>(positionNumbers), new Date());
            List<Map<String, Object>> data = (List<Map<String, Object>>)position.get("data");
            Map<String, String> positionMap = data.stream().collect(Collectors.toMap(temp -> (String) temp.get("number"), temp -> (String) temp.get("enable"), (k1, k2) -> k1));
            postionCache.forEach((positionNumber, value) -> {
                String enable = positionMap.get(positionNumber);
                if (enable == null) {
                    return;
                }
                if (!"1".equals(enable)) {
                    value.getValidatorContext().setResult("validatePositionEnable", String.format(ResManager.loadKDString("%1$s失败，岗位%2$s已禁用，请进行修改", "", "", new Object[] {}), operationName, positionNumber));
                }
            });
            return true;
        };
    }

    /**
     * 校验“标准岗位”基础数据是否可用
     * @param operationName 当前所进行的操作名称
     */
    private Predicate<List<DataDiv>> validateStPositionEnable(List<String> positionNumbers, Multimap<String, DataDiv> postionCache, String operationName) {
        return dataDivs -> {
            if (positionNumbers.isEmpty()) {
                return true;
            }
            // Same lookup and marking as the position check, but against standard positions, and
            // the list is passed without copying.
            Map<String, Object> position = AdminOrgExternalService.getInstance().queryStdPositionByNumber(positionNumbers, new Date());
            List<Map<String, Object>> data = (List<Map<String, Object>>)position.get("data");
            Map<String, String> positionMap = data.stream().collect(Collectors.toMap(temp -> (String) temp.get("number"), temp -> (String) temp.get("enable"), (k1, k2) -> k1));
            postionCache.forEach((positionNumber, value) -> {
                String enable = positionMap.get(positionNumber);
                if (enable == null) {
                    return;
                }
                if (!"1".equals(enable)) {
                    value.getValidatorContext().setResult("validatePositionEnable", String.format(ResManager.loadKDString("%1$s失败，标准岗位%2$s已禁用，请进行修改", "", "", new Object[] {}), operationName, positionNumber));
                }
            });
            return true;
        };
    }

    /**
     * 校验“职位”基础数据是否可用
     * @param operationName 当前所进行的操作名称
     */
    private Predicate<List<DataDiv>> validateJobEnable(List<String> jobNumbers, Multimap<String, DataDiv> postionCache, String operationName) {
        return dataDivs -> {
            if (jobNumbers.isEmpty()) {
                return true;
            }
            // Queries job history by number with a null second argument. The data comes back as a
            // DynamicObjectCollection and is reduced to number-to-enable with first-wins.
            Map<String, Object> jobHisSimpleInfo = JobExternalService.getInstance().invokeQueryJobHisSimpleInfo(jobNumbers, null);
            DynamicObjectCollection data = (DynamicObjectCollection)jobHisSimpleInfo.get("data");
            Map<String, String> positionMap = data.stream().collect(Collectors.toMap(temp -> (String) temp.get("number"), temp -> (String) temp.get("enable"), (k1, k2) -> k1));
            postionCache.forEach((positionNumber, value) -> {
                String enable = positionMap.get(positionNumber);
                if (enable == null) {
                    return;
                }
                if (!"1".equals(enable)) {
                    value.getValidatorContext().setResult("validatePositionEnable", String.format(ResManager.loadKDString("%1$s失败，职位%2$s已禁用，请进行修改", "", "", new Object[] {}), operationName, positionNumber));
                }
            });
            return true;
        };
    }

    /**
     * 校验“公司”基础数据是否可用
     * @param operationName 当前所进行的操作名称
     */
    private Predicate<List<DataDiv>> validateCompanyEnable(List<String> orgNumbers, Multimap<String, DataDiv> postionCache, String operationName) {
        return dataDivs -> {
            if (orgNumbers.isEmpty()) {
                return true;
            }
            // Company codes go through the same admin-org lookup as departments. A row without an
            // enable entry counts as enabled because getOrDefault supplies "1".
            Map<String, Map<String, Object>> adminorgMap = AdminOrgExternalService.getInstance().queryAdminorgByNumber(orgNumbers, new Date());
            postionCache.forEach((positionNumber, value) -> {
                 Map<String, Object> orgInfoMap = adminorgMap.get(positionNumber);
                if (orgInfoMap == null) {
                    return;
                }
                if (!orgInfoMap.getOrDefault("enable", "1").equals("1")) {
                    value.getValidatorContext().setResult("validatePositionEnable", String.format(ResManager.loadKDString("%1$s失败，公司%2$s已禁用，请进行修改", "", "", new Object[] {}), operationName, positionNumber));
                }
            });
            return true;
        };
    }

    /**
     * 校验“部门”基础数据是否可用
     * @param operationName 当前所进行的操作名称
     */
    private Predicate<List<DataDiv>> validateOrgEnable(List<String> orgNumbers, Multimap<String, DataDiv> postionCache, String operationName) {
        return dataDivs -> {
            if (orgNumbers.isEmpty()) {
                return true;
            }
            // Department codes are resolved as of now. A code absent from the response is skipped,
            // and a row lacking enable is treated as enabled.
            Map<String, Map<String, Object>> adminorgMap = AdminOrgExternalService.getInstance().queryAdminorgByNumber(orgNumbers, new Date());
            postionCache.forEach((positionNumber, value) -> {
                Map<String, Object> orgInfoMap = adminorgMap.get(positionNumber);
                if (orgInfoMap == null) {
                    return;
                }
                if (!orgInfoMap.getOrDefault("enable", "1").equals("1")) {
                    value.getValidatorContext().setResult("validatePositionEnable", String.format(ResManager.loadKDString("%1$s失败，部门%2$s已禁用，请进行修改", "", "", new Object[] {}), operationName, positionNumber));
                }
            });
            return true;
        };
    }
}
