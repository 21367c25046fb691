/*
 * Validates, moves through their statuses and syncs employee regularization bills, which are
 * either header bills or rows of an "entryentity" type, across submit, approval, rejection and
 * termination. The validators share one convention: the caller passes a map from a
 * RegBillServiceEnum code to a message list, and the validator appends to that list in place. A
 * boolean true from a validator means a blocking error was added. Each status change is mirrored
 * into a process table (syncRegProcess) and usually into a trace table (syncRegTrace); audit-pass
 * handling also fills labor-relation status and terminates bills of employees who have already
 * quit. The in-process check is backed by a distributed lock keyed by entity name plus employee
 * id, taken by beforeBeginTransactionValidateProcessIn.
 */
package kd.hr.hdm.business.reg.domain.service.impl.bill;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.service.hssc.IHSSCService;
import kd.hr.hdm.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;
import kd.hr.hdm.business.reg.RegProcessServiceHelper;
import kd.hr.hdm.business.reg.RegTraceServiceHelper;
import kd.hr.hdm.business.reg.domain.repository.bill.HDMRegBaseBillRepository;
import kd.hr.hdm.business.reg.domain.service.bill.IBatchRegBillService;
import kd.hr.hdm.business.reg.domain.service.bill.IPersonAboutService;
import kd.hr.hdm.business.reg.domain.service.bill.IRegBillService;
import kd.hr.hdm.business.reg.domain.service.bill.IRegEffectService;
import kd.hr.hdm.business.reg.domain.service.bill.IRegProbationService;
import kd.hr.hdm.business.reg.domain.service.common.IRegDateService;
import kd.hr.hdm.business.repository.RegNearPreDateRepository;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.parttime.enums.ValidateRangeEnum;
import kd.hr.hdm.common.reg.constants.LabRelConstants;
import kd.hr.hdm.common.reg.constants.RegBillTypeEnum;
import kd.hr.hdm.common.reg.enums.RegBillServiceEnum;
import kd.hr.hdm.common.reg.enums.RegBillStatusEnum;
import kd.hr.hdm.common.reg.enums.RegBusinessStatusEnum;
import kd.hr.hdm.common.reg.enums.RegCategoryEnum;
import kd.hr.hdm.common.reg.enums.RegCommentEnum;
import kd.hr.hdm.common.reg.enums.RegDateUnitEnum;
import kd.hr.hdm.common.reg.enums.RegNewAuditStatusEnum;
import kd.hr.hdm.common.transfer.util.ObjectUtils;

/**
 * <p> 员工转正单相关能力 <br></p>
 */
public class RegBillServiceImpl implements IRegBillService {

    private static final Log LOGGER = LogFactory.getLog(RegBillServiceImpl.class);
    /**
     * The yyyy-MM-dd pattern makes formatted dates sort as text in calendar order, so comparing
     * the formatted strings compares days and ignores the time of day.
     */
    private static final String FORMAT_DATE = "yyyy-MM-dd";

     /**
      * @Description 校验实际转正日期和预转正日期
     **/
    @Override
    public boolean doValidateEffectDateAndPreActualDate(DynamicObject bill, Map<String, List<String>> errorMap) {
        // Defaults to messages prefixed with the bill number, which getBillno takes from billno
        // or, for entry rows, ebillno.
        return doValidateEffectDateAndPreActualDate(bill, errorMap, Boolean.TRUE);
    }

    @Override
    public boolean doValidateEffectDateAndPreActualDate(DynamicObject bill, Map<String, List<String>> errorMap,
                                                        Boolean tipsWithBillNo) {
        // The result is true only when an error message was appended and checking stopped early;
        // warnings alone still give false. Both the ERROR and the WARNING list must already be in
        // errorMap, because messages are added to them without a null check.
        long regCategoryId = bill.getLong("regcategory.id");
        Date regDate = bill.getDate("effectdate");
        Date entryDate = bill.getDate("entrydate");
        Date preRegularDate = bill.getDate("preactualdate");
        // A missing entry or pre-regularization date skips every check and leaves errorMap
        // untouched. A missing effect date is allowed: the date checks below each test regDate for
        // null, and the postpone check does not use it.
        if (null == entryDate || null == preRegularDate) {
            LOGGER.info("one or more of ( ENTRYDATE , PREACTUALDATE )  is empty process go on");
            return false;
        }


        List<String> warningMsgList = errorMap.get(RegBillServiceEnum.WARNING.getCode());
        List<String> errorMsgList = errorMap.get(RegBillServiceEnum.ERROR.getCode());

        // 提前转正场景
        if (RegCategoryEnum.INADVANCE.getId() == regCategoryId && null != regDate
            && (regDate.after(preRegularDate) || DateUtils.isSameDay(regDate, preRegularDate))) {
            // 提前转正下实际转正必须早于预转正
            if (tipsWithBillNo) {
                // For the in-advance category, an effect date on the same calendar day as the
                // pre-regularization date, or any later date, is an error. isSameDay catches
                // same-day values whose time of day would otherwise pass the after() test.
                errorMsgList.add(ResManager.loadKDString("%s\uff1a\u63d0\u524d\u8f6c\u6b63\u60c5\u51b5\u4e0b\uff0c\u5b9e\u9645\u8f6c\u6b63\u65e5\u671f\u9700\u65e9\u4e8e\u9884\u8f6c\u6b63\u65e5\u671f\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                        "RegBillServiceImpl_22", "hr-hdm-business",
                        getBillno(bill)));
            } else {
                errorMsgList.add(ResManager.loadKDString("\u5982\u679c\u5458\u5de5\u63d0\u524d\u8f6c\u6b63\uff0c\u5b9e\u9645\u8f6c\u6b63\u65e5\u671f\u9700\u65e9\u4e8e\u9884\u8f6c\u6b63\u65e5\u671f\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                        "RegBillServiceImpl_0", "hr-hdm-business"));
            }
            // Returning here skips the entry-date, postpone and warning checks, so at most one
            // error is reported per call.
            return true;
        }

        // before() compares full timestamps, so an effect date on the entry day but at an earlier
        // time of day also fails this check.
        if (null != regDate && regDate.before(entryDate)) {
            // 校验「实际转正日期」不能早于「入职日期」
            if (tipsWithBillNo) {
                errorMsgList.add(ResManager.loadKDString("%s\uff1a\u5b9e\u9645\u8f6c\u6b63\u65e5\u671f\u5e94\u665a\u4e8e\u6216\u7b49\u4e8e\u5165\u804c\u65e5\u671f\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                        "RegBillServiceImpl_23", "hr-hdm-business",
                        getBillno(bill)));
            } else {
                errorMsgList.add(ResManager.loadKDString("\u5b9e\u9645\u8f6c\u6b63\u65e5\u671f\u5e94\u665a\u4e8e\u6216\u7b49\u4e8e\u5165\u804c\u65e5\u671f\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                        "RegBillServiceImpl_1", "hr-hdm-business"));
            }
            return true;
        }
        // Both end dates are computed from the entry date by IRegDateService.calcDate: one from
        // probation and probationunit, the other from probationex and probationunitex. For
        // example, with the same unit, probation 3 and probationex 3 give the same day and add the
        // error; probationex 6 gives a later day and passes.
        if (RegCategoryEnum.POSTPHONE.getId() == regCategoryId) {
             //延长试用期
            Date oldDate = IRegDateService.getInstance().calcDate(
                    entryDate, bill.getInt("probation"),
                    bill.getString("probationunit"));
            Date postPoneDate = IRegDateService.getInstance().calcDate(
                    entryDate, bill.getInt("probationex"),
                    bill.getString("probationunitex"));
            // The extended end must fall on a strictly later calendar day; an equal day counts as
            // no extension. The error message shows the original length as the number followed by
            // the unit name from RegDateUnitEnum.
            if (postPoneDate.before(oldDate) || DateUtils.isSameDay(postPoneDate, oldDate)) {
                // 延长试用期需大于原试用期「%s」。
                errorMsgList.add(ResManager.loadKDString("\u5ef6\u957f\u8bd5\u7528\u671f\u9700\u5927\u4e8e\u539f\u8bd5\u7528\u671f\u201c%s\u201d\u3002",
                        "RegBillServiceImpl_2", "hr-hdm-business",
                        bill.getInt("probation") + RegDateUnitEnum.getName(bill.getString("probationunit"))));
                return true;
            }
        }
        // Both warning texts are built up front in the form chosen by tipsWithBillNo; at most one
        // of them is used, because the two conditions below need the day comparison to be greater
        // than and less than zero respectively.
        String warningMsgForRisk;
        String warningMsg;
        if (tipsWithBillNo) {
            warningMsgForRisk = ResManager.loadKDString("%s\uff1a\u5b9e\u9645\u8f6c\u6b63\u65e5\u671f\u665a\u4e8e\u9884\u8f6c\u6b63\u65e5\u671f\uff0c\u53ef\u80fd\u4f1a\u6709\u7528\u5de5\u98ce\u9669\uff0c\u662f\u5426\u7ee7\u7eed\u53d1\u8d77\u8f6c\u6b63\uff1f",
                    "RegBillServiceImpl_5", "hr-hdm-business",
                    getBillno(bill));
            warningMsg = ResManager.loadKDString("%s\uff1a\u5b9e\u9645\u8f6c\u6b63\u65e5\u671f\u65e9\u4e8e\u9884\u8f6c\u6b63\u65e5\u671f\uff0c\u4f46\u8f6c\u6b63\u5206\u7c7b\u4e0d\u662f\u201c\u63d0\u524d\u8f6c\u6b63\u201d\uff0c\u662f\u5426\u7ee7\u7eed\u53d1\u8d77\u8f6c\u6b63\uff1f",
                    "RegBillServiceImpl_6", "hr-hdm-business",
                    getBillno(bill));
        } else {
            warningMsgForRisk = ResManager.loadKDString("\u5b9e\u9645\u8f6c\u6b63\u65e5\u671f\u665a\u4e8e\u9884\u8f6c\u6b63\u65e5\u671f\uff0c\u53ef\u80fd\u4f1a\u6709\u7528\u5de5\u98ce\u9669\uff0c\u662f\u5426\u7ee7\u7eed\u53d1\u8d77\u8f6c\u6b63\uff1f",
                    "RegBillServiceImpl_7", "hr-hdm-business");
            warningMsg = ResManager.loadKDString("\u5b9e\u9645\u8f6c\u6b63\u65e5\u671f\u65e9\u4e8e\u9884\u8f6c\u6b63\u65e5\u671f\uff0c\u4f46\u8f6c\u6b63\u5206\u7c7b\u4e0d\u662f\u201c\u63d0\u524d\u8f6c\u6b63\u201d\uff0c\u662f\u5426\u7ee7\u7eed\u53d1\u8d77\u8f6c\u6b63\uff1f",
                    "RegBillServiceImpl_9", "hr-hdm-business");
        }
        // 实际转正日期晚于预转正日期，可能会有用工风险
        if (!HRObjectUtils.isEmpty(regDate)
                && HRDateTimeUtils.format(regDate, FORMAT_DATE)
                .compareTo(HRDateTimeUtils.format(preRegularDate, FORMAT_DATE)) > 0) {
            // The risk warning applies to every category, including in-advance, but an in-advance
            // bill with a later effect date has already returned with an error above.
            warningMsgList.add(warningMsgForRisk);
        }
        // 实际转正日期早于预转正日期，但转正分类不是“提前转正”
        if (RegCategoryEnum.INADVANCE.getId() != regCategoryId
                && !HRObjectUtils.isEmpty(regDate)
                && HRDateTimeUtils.format(regDate, FORMAT_DATE)
                .compareTo(HRDateTimeUtils.format(preRegularDate, FORMAT_DATE)) < 0) {
            // For any category other than in-advance, an effect day earlier than the
            // pre-regularization day adds this warning. Equal days add neither warning.
            warningMsgList.add(warningMsg);
        }
        // The list was changed in place, so this put only re-stores the same reference under the
        // WARNING code.
        errorMap.put(RegBillServiceEnum.WARNING.getCode(), warningMsgList);

        // false means no blocking error; callers must inspect the WARNING list to see whether a
        // confirmation is needed.
        return false;
    }

    /**
     * 实际转正日期需早于预转正日期
     * @param bill
     * @param errorMap
     * @param level
     */
    @Override
    public void doValidateEffectDateBeforePreActualDate(DynamicObject bill, Map<String, List<String>> errorMap, RegBillServiceEnum level) {
        // Reads the category through the "regcategory_id" property, not the "regcategory.id" path
        // used above. A bill with no category, effect date or pre-regularization date gets no
        // check.
        Long regCateGory = bill.getLong("regcategory_id");
        Date regDate = bill.getDate("effectdate");
        String billType = bill.getString("regbilltype");
        Date preRegularDate = bill.getDate("preactualdate");
        if (regDate == null || regCateGory == 0 || preRegularDate == null) {
            return;
        }
        // The caller picks the severity: messages go to whichever list is registered under level's
        // code, and that list must already exist.
        List<String> warningMsgList = errorMap.get(level.getCode());
        // 实际转正日期早于预转正日期，但转正分类不是“提前转正”
        if (!RegCategoryEnum.INADVANCE.getId().equals(regCateGory) && regDate.compareTo(preRegularDate) < 0 && !"1".equals(billType)) {
            // Unlike the string comparison in doValidateEffectDateAndPreActualDate, compareTo here
            // includes the time of day. Bills whose regbilltype is "1" never get this message.
            warningMsgList.add(ResManager.loadKDString("\u5b9e\u9645\u8f6c\u6b63\u65e5\u671f\u65e9\u4e8e\u9884\u8f6c\u6b63\u65e5\u671f\uff0c\u4f46\u8f6c\u6b63\u5206\u7c7b\u4e0d\u662f\u201c\u63d0\u524d\u8f6c\u6b63\u201d\uff0c\u662f\u5426\u7ee7\u7eed\u53d1\u8d77\u8f6c\u6b63\uff1f", "RegBillServiceImpl_9", "hr-hdm-business"));
        } else if (RegCategoryEnum.INADVANCE.getId().equals(regCateGory) && preRegularDate.compareTo(regDate) <= 0) {
            // For the in-advance category, a pre-regularization date equal to or earlier than the
            // effect date (full timestamp) adds the message under the chosen level.
            warningMsgList.add(ResManager.loadKDString("\u5982\u679c\u5458\u5de5\u63d0\u524d\u8f6c\u6b63\uff0c\u5b9e\u9645\u8f6c\u6b63\u65e5\u671f\u9700\u65e9\u4e8e\u9884\u8f6c\u6b63\u65e5\u671f\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "RegBillServiceImpl_10", "hr-hdm-business"));
        }

        errorMap.put(level.getCode(), warningMsgList);
    }

    /**
     * 实际转正日期晚于预转正日期，可能会有用工风险
     * @param bill
     * @param errorMap
     * @param level
     */
    @Override
    public void doValidateEffectDateAfterPreActualDate(DynamicObject bill, Map<String, List<String>> errorMap, RegBillServiceEnum level) {
        // Checks nothing when either date is missing.
        Date regDate = bill.getDate("effectdate");
        Date preRegularDate = bill.getDate("preactualdate");
        if (regDate == null || preRegularDate == null) {
            return;
        }
        List<String> warningMsgList = errorMap.get(level.getCode());

        String warningMsgForRisk = ResManager.loadKDString("\u5b9e\u9645\u8f6c\u6b63\u65e5\u671f\u665a\u4e8e\u9884\u8f6c\u6b63\u65e5\u671f\uff0c\u53ef\u80fd\u4f1a\u6709\u7528\u5de5\u98ce\u9669\uff0c\u662f\u5426\u7ee7\u7eed\u53d1\u8d77\u8f6c\u6b63\uff1f", "RegBillServiceImpl_11", "hr-hdm-business");
        // 实际转正日期晚于预转正日期，可能会有用工风险
        if (regDate.after(preRegularDate)) {
            warningMsgList.add(warningMsgForRisk);
        }
        errorMap.put(level.getCode(), warningMsgList);
    }

    /**
     * 实际转正日期：应晚于或等于入职日期
     * @param bill
     * @param errorMap
     * @param level
     */
    @Override
    public void doValidateEffectDateAfterEntryDate(DynamicObject bill, Map<String, List<String>> errorMap, RegBillServiceEnum level) {
        // Checks nothing when either date is missing. The message is appended to the list
        // registered under level's code, and that list must already be in errorMap.
        Date entryDate = bill.getDate("entrydate");
        Date regDate = bill.getDate("effectdate");
        if (Objects.isNull(entryDate) || Objects.isNull(regDate)) {
            return;
        }
        List<String> warningMsgList = errorMap.get(level.getCode());
        // 实际转正日期需要大于等于入职日期
        if (regDate.before(entryDate)) {
            warningMsgList.add(ResManager.loadKDString("\u5b9e\u9645\u8f6c\u6b63\u65e5\u671f\u5e94\u665a\u4e8e\u6216\u7b49\u4e8e\u5165\u804c\u65e5\u671f\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "RegBillServiceImpl_12", "hr-hdm-business"));
        }
    }

    /**
     * 校验员工是否存在其他在途的转正单据，存在时写入错误信息
     * @param dynamicObject 校验的转正申请
     * @param retMap 校验信息的返回集
     * @param dynamicObjects 转正申请校验得到的单据
     * @return 校验结果
     */
    private boolean executeErrorMsg(DynamicObject dynamicObject,
                                    Map<String, List<String>> retMap, DynamicObject[] dynamicObjects,
                                    Boolean tipsWithBillNo) {
        // The comparison uses the bill number as getBillno resolves it, so entry rows compare by
        // ebillno while the queried bills may carry billno.
        String thisBillNo = getBillno(dynamicObject);
        long billId = dynamicObject.getLong("id");
        // A queried bill counts as a conflicting in-flight bill unless it is this bill (matched by
        // number or id), was rejected in approval, or was approved but has regstatus WAIT_REG.
        List<DynamicObject> objectFilteredList = Arrays.stream(dynamicObjects).filter(otherBill -> {
            // 同单据无需过滤
            if (thisBillNo.equals(getBillno(otherBill))) {
                return false;
            }
            if (billId == otherBill.getLong("id")) {
                return false;
            }
            // 审批不通过的单据不计入
            if (RegBillStatusEnum.APPROVEREJECTED.getCode().equals(otherBill.getString("billstatus"))) {
                return false;
            }
            // 待转正用户发起转正
            if (RegBusinessStatusEnum.WAIT_REG.getCode().equals(otherBill.getString("regstatus"))
                && RegBillStatusEnum.APPROVEPASSED.getCode().equals(otherBill.getString("billstatus"))) {
                return false;
            }
            return true;
        }).collect(Collectors.toList());
        // Only the first conflicting bill is named in the message, however many there are, and
        // only one message is added per call.
        if(HRCollUtil.isNotEmpty(objectFilteredList)) {
            List<String> errorMsgList = retMap.get(RegBillServiceEnum.ERROR.getCode());
            String personName = dynamicObject.getDynamicObject("ermanfile").getString("name");
            DynamicObject processRegBill = objectFilteredList.get(0);
            // For a bill that belongs to a batch (mid not zero), the batch bill's number is shown
            // instead of the row's own number.
            String processBillNo = getProcessBillNo(processRegBill);
            String retErrorMsg;
            // 带单据编号提示
            if (Boolean.TRUE.equals(tipsWithBillNo)) {
                // The text is loaded without arguments and then filled by MessageFormat, so its
                // placeholders use the {0}/{1}/{2} style rather than %s.
                String errorMsg = ResManager.loadKDString("{0}\uff1a\u68c0\u6d4b\u5230{1}\u5b58\u5728\u5176\u4ed6\u7684\u8f6c\u6b63\u4e8b\u52a1\uff0c\u5355\u636e\u7f16\u53f7\u4e3a\u201c{2}\u201d\uff0c\u4e0d\u53ef\u91cd\u590d\u53d1\u8d77\uff1b",
                        "RegBillServiceImpl_13", "hr-hdm-business");
                retErrorMsg = MessageFormat.format(errorMsg, getBillno(dynamicObject), personName, processBillNo);
            } else {
                String errorMsg = ResManager.loadKDString("\u68c0\u6d4b\u5230\u201c{0}\u201d\u5b58\u5728\u5176\u4ed6\u7684\u8f6c\u6b63\u4e8b\u52a1\uff0c\u5355\u636e\u7f16\u53f7\u4e3a\u201c{1}\u201d\uff0c\u4e0d\u53ef\u91cd\u590d\u53d1\u8d77\uff1b",
                        "RegBillServiceImpl_14", "hr-hdm-business");
                retErrorMsg = MessageFormat.format(errorMsg, personName, processBillNo);
            }
            errorMsgList.add(retErrorMsg);
            retMap.put(RegBillServiceEnum.ERROR.getCode(), errorMsgList);
            return true;
        }
        return false;
    }
    
    /**
     * A non-zero mid names the parent batch bill; its billno is read through IBatchRegBillService.
     * The code assumes that lookup returns a row.
     */
    private String getProcessBillNo(DynamicObject regBill) {
        long fMid = regBill.getLong("mid");
        if (fMid != 0) {
            DynamicObject dy = IBatchRegBillService.getInstance().queryOne("billno",fMid);
            return dy.getString("billno");
        }
        return regBill.getString("billno");
    }

    @Override
    public boolean doValidateBillInProcess(DynamicObject bill, Map<String, List<String>> errorMap) {
        return doValidateBillInProcess(bill, errorMap, Boolean.TRUE);
    }

    @Override
    public boolean doValidateBillInProcess(DynamicObject bill, Map<String, List<String>> errorMap,
                                           Boolean tipsWithBillNo) {
        // Finds the employee's bills in any in-process status, using the same query as the batch
        // check, and lets executeErrorMsg decide which of them conflict.
        long employeeId = bill.getLong("ermanfile.employee.id");
        QFilter employeeQFilter = new QFilter("bemployee", "in", Collections.singletonList(employeeId));
        QFilter billStatusQFilter = setQFilterByBillInProcess();
        DynamicObject[] dynamicObjects = queryDatas(new QFilter[]{employeeQFilter, billStatusQFilter});
        return executeErrorMsg(bill, errorMap, dynamicObjects, tipsWithBillNo);
    }

    @Override
    public Map<String, Map<String, List<String>>> doBatchValidateBillInProcess(List<DataValidate<DynamicObject>> dataValidateList) {
        Map<String, Map<String, List<String>>> resultMap = new HashMap<>(dataValidateList.size());
        List<Long> employeeIds = dataValidateList.stream().map(item -> {
            DynamicObject data = item.getData();
            return data.getLong("ermanfile.employee.id");
        }).collect(Collectors.toList());
        QFilter employeeFilter = new QFilter("bemployee", "in", employeeIds);
        QFilter billStatusFilter = setQFilterByBillInProcess();
        DynamicObject[] dynamicObjects = queryDatas(new QFilter[]{employeeFilter, billStatusFilter});
        // When no employee has any in-process bill, the result is empty and no validator context
        // is touched.
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return Collections.emptyMap();
        }
        //按人员分组，以便后续匹配
        Map<Long, List<DynamicObject>> regAppBillMap = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(item -> item.getLong("ermanfile.employee.id")));

        for (DataValidate<DynamicObject> dataValidate : dataValidateList) {
            DynamicObject data = dataValidate.getData();
            List<DynamicObject> dys = regAppBillMap.get(data.getLong("ermanfile.employee.id"));
            // Items whose employee has no in-process bills get no entry in resultMap.
            if (HRCollUtil.isEmpty(dys)) {
                continue;
            }

            // Each item gets its own map holding both ERROR and WARNING lists, because
            // executeErrorMsg reads the ERROR list without a null check.
            Map<String, List<String>> errorMap = new HashMap<>(16);
            errorMap.put(RegBillServiceEnum.ERROR.getCode(), new ArrayList<>(1));
            errorMap.put(RegBillServiceEnum.WARNING.getCode(), new ArrayList<>(1));

            // Messages are built without the bill-number prefix; the item's own bill is skipped by
            // number or id even though it may be among the queried bills.
            executeErrorMsg(data, errorMap, dys.toArray(new DynamicObject[0]), Boolean.FALSE);

            List<String> errorMsgList = errorMap.get(RegBillServiceEnum.ERROR.getCode());
            for (String errorMsg : errorMsgList) {
                // Each error is also reported to the item's validator context as a VALIDATE_ERROR,
                // so the caller's validation fails as well as receiving the map.
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "errorMsg", errorMsg);
            }

            // Header bills are keyed by billno and entry rows by ebillno. An item whose employee
            // had conflicting bills filtered out still gets a key, with empty lists.
            if (data.containsProperty("billno")) {
                resultMap.put(data.getString("billno"), errorMap);
            } else {
                resultMap.put(data.getString("ebillno"), errorMap);
            }

        }

        return resultMap;
    }

    /**
     * The selected properties include everything executeErrorMsg and the grouping read (id,
     * billno, ermanfile, billstatus, regstatus, mid).
     */
    private DynamicObject[] queryDatas(QFilter[] qFilters) {
        String selectProperties = "id,person,billno,ermanfile,billstatus,regstatus,org,regbilltype"
                +",regcategory,mid";
        return HDMRegBaseBillRepository.getInstance().query(selectProperties, qFilters);
    }

    @Override
    public void update(DynamicObject billObj) {
        HDMRegBaseBillRepository.getInstance().updateDataOne(billObj);
    }

    @Override
    public void update(DynamicObject[] billObjs) {
        HDMRegBaseBillRepository.getInstance().update(billObjs);
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] qFilters) {
        return HDMRegBaseBillRepository.getInstance().query(selectProperties, qFilters);
    }

    /**
     * These five statuses define an in-process bill. Rejected bills are excluded here as well as
     * in executeErrorMsg, and approved bills are further filtered by regstatus there.
     */
    private QFilter setQFilterByBillInProcess() {
        return new QFilter("billstatus", "in",
                new String[] {RegBillStatusEnum.ALREADYSUBMIT.getCode(),
                        RegBillStatusEnum.WAITRESUBMIT.getCode(), RegBillStatusEnum.TEMPSTORAGE.getCode(),
                        RegBillStatusEnum.APPROVING.getCode(), RegBillStatusEnum.APPROVEPASSED.getCode()});
    }


    /**
     * Sorted by createtime descending, so the newest in-process bill of each employee comes first.
     */
    @Override
    public DynamicObject[] queryBillInProcess(List<Long> employeeIdList, String selectProperties) {
        QFilter employeeFilter = new QFilter("bemployee", "in", employeeIdList);
        QFilter billStatusQFilter = setQFilterByBillInProcess();
        return HDMRegBaseBillRepository.getInstance()
                .query(selectProperties, new QFilter[]{billStatusQFilter, employeeFilter}, "createtime desc");
    }

    @Override
    public void syncRegProcess(DynamicObject billObj, String processStatus) {
        syncRegProcess(new DynamicObject[]{billObj}, processStatus);
    }

    @Override
    public void syncRegProcess(DynamicObject[] billObjs, String processStatus) {
        // The employee and person id lists are built in bill order, so equal positions refer to
        // the same bill.
        List<Long> empIds = Arrays.stream(billObjs)
                .map(temp -> temp.getLong("bemployee.id")).collect(Collectors.toList());
        List<Long> personIds = Arrays.stream(billObjs)
                .map(temp -> temp.getLong("person.id")).collect(Collectors.toList());
        // An empty or null processStatus makes the whole sync a no-op.
        if (HRStringUtils.isNotEmpty(processStatus)) {
            // The quick-single flag comes from the first bill alone, so every bill passed in one
            // call is treated as having that bill type. An empty array would fail here once
            // processStatus is set.
            String regBillType = billObjs[0].getString("regbilltype");
            Map<Long, Boolean> overDueMap = IRegProbationService.getInstance().getOverDue(billObjs);
            // The overdue flags per bill come from IRegProbationService and are passed to the
            // process table together with the new status.
            RegProcessServiceHelper.updateWhenRegBatch(empIds, personIds,
                    RegBillTypeEnum.QUICKSINGLE.getStatus().equals(regBillType) ? Boolean.TRUE : Boolean.FALSE,
                    processStatus, overDueMap);
            // The near-pre-date records of the same persons get the same status code as the
            // process table.
            syncRegNearPreDate(personIds, processStatus);
        }
    }

    /**
     * Loads only the regstatus column of the persons' near-pre-date records, sets it to the given
     * code, and saves only when at least one record was found.
     */
    private void syncRegNearPreDate(List<Long> personIdList, String regStatus) {
        QFilter qFilter = new QFilter("person", "in", personIdList);
        DynamicObject[] regNearPreDates = RegNearPreDateRepository.getRepository().query("regstatus", new QFilter[] {qFilter});
        if (regNearPreDates != null && regNearPreDates.length > 0) {
            for (DynamicObject regNearPreDate : regNearPreDates) {
                regNearPreDate.set("regstatus", regStatus);
            }
            RegNearPreDateRepository.getRepository().update(regNearPreDates);
        }
    }

    @Override
    public void syncRegTrace(DynamicObject[] billObjs, String traceType) {
        // When no user is in the request context (id 0), the trace is written as user 1.
        long userId = RequestContext.get().getCurrUserId() == 0
                ? 1L : RequestContext.get().getCurrUserId();
        syncRegTrace(new ArrayList<>(Arrays.asList(billObjs)), traceType, userId);
    }

    @Override
    public void syncRegTrace(List<DynamicObject> bills, String traceType, long userId) {
        List<Long> personIds = new ArrayList<>();
        Consumer<DynamicObject> setPersonId = dy -> personIds.add(dy.getLong("person.id"));
        // peek fills personIds in the same pass as the employee ids are mapped, so both lists stay
        // index-aligned for logBatchRegular.
        List<Long> empIds = bills.stream().peek(setPersonId).map(bill -> bill.getLong("bemployee.id")).collect(Collectors.toList());
        RegTraceServiceHelper.logBatchRegular(empIds, personIds, userId, traceType);
    }

    @Override
    public void executeAuditPassed(DynamicObject regBillObj) {
        // Any exception in the body, including the KDBizException for a missing effect date, is
        // logged and replaced by one generic KDBizException.
        try {
            // 终止状态处理（人员已离职）
            long labStatusClsId = regBillObj.getLong("laborrelstatus.labrelstatuscls_id");
            // An employee whose labor-relation class is QUIT, or a bill already ABANDONED in its
            // status field (entrybillstatus for entry rows), is left unchanged.
            if (LabRelConstants.QUIT.equals(labStatusClsId)
                    || RegBillStatusEnum.ABANDONED.getCode().equals(regBillObj.getString(getStatusField(regBillObj)))) {
                LOGGER.info("the bill has already be quited when we execute audit passed , we do nothing in this process");
                return;
            }

            // 分录行更新分录上的单据状态
            if ("entryentity".equals(regBillObj.getDynamicObjectType().toString())) {
                // Entry rows keep their status in entrybillstatus; header bills use billstatus.
                regBillObj.set("entrybillstatus", RegBillStatusEnum.APPROVEPASSED.getCode());
            } else {
                regBillObj.set("billstatus", RegBillStatusEnum.APPROVEPASSED.getCode());
            }
            // Both lookups assume regcomment and regcategory are set on the bill.
            long commentId = regBillObj.getDynamicObject("regcomment").getLong("id");
            long categoryId = regBillObj.getDynamicObject("regcategory").getLong("id");
            // For comment id 1020, a postpone-category bill goes back to WAIT_REG with trace type
            // 1060; any other category becomes REJECT_REG with only the process table synced.
            if (1020L == commentId) {
                if (RegCategoryEnum.POSTPHONE.getId() == categoryId) {
                    // 延长试用期不更新人员跨表信息
                    regBillObj.set("regstatus", RegBusinessStatusEnum.WAIT_REG.getCode());
                    syncRegProcess(regBillObj, RegBusinessStatusEnum.WAIT_REG.getCode());
                    syncRegTrace(new DynamicObject[]{regBillObj}, "1060");
                } else {
                    regBillObj.set("regstatus", RegBusinessStatusEnum.REJECT_REG.getCode());
                    syncRegProcess(regBillObj, RegBusinessStatusEnum.REJECT_REG.getCode());
                }
            } else if (RegCommentEnum.AGREE.getId() == commentId) {
                // 实际转正日期为空则不允许发起
                Date effectDate = regBillObj.getDate("effectdate");
                // An agreed bill must have an effect date. The thrown message is replaced by the
                // generic one in the catch below.
                if (ObjectUtils.isEmpty(effectDate)) {
                    // 报错：“实际转正日期”为空。
                    throw new KDBizException(ResManager.loadKDString("\u201c\u5b9e\u9645\u8f6c\u6b63\u65e5\u671f\u201d\u4e3a\u7a7a\u3002",
                            "RegBillServiceImpl_15", "hr-hdm-business"));
                }
                // An effect date earlier than now, or on today's calendar day, takes effect at
                // once; a later date becomes REG_PENDINGTOBEVALID and is left for later
                // processing.
                Date today = new Date();
                // 实际转正日期在今天之后则跳过「更新人员跨表信息」，并设置「转正状态」为待生效，下次跑批时更新人员跨表信息
                if (effectDate.before(today) || DateUtils.isSameDay(effectDate, today)) {
                    // 校验人员是否已离职
                    if (!validatePersonQuitAlready(regBillObj)) {
                        // Reached only when validatePersonQuitAlready found the employee still
                        // employed; that method already marks and syncs a quit employee's bill as
                        // REJECT_REG.
                        regBillObj.set("regstatus", RegBusinessStatusEnum.ALREADY_REGED.getCode());
                        // A missing labor-relation status is filled with the first one allowed by
                        // the bill's affaction, or set to null when there is none.
                        if (regBillObj.getDynamicObject("laborrelstatus") == null) {
                            DynamicObject affaction = regBillObj.getDynamicObject("affaction");
                            List<DynamicObject> laborrelstatusList = PersonnelChangeServiceHelper.getLaborrelstatusDyByAffaction(affaction);
                            regBillObj.set("laborrelstatus", laborrelstatusList.size() > 0 ? laborrelstatusList.get(0) : null);
                        }
                        syncRegProcess(regBillObj, RegBusinessStatusEnum.ALREADY_REGED.getCode());
                    }
                } else {
                    regBillObj.set("regstatus", RegBusinessStatusEnum.REG_PENDINGTOBEVALID.getCode());
                    syncRegProcess(regBillObj, RegBusinessStatusEnum.REG_PENDINGTOBEVALID.getCode());
                }
            } else {
                // Any other comment id only logs; the bill keeps APPROVEPASSED status and its
                // regstatus is not changed.
                LOGGER.error(getClass().getName() + "the regcomment put with error ID , please check table t_hdm_regcomment that if only contains 1020 and 1010");
            }
        } catch (Exception exception) {
            // Callers only see the generic failure message; the original cause is in this log
            // entry.
            LOGGER.error("reg apply auditPassed error:", exception);
            throw new KDBizException(ResManager.loadKDString("\u8f6c\u6b63\u7533\u8bf7\u63d0\u4ea4\u5e76\u751f\u6548\u64cd\u4f5c\u5f02\u5e38\u3002", "RegBillServiceImpl_21",
                    "hr-hdm-business"));
        }
    }

    private boolean validatePersonQuitAlready(DynamicObject regBillObj) {
        // Reads the employee's current labor-relation status; the map is assumed to contain the
        // employee.
        long empId = regBillObj.getLong("bemployee.id");
        // 走到此方法时说明人员可不为空，不进行空值判断
        Map<Long, DynamicObject> labStatusByEmpId = IPersonAboutService.getInstance().getLabStatusByEmpId(Collections.singletonList(empId));
        DynamicObject labStatus = labStatusByEmpId.get(empId);
        Long labStatusClsId = (Long) labStatus.get("labrelstatuscls_id");
        // A QUIT class terminates the bill instead of making it effective. termuser and the trace
        // user are fixed at 1, and the termination date text comes from the first quit-time
        // record.
        if (LabRelConstants.QUIT.equals(labStatusClsId)) {

            LOGGER.info("validate the labStatusClsId equals quit(1040L) during we are on auditPassed process ... ");
            long erManFile = regBillObj.getLong("ermanfile.id");
            List<Map<String, Object>> quitEffectTimeList = IPersonAboutService.getInstance().getQuitEffectTime(Collections.singletonList(erManFile));
            regBillObj.set("regstatus", RegBusinessStatusEnum.REJECT_REG.getCode());
            // 更新
            regBillObj.set("laborrelstatus", labStatus);
            regBillObj.set("termuser", 1L);
            // The code assumes getQuitEffectTime returns at least one record with an enddate.
            String date = DateUtils.formatDate((Date) quitEffectTimeList.get(0).get("enddate"), FORMAT_DATE);
            fillTerminateInfo(regBillObj, date);
            syncRegProcess(regBillObj, RegBusinessStatusEnum.REJECT_REG.getCode());
            syncRegTrace(Collections.singletonList(regBillObj), "1080", 1L);
            // true tells executeAuditPassed to skip the ALREADY_REGED update, because this bill
            // was already marked REJECT_REG and synced.
            return true;
        }
        return false;
    }

    @Override
    public void fillTerminateInfo(DynamicObject regBillObj, String dateString) {
        // modifytime and termdate both get the current time; dateString only fills the reason
        // text.
        regBillObj.set("modifytime", new Date());
        regBillObj.set("termdate", new Date());
        regBillObj.set("termreason", ResManager.loadKDString("\u8be5\u5458\u5de5\u5df2\u6210\u529f\u79bb\u804c\uff08\u65e5\u671f\uff1a%s\uff09\uff0c\u8f6c\u6b63\u6d41\u7a0b\u81ea\u52a8\u7ec8\u6b62\u3002", "RegBillServiceImpl_20",
                "hr-hdm-business", dateString));
    }

    @Override
    public boolean terminateWorkFlow(Object billId) {
        // The workflow instance is found by the bill id as a string business key. A null or zero
        // id means no active instance, which still counts as success.
        Long instanceId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(String.valueOf(billId));
        if (!Objects.isNull(instanceId) && !instanceId.equals(0L)) {
            // TX.notSupported runs the abandon call outside any surrounding transaction. A failure
            // is logged and turned into false rather than thrown.
            try (TXHandle txHandle = TX.notSupported()) {
                LOGGER.info("RegBaseBill terminate work flow , instanceId : [{}]", instanceId);
                // 终止工作流
                WorkflowServiceHelper.abandon(instanceId);
            } catch (Exception exception) {
                LOGGER.error("RegBaseBill terminate work flow exception : [{}] ", exception.getMessage());
                return false;
            }
        } else {
            LOGGER.info("RegBaseBill terminate work flow , but not found active instance ");
        }
        return true;
    }

    @Override
    public boolean terminateWorkFlow(DynamicObject regBill) {
        // The shared-service task is terminated only after the workflow was terminated or no
        // instance was found; a failure at either step returns false.
        boolean terminated = terminateWorkFlow(regBill.getPkValue());
        if (terminated) {
            try (TXHandle txHandle = TX.notSupported()) {
                IHSSCService.getInstance().terminateSSCTask(regBill);
            } catch (Exception exception) {
                LOGGER.error("RegBaseBill terminate ssc task exception : [{}] ", exception.getMessage());
                return false;
            }
        }
        return terminated;
    }

    @Override
    public boolean terminateValidate(DynamicObject regBill) {
        // true is given for submitted, awaiting-resubmit and approving bills, and for approved
        // bills whose regstatus is REG_PENDINGTOBEVALID; every other combination gives false.
        String billStatus = regBill.getString("billstatus");
        String regStatus = regBill.getString("regstatus");
        // 已拒绝是表单流程终止，不走自定义操作
        if (RegBillStatusEnum.ALREADYSUBMIT.getCode().equals(billStatus)
                || RegBillStatusEnum.WAITRESUBMIT.getCode().equals(billStatus)
                || RegBillStatusEnum.APPROVING.getCode().equals(billStatus)) {
            return true;
        } else {
            // 或者是审批通过且为待生效状态的单据，可点击终止终止此单据
            if (!RegBillStatusEnum.APPROVEPASSED.getCode().equals(billStatus)
                    || !RegBusinessStatusEnum.REG_PENDINGTOBEVALID.getCode().equals(regStatus)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public  DynamicObject[] queryRegBill(Map<String, Object> param, String selectProperties) {
        // A null or empty map returns an empty array without running a query.
        if (param == null || param.size() < 1) {
            return new DynamicObject[0];
        }
        List<QFilter> qFilters = new ArrayList<>(param.size());
        // Each key is a property name and its value the list for an "in" filter, one filter per
        // entry.
        param.forEach((k, v) -> {
            QFilter filter = new QFilter(k, "in", v);
            qFilters.add(filter);
        });
        return HDMRegBaseBillRepository.getInstance()
                .query(selectProperties, qFilters.toArray(new QFilter[0]));
    }

     // 审批通过之后，更新人员跨域信息
    @Override
    public void updatePersonCrossDataByAuditPass(List<DynamicObject> regBillList) {
        // Bills are split by regstatus into four groups (pending, effective, waiting, rejected),
        // each handled by its own effect-service call. A bill with any other regstatus is ignored.
        List<DynamicObject> waitEffectBills = regBillList.stream().filter(temp -> RegBusinessStatusEnum.REG_PENDINGTOBEVALID.getCode().equals(temp.getString("regstatus"))).collect(Collectors.toList());
        // 待生效，更新人员跨域信息
        if (HRCollUtil.isNotEmpty(waitEffectBills)) {
            IRegEffectService.getInstance().updateReg(waitEffectBills);
            IPersonAboutService.getInstance().doUpdatePersonCrossData(waitEffectBills, "1020");
        }

        // 已生效
        List<DynamicObject> alreadyBills = regBillList.stream().filter(temp -> RegBusinessStatusEnum.ALREADY_REGED.getCode().equals(temp.getString("regstatus"))).collect(Collectors.toList());
        if (HRCollUtil.isNotEmpty(alreadyBills)) {
            IRegEffectService.getInstance().effectReg(alreadyBills);
            // Effective bills are marked with syncstatus "-1" and saved through the
            // IRegBillService instance.
            IRegBillService.getInstance().updateSyncStatus(alreadyBills, "-1");
        }

        // 延长试用期
        List<DynamicObject> delayBills = regBillList.stream().filter(temp -> RegBusinessStatusEnum.WAIT_REG.getCode().equals(temp.getString("regstatus"))).collect(Collectors.toList());
        if (!ObjectUtils.isEmpty(delayBills)) {
            IRegEffectService.getInstance().delayReg(delayBills);
            // Waiting and rejected bills both update person cross-domain data with code 1040;
            // pending bills use 1020.
            IPersonAboutService.getInstance().doUpdatePersonCrossData(delayBills, "1040");
        }
        // 拒绝转正
        List<DynamicObject> rejectBills = regBillList.stream().filter(temp -> RegBusinessStatusEnum.REJECT_REG.getCode().equals(temp.getString("regstatus"))).collect(Collectors.toList());
        if (!ObjectUtils.isEmpty(rejectBills)) {
            IRegEffectService.getInstance().updateReg(rejectBills);
            IPersonAboutService.getInstance().doUpdatePersonCrossData(rejectBills, "1040");
        }
    }

    @Override
    public void beforeValidateUnSubmit(AbstractFormPlugin formPlugin, BeforeDoOperationEventArgs args, String billStatus) {
        // Withdrawing is allowed only from submitted or approving; any other status shows an error
        // naming the current status and cancels the operation.
        if (!RegBillStatusEnum.ALREADYSUBMIT.getCode().equals(billStatus)
            && !RegBillStatusEnum.APPROVING.getCode().equals(billStatus)) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("\u53ea\u80fd\u64a4\u9500\u5355\u636e\u72b6\u6001\u4e3a\u201c\u5df2\u63d0\u4ea4\u201d\u201c\u5ba1\u6279\u4e2d\u201d\u7684\u5355\u636e\uff0c\u5f53\u524d\u5355\u636e\u4e3a\u201c%s\u201d\uff0c\u4e0d\u80fd\u64a4\u9500\u3002", "RegBillServiceImpl_24",
                "hr-hdm-business", RegBillStatusEnum.getName(billStatus)));
            args.setCancel(true);
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        // 二次确认提示
        RefObject<String> afterConfirm = new RefObject<>();
        // The first attempt has no "afterconfirm" option, so a confirm dialog is shown and the
        // operation is cancelled. The confirm callback is registered under the operation key; when
        // the option is present, the operation goes ahead.
        if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operate.getOperateKey(), formPlugin);
            String confirmTip = ResManager.loadKDString("\u9009\u4e2d\u7684\u6570\u636e\u64a4\u9500\u540e\u6d41\u7a0b\u5c06\u56de\u5230\u201c\u6682\u5b58\u201d\u72b6\u6001\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                "RegBillServiceImpl_25", "hr-hdm-business");
            formPlugin.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                confirmCallBacks);
            args.setCancel(true);
        }
    }

    @Override
    public void beforeValidateDelete(AbstractFormPlugin formPlugin, BeforeDoOperationEventArgs args, String billStatus) {
        // Only temp-storage bills may be deleted; anything else shows an error and cancels.
        if (!RegBillStatusEnum.TEMPSTORAGE.getCode().equals(billStatus)) {
            formPlugin.getView().showErrorNotification(
                ResManager.loadKDString("\u53ea\u80fd\u5220\u9664\u5355\u636e\u72b6\u6001\u4e3a\u201c\u6682\u5b58\u201d\u7684\u5355\u636e\u3002", "RegBillServiceImpl_26", "hr-hdm-business",RegBillStatusEnum.getName(billStatus))
            );
            args.setCancel(true);
        }
    }

    @Override
    public boolean addDLock(DynamicObject regBill) {
        // The lock key joins the entity name and the employee id, so two bills of the same entity
        // type for the same employee share one lock.
        String entityName = regBill.getDynamicObjectType().getName();
        DLock dLock = DLock.create(entityName + regBill.getLong("bemployee.id"));
        try {
            // tryLock fails at once instead of waiting when another holder has the key. Both a
            // failed attempt and an exception give false.
            if (dLock.tryLock()) {
                return true;
            } else {
                LOGGER.info("\u5b58\u5728\u5728\u9014\u5355\u636e\uff1a{},{}", regBill.getString("billno"),
                        regBill.getLong("bemployee.id"));
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("tryLock error:", e);
        }
       return false;
    }

    @Override
    public void releaseDLock(DynamicObject regBill) {
        String entityName = regBill.getDynamicObjectType().getName();
        // forceUnlock on the same key as addDLock releases the lock whether or not this thread
        // took it.
        DLock.forceUnlock(entityName + regBill.getLong("bemployee.id"));
    }

    @Override
    public void beforeBeginTransactionValidateProcessIn(DynamicObject regBill) {
        // 添加锁，第一层控制
        boolean success = addDLock(regBill);
        if (!success) {
            throw new KDBizException(ResManager.loadKDString("\u5176\u4ed6\u7528\u6237\u6b63\u5728\u4e3a\u8be5\u5458\u5de5\u53d1\u8d77\u8f6c\u6b63\u7533\u8bf7\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
                    "RegBillServiceImpl_29", "hr-hdm-business"));
        }
        //重新进行校验；第2次
        Map<String, List<String>> errorMap = Maps.newHashMapWithExpectedSize(16);
        // Only the ERROR list is registered, because the in-process check writes only to ERROR.
        errorMap.put(RegBillServiceEnum.ERROR.getCode(), new ArrayList<>());
        doValidateBillInProcess(regBill,errorMap ,Boolean.FALSE);
        if (errorMap.get(RegBillServiceEnum.ERROR.getCode()).size() > 0) {
            releaseDLock(regBill);
            // Only the first error message is thrown, built without the bill-number prefix.
            throw new KDBizException(errorMap.get(RegBillServiceEnum.ERROR.getCode()).get(0));
        }
    }

    @Override
    public boolean doValidatelaborrelstatus(DynamicObject regBill, Map<String, List<String>> errorMap) {
        // 转正后用工关系状态为空时不校验
        DynamicObject laborrelstatus = regBill.getDynamicObject("laborrelstatus");
        if (laborrelstatus == null) {
            return false;
        }
        DynamicObject affaction = regBill.getDynamicObject("affaction");
        List<Long> laborrelstatusList = PersonnelChangeServiceHelper.getLaborrelstatusByAffaction(affaction);
        if (laborrelstatusList != null && !laborrelstatusList.isEmpty()) {
            if (laborrelstatusList.contains(laborrelstatus.getLong("id"))) {
                return false;
            }
        }
        errorMap.get(RegBillServiceEnum.ERROR.getCode()).add(ResManager.loadKDString("\u201c\u8f6c\u6b63\u540e\u7528\u5de5\u5173\u7cfb\u72b6\u6001\u201d\u586b\u5199\u6709\u8bef\uff0c \u8bf7\u4fee\u6539\u3002",
                "RegBillServiceImpl_31", "hr-hdm-business"));
        return true;
    }

    @Override
    public void setLaborrelStatusByRegComment(DynamicObject regBill) {
        // Only an agreed comment sets the status, to the first one allowed by affaction. An empty
        // result leaves the current value unchanged.
        if (RegCommentEnum.AGREE.getId().equals(regBill.getLong("regcomment.id"))) {
            DynamicObject affaction = regBill.getDynamicObject("affaction");
            if (!HRObjectUtils.isEmpty(affaction)) {
                List<DynamicObject> laborrelStatusList =
                    PersonnelChangeServiceHelper.getLaborrelstatusDyByAffaction(affaction);
                if (HRCollUtil.isNotEmpty(laborrelStatusList)) {
                    regBill.set("laborrelstatus", laborrelStatusList.get(0));
                }
            }
        }
    }

    @Override
    public void executeAuditPassed(DynamicObject[] regBillObjs) {
        // Each bill goes through the single-bill path with its own quit check and exception
        // handling, so an exception on one bill stops the remaining ones.
        Arrays.stream(regBillObjs).forEach(this::executeAuditPassed);
    }

    @Override
    public void executeSubmit(DynamicObject[] regBillObjs) {
        // Sets submittime and regstatus REGING in memory only; nothing here saves the bills before
        // the process and trace tables are synced.
        Arrays.stream(regBillObjs).forEach(temp -> {
            // 初始化所有的单据提交时间为当前时间
            temp.set("submittime", new Date());
            temp.set("regstatus", RegBusinessStatusEnum.REGING.getCode());
        });
        // 同步至过程表
        syncRegProcess(regBillObjs, RegBusinessStatusEnum.REGING.getCode());
        // 同步至轨迹表
        syncRegTrace(regBillObjs, "1030");
    }

    @Override
    public void executeAuditNotPassed(DynamicObject[] regBillObjs) {
        // The bills are saved before the process and trace sync, so both tables reflect the saved
        // APPROVEREJECTED and WAIT_REG state.
        Arrays.stream(regBillObjs).forEach(temp -> {
            temp.set("billstatus", RegBillStatusEnum.APPROVEREJECTED.getCode());
            // 待转正
            temp.set("regstatus", RegBusinessStatusEnum.WAIT_REG.getCode());
        });
        // 更新转正单
        update(regBillObjs);
        // 同步至过程表
        syncRegProcess(regBillObjs, RegBusinessStatusEnum.WAIT_REG.getCode());
        // 同步至轨迹表
        syncRegTrace(regBillObjs, "1080");
    }

    @Override
    public void executeAuditToSubmit(DynamicObject[] regBillObjs) {
        // Same as the not-passed path, but the bill status becomes WAITRESUBMIT and no trace is
        // written.
        Arrays.stream(regBillObjs).forEach(temp -> {
            temp.set("billstatus", RegBillStatusEnum.WAITRESUBMIT.getCode());
            // 待转正
            temp.set("regstatus", RegBusinessStatusEnum.WAIT_REG.getCode());
        });
        // 更新转正单
        update(regBillObjs);
        // 同步至过程表
        syncRegProcess(regBillObjs, RegBusinessStatusEnum.WAIT_REG.getCode());
    }

    @Override
    public void executeAuditToEdit(DynamicObject[] regBillObjs) {
        // Resets billstatus and auditstatus to the submitted code and saves; regstatus and the
        // process table are left unchanged.
        Arrays.stream(regBillObjs).forEach(temp -> {
            temp.set("billstatus", RegBillStatusEnum.ALREADYSUBMIT.getCode());
            temp.set("auditstatus", RegBillStatusEnum.ALREADYSUBMIT.getCode());
        });
        // 更新转正单
        update(regBillObjs);
    }

    /**
     * @Description 校验单据状态是否为暂存或待重新提交
     **/
    @Override
    public boolean doValidateBillNotInTempStorage(DynamicObject bill, Map<String, List<String>> errorMap) {
        // Defaults to messages prefixed with billno.
        return doValidateBillNotInTempStorage(bill, errorMap, Boolean.TRUE);
    }

    @Override
    public boolean doValidateBillNotInTempStorage(DynamicObject bill, Map<String, List<String>> errorMap,
                                                  Boolean tipsWithBillNo) {
        // Temp-storage and awaiting-resubmit bills pass with false; any other status appends an
        // error to the ERROR list, which must already exist, and returns true.
        if (RegBillStatusEnum.TEMPSTORAGE.getCode().equals(bill.getString("billstatus"))
            || RegBillStatusEnum.WAITRESUBMIT.getCode().equals(bill.getString("billstatus"))) {
            return false;
        } else {
            List<String> errorMsgList = errorMap.get(RegBillServiceEnum.ERROR.getCode());
            String errMsg;
            if (tipsWithBillNo) {
                errMsg = ResManager.loadKDString("%s\uff1a\u53ea\u80fd\u63d0\u4ea4\u5355\u636e\u72b6\u6001\u4e3a\u201c\u6682\u5b58\u201d\u201c\u5f85\u91cd\u65b0\u63d0\u4ea4\u201d\u7684\u5355\u636e\u3002",
                        "RegBillServiceImpl_16", "hr-hdm-business",
                        bill.getString("billno"));
            } else {

                errMsg = ResManager.loadKDString("\u53ea\u80fd\u63d0\u4ea4\u5355\u636e\u72b6\u6001\u4e3a\u201c\u6682\u5b58\u201d\u548c\u201c\u5f85\u91cd\u65b0\u63d0\u4ea4\u201d\u7684\u5355\u636e\u3002",
                        "RegBillServiceImpl_19", "hr-hdm-business");
            }
            errorMsgList.add(errMsg);
            errorMap.put(RegBillServiceEnum.ERROR.getCode(), errorMsgList);
            return true;
        }
    }

    @Override
    public boolean doValidateIfSelfApply(DynamicObject billObj,
                                         Map<String, List<String>> errorMap, Boolean tipsWithBillNo) {
        // Only bills of type EMP are rejected here; every other type passes with false.
        if (RegBillTypeEnum.EMP.getStatus().equals(billObj.getString("regbilltype"))) {
            List<String> errorMsgList = errorMap.get(RegBillServiceEnum.ERROR.getCode());
            String errorMsg;
            if (tipsWithBillNo) {
                errorMsg = ResManager.loadKDString("%s\uff1a\u5458\u5de5\u7533\u8bf7\u7684\u8f6c\u6b63\u5355\u6682\u4e0d\u652f\u6301PC\u7aef\u4ee3\u63d0\u4ea4\u3002",
                        "RegBillServiceImpl_17", "hr-hdm-business",
                        billObj.getString("billno"));
            } else {
                errorMsg = ResManager.loadKDString("\u5458\u5de5\u7533\u8bf7\u7684\u8f6c\u6b63\u5355\u6682\u4e0d\u652f\u6301PC\u7aef\u4ee3\u63d0\u4ea4\u3002",
                        "RegBillServiceImpl_18", "hr-hdm-business");
            }
            errorMsgList.add(errorMsg);
            errorMap.put(RegBillServiceEnum.ERROR.getCode(), errorMsgList);
            return true;
        }
        return false;
    }

    @Override
    public boolean doValidateIfSelfApply(DynamicObject billObj, Map<String, List<String>> errorMap) {
        // Defaults to messages prefixed with billno.
        return doValidateIfSelfApply(billObj, errorMap, Boolean.TRUE);
    }

    @Override
    public void updateSyncStatus
            (List<DynamicObject> billObjs, String syncStatus) {
        // Sets the same syncstatus on every bill and saves all of them in one update call.
        for (DynamicObject dy : billObjs) {
            dy.set("syncstatus", syncStatus);
        }
        HDMRegBaseBillRepository.getInstance().update(billObjs.toArray(new DynamicObject[billObjs.size()]));
    }

    @Override
    public void doTerminateProcess(DynamicObject billObj) {
        // Only bills in approving, submitted or awaiting-resubmit status become ABANDONED; others
        // keep their billstatus, but auditstatus and regstatus are reset in every case.
        String billStatus = billObj.getString("billstatus");
        if (RegBillStatusEnum.APPROVING.getCode().equals(billStatus)
                || RegBillStatusEnum.ALREADYSUBMIT.getCode().equals(billStatus)
                || RegBillStatusEnum.WAITRESUBMIT.getCode().equals(billStatus)) {
            billObj.set("billstatus", RegBillStatusEnum.ABANDONED.getCode());
        }
        billObj.set("auditstatus", RegNewAuditStatusEnum.ABANDONED.getCode());
        billObj.set("regstatus", RegBusinessStatusEnum.WAIT_REG.getCode());
        // 1、终止单据并更新转正申请状态
        HDMRegBaseBillRepository.getInstance().updateDataOne(billObj);
        // The trace is written before the process table, and the bill was saved first.
        syncRegTrace(new DynamicObject[]{billObj}, "1080");
        syncRegProcess(billObj, RegBusinessStatusEnum.WAIT_REG.getCode());
    }

    /**
     * @Description 获取单据编号
     * @Param regbill
     **/
    private String getBillno(DynamicObject regbill) {
        // Entry rows keep their number in ebillno, header bills in billno; the type is recognised
        // by its name being "entryentity".
        String thisBillNo;
        // 关联实体名称
        if ("entryentity".equals(regbill.getDynamicObjectType().toString())) {
            thisBillNo = regbill.getString("ebillno");
        } else {
            thisBillNo = regbill.getString("billno");
        }
        return thisBillNo;
    }

    /**
     * @Description 获取单据状态字段
     * @Param regbill
     **/
    private String getStatusField(DynamicObject regbill) {
        // Gives the status property that executeAuditPassed and batchExecuteAuditPassed test for
        // ABANDONED.
        String billStatusfield;
        // 关联实体名称
        if ("entryentity".equals(regbill.getDynamicObjectType().toString())) {
            billStatusfield = "entrybillstatus";
        } else {
            billStatusfield = "billstatus";
        }
        return billStatusfield;
    }

    @Override
    public void doBatchTerminateProcess(DynamicObject[] billObjs) {
        // Applies the same status rules as doTerminateProcess to every bill, then saves them all
        // in one updateDatas call and syncs trace and process once for the whole array.
        for (DynamicObject billObj : billObjs) {
            String billStatus = billObj.getString("billstatus");
            if (RegBillStatusEnum.APPROVING.getCode().equals(billStatus)
                    || RegBillStatusEnum.ALREADYSUBMIT.getCode().equals(billStatus)
                    || RegBillStatusEnum.WAITRESUBMIT.getCode().equals(billStatus)) {
                billObj.set("billstatus", RegBillStatusEnum.ABANDONED.getCode());
            }
            billObj.set("auditstatus", RegNewAuditStatusEnum.ABANDONED.getCode());
            billObj.set("regstatus", RegBusinessStatusEnum.WAIT_REG.getCode());
        }
        // 1、终止单据并更新转正申请状态
        HDMRegBaseBillRepository.getInstance().updateDatas(billObjs);
        syncRegTrace(billObjs, "1080");
        syncRegProcess(billObjs, RegBusinessStatusEnum.WAIT_REG.getCode());
    }

    @Override
    public void batchExecuteAuditPassed(DynamicObject[] regBillObjs) {
        // 终止状态处理（人员已离职）
        List<DynamicObject> regBillObjList = Arrays.stream(regBillObjs).filter(regBillObj -> {
            long labStatusClsId = regBillObj.getLong("laborrelstatus.labrelstatuscls_id");
            if (LabRelConstants.QUIT.equals(labStatusClsId)
                    || RegBillStatusEnum.ABANDONED.getCode().equals(regBillObj.getString(getStatusField(regBillObj)))) {
                return false;
            }
            return true;
        }).collect(Collectors.toList());

        if (regBillObjList.isEmpty()) {
            return;
        }

        // Groups bills by the process status they move to, so each status needs only one
        // syncRegProcess call.
        Map<String, List<DynamicObject>> map = new HashMap<>();
        Date date = new Date();
        regBillObjList.forEach(regBillObj -> {
            // 分录行更新分录上的单据状态
            if ("entryentity".equals(regBillObj.getDynamicObjectType().toString())) {
                regBillObj.set("entrybillstatus", RegBillStatusEnum.APPROVEPASSED.getCode());
            } else {
                regBillObj.set("billstatus", RegBillStatusEnum.APPROVEPASSED.getCode());
            }
            // Reads ids through property paths, so a missing comment or category gives 0 instead
            // of failing.
            long commentId = regBillObj.getLong("regcomment.id");
            long categoryId = regBillObj.getLong("regcategory.id");
            // An empty processStatus marks a bill with an unknown comment id; it is not grouped
            // and so never synced.
            String processStatus = "";
            if (1020L == commentId) {
                if (RegCategoryEnum.POSTPHONE.getId() == categoryId) {
                    // 延长试用期不更新人员跨表信息
                    regBillObj.set("regstatus", RegBusinessStatusEnum.WAIT_REG.getCode());
                    processStatus = RegBusinessStatusEnum.WAIT_REG.getCode();
                } else {
                    regBillObj.set("regstatus", RegBusinessStatusEnum.REJECT_REG.getCode());
                    processStatus = RegBusinessStatusEnum.REJECT_REG.getCode();
                }
            } else if (RegCommentEnum.AGREE.getId() == commentId) {
                // 实际转正日期为空则不允许发起
                Date effectDate = regBillObj.getDate("effectdate");
                // This exception is not caught here: it stops the whole batch, while bills earlier
                // in the loop have already been changed in memory.
                if (ObjectUtils.isEmpty(effectDate)) {
                    // “实际转正日期”为空。
                    throw new KDBizException(ResManager.loadKDString("\u201c\u5b9e\u9645\u8f6c\u6b63\u65e5\u671f\u201d\u4e3a\u7a7a\u3002",
                            "RegBillServiceImpl_15", "hr-hdm-business"));
                }
                // 实际转正日期在今天之后则跳过「更新人员跨表信息」，并设置「转正状态」为待生效，下次跑批时更新人员跨表信息
                if (effectDate.before(date) || DateUtils.isSameDay(effectDate, date)) {
                    // 正常转正
                    regBillObj.set("regstatus", RegBusinessStatusEnum.ALREADY_REGED.getCode());
                    // Unlike the single-bill path, no quit check runs here; it is deferred to the
                    // map loop so that all quit employees are looked up in one call.
                    processStatus = RegBusinessStatusEnum.ALREADY_REGED.getCode();
                } else {
                    regBillObj.set("regstatus", RegBusinessStatusEnum.REG_PENDINGTOBEVALID.getCode());
                    processStatus = RegBusinessStatusEnum.REG_PENDINGTOBEVALID.getCode();
                }
            } else {
                LOGGER.error(getClass().getName() + "the regcomment put with error code , please check table t_hdm_regcomment that if only contains 1020_S and 1010_S");
            }

            // getOrDefault followed by put stores the new list only the first time a status is
            // seen.
            if (!processStatus.isEmpty()) {
                List<DynamicObject> billList = map.getOrDefault(processStatus, new ArrayList<>());
                billList.add(regBillObj);
                map.put(processStatus, billList);
            }

        });

        // The map key is the process status code, so these literal checks select which status
        // group gets the extra trace or the quit and labor-status handling.
        map.forEach((traceType, list) -> {
            DynamicObject[] billObjs = list.toArray(new DynamicObject[0]);
            if ("1010".equals(traceType)) {
                // 延长试用期需要写轨迹
                syncRegTrace(billObjs, "1060");
            }

            if ("1040".equals(traceType)) {
                // 正常转正，需要剔除人员已离职的单据
                deleteQuitPersons(list);
                // deleteQuitPersons removes quit employees from the list in place, so the array is
                // rebuilt; otherwise those bills would be synced again with this group's status
                // after already being synced as REJECT_REG.
                billObjs = list.toArray(new DynamicObject[0]);

                List<Long> actionIds = new ArrayList<>();
                // Collects the affaction ids of bills with no labor-relation status, so one
                // batched lookup serves all of them.
                List<DynamicObject> needSetLaborrelstatus = list.stream().filter(dy -> {
                    return dy.getDynamicObject("laborrelstatus") == null;
                }).peek(dy -> {
                    actionIds.add(dy.getLong("affaction.id"));
                }).collect(Collectors.toList());

                if (!needSetLaborrelstatus.isEmpty()) {
                    Map<Long, List<DynamicObject>> laborrelstatusMap = PersonnelChangeServiceHelper.getLaborrelstatusByAffactions(actionIds);
                    needSetLaborrelstatus.forEach(regBillObj -> {
                        Long actionId = regBillObj.getLong("affaction.id");
                        // A bill whose affaction is absent from the result keeps its null status;
                        // an empty list sets null explicitly.
                        if (laborrelstatusMap.containsKey(actionId)) {
                            List<DynamicObject> laborrelstatus = laborrelstatusMap.get(actionId);
                            regBillObj.set("laborrelstatus", laborrelstatus.isEmpty() ? null : laborrelstatus.get(0));
                        }
                    });
                }
            }

            // Skipped when every bill of the group was removed as quit.
            if (billObjs.length > 0) {
                syncRegProcess(billObjs, traceType);
            }
        });
    }

    /**
     * 从转正单列表中剔除人员已离职的转正单，并终止这些单据
     * @param list
     */
    private void deleteQuitPersons(List<DynamicObject> list) {
        List<DynamicObject> discardList = new ArrayList<>();
        List<Long> ermanfileIds = new ArrayList<>();
        // One lookup gives the labor status of every employee in the list; each employee is
        // assumed to be in the result.
        List<Long> empIds = list.stream().map(regBillObj -> regBillObj.getLong("bemployee.id")).collect(Collectors.toList());
        Map<Long, DynamicObject> labStatusByEmpMap = IPersonAboutService.getInstance().getLabStatusByEmpId(empIds);
        list.forEach(regBillObj -> {
            long empId = regBillObj.getLong("bemployee.id");
            DynamicObject labStatus = labStatusByEmpMap.get(empId);
            Long labStatusClsId = labStatus.getLong("labrelstatuscls_id");
            if (LabRelConstants.QUIT.equals(labStatusClsId)) {
                ermanfileIds.add(regBillObj.getLong("ermanfile.id"));
                discardList.add(regBillObj);
            }
        });
        // When nobody has quit, the list stays unchanged and nothing is synced.
        if (discardList.isEmpty()) {
            return;
        }
        // removeAll changes the caller's list, which is how batchExecuteAuditPassed learns which
        // bills remain.
        list.removeAll(discardList);
        LOGGER.info("validate the labStatusClsId equals quit(1040L) during we are on auditPassed process ... ", ermanfileIds);
        // A second batched lookup gives quit end dates, which are then keyed by the records'
        // employee_id so each discarded bill can find its own date.
        List<Map<String, Object>> quitEffectTimeList = IPersonAboutService.getInstance().getQuitEffectTime(ermanfileIds);

        Map<Long, String> empIdWithEndDate = new HashMap<>();
        // One timestamp is shared by all discarded bills for modifytime and termdate.
        Date date = new Date();
        quitEffectTimeList.forEach(temp -> {
            empIdWithEndDate.put((Long) temp.get("employee_id"), DateUtils.formatDate((Date) temp.get("enddate"), FORMAT_DATE));
        });

        discardList.forEach(discardReg -> {
            long empId = discardReg.getLong("bemployee.id");
            discardReg.set("regstatus", RegBusinessStatusEnum.REJECT_REG.getCode());
            // 更新
            discardReg.set("laborrelstatus", labStatusByEmpMap.get(empId));
            discardReg.set("termuser", 1L);
            discardReg.set("modifytime", date);
            discardReg.set("termdate", date);
            discardReg.set("termreason", ResManager.loadKDString("\u8be5\u5458\u5de5\u5df2\u6210\u529f\u79bb\u804c\uff08\u65e5\u671f\uff1a%s\uff09\uff0c\u8f6c\u6b63\u6d41\u7a0b\u81ea\u52a8\u7ec8\u6b62\u3002", "RegBillServiceImpl_20",
                    "hr-hdm-business", empIdWithEndDate.get(empId)));
        });
        // Discarded bills are synced as REJECT_REG and traced with type 1080 under user 1,
        // matching the single-bill path in validatePersonQuitAlready.
        syncRegProcess(discardList.toArray(new DynamicObject[0]), RegBusinessStatusEnum.REJECT_REG.getCode());
        syncRegTrace(discardList, "1080", 1L);
    }

    @Override
    public Map<String, List<Long>> terminateBatchValidate(DynamicObject[] regBills) {
        Map<String, List<Long>> map = new HashMap<>();
        for (DynamicObject regBill : regBills) {
            String billStatus = regBill.getString("billstatus");
            String regStatus = regBill.getString("regstatus");
            // 已拒绝是表单流程终止，不走自定义操作
            if (RegBillStatusEnum.ALREADYSUBMIT.getCode().equals(billStatus)
                    || RegBillStatusEnum.WAITRESUBMIT.getCode().equals(billStatus)
                    || RegBillStatusEnum.APPROVING.getCode().equals(billStatus)) {
                continue;
            } else {
                // 或者是审批通过且为待生效状态的单据，可点击终止终止此单据
                 if (RegBillStatusEnum.APPROVEPASSED.getCode().equals(billStatus)
                            && RegBusinessStatusEnum.REG_PENDINGTOBEVALID.getCode().equals(regStatus)) {
                    continue;
                }
            }
            // regStatus may be null; HashMap accepts that as a key, so such bills are grouped
            // under null.
            List<Long> fails = map.getOrDefault(regStatus, new ArrayList<>());
            fails.add(regBill.getLong("id"));
            map.put(regStatus, fails);
        }
        return map;
    }
}
