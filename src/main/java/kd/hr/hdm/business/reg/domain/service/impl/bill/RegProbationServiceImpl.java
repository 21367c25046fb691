/*
 * Checks probation-postponement bills against per-employee rule-engine results and works out the
 * probation values shown or edited on those bills. Batch validation calls getBatchRuleEngineResult
 * once for all bills. That call pairs each bill with the first rule row for its ermanfile and
 * attaches prompt text, using a lookup cache that lives only for the call. Each bill then goes
 * through up to three checks in a fixed order: original probation against the threshold, extended
 * probation against the threshold, and, for "operate_event" only, the count of approved
 * postponement bills. Both date checks go through greaterThanThreshold, which turns each duration
 * into an end date counted from the entry date. The other methods fill view and edit maps,
 * required-field messages, workflow and remark flags, overdue markers and trial-period lookups.
 */
package kd.hr.hdm.business.reg.domain.service.impl.bill;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.common.TipsUtil;
import kd.hr.hdm.business.reg.domain.service.bill.IRegBillService;
import kd.hr.hdm.business.reg.domain.service.bill.IRegProbationService;
import kd.hr.hdm.business.reg.domain.service.common.IRegDateService;
import kd.hr.hdm.business.reg.domain.service.common.IRuleEngineService;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.parttime.entity.DataValidateBuilder;
import kd.hr.hdm.common.parttime.enums.ValidateRangeEnum;
import kd.hr.hdm.common.reg.enums.PostponeAskResultEnum;
import kd.hr.hdm.common.reg.enums.PostponeAskResultUpdateSourceEnum;
import kd.hr.hdm.common.reg.enums.ProbationRemarkEnum;
import kd.hr.hdm.common.reg.enums.ProbationRemarkUpdateSourceEnum;
import kd.hr.hdm.common.reg.enums.RegBillStatusEnum;
import kd.hr.hdm.common.reg.enums.RegCategoryEnum;
import kd.hr.hdm.common.reg.enums.RegCommentEnum;
import kd.hr.hdm.common.reg.enums.RegDateUnitEnum;
import kd.hr.hdm.common.reg.enums.RegRuleEngineLevelEnum;
import kd.hr.hdm.common.transfer.util.TransferCommonUtil;

/**
 * The class holds no per-call state beyond its logger. Each collaborator service is fetched
 * through getInstance or created locally at the point of use.
 */
public class RegProbationServiceImpl implements IRegProbationService {

    /**
     * Used only by getOverDue, to log a failure to parse a date.
     */
    private static final Log LOGGER = LogFactory.getLog(RegProbationServiceImpl.class);

    /**
     * 校验转正延期单据-规则引擎
     * @param regBillList      转正延期单据
     * @param regEvent         入职异动事件
     * @param isWeakBulletBox 是否为弱弹框，用于区分弱强弹框的不同提示语（无）
     * @return
     */
    @Override
    public Map<Long, DataValidate<DynamicObject>> batchValidateProbationPostponeByRuleEngine(List<DynamicObject> regBillList, String regEvent, boolean isWeakBulletBox) {

        // Returns a new mutable map without calling the rule engine when the list is null or
        // empty.
        if (HRCollUtil.isEmpty(regBillList)) {
            return new HashMap<>();
        }
        Map<Long, DataValidate<DynamicObject>> validateResultMap = Maps.newHashMapWithExpectedSize(regBillList.size());
        // One batch rule-engine call covers every bill instead of one call per bill. Every bill id
        // in the list gets an entry, which is an empty map when no rule row exists.
        Map<Long, Map<String, Object>> ruleEngineResultMap = getBatchRuleEngineResult(regBillList);

        for (DynamicObject regBill : regBillList) {
            long regBillId = regBill.getLong("id");
            Map<String, Object> singleRuleEngineResultMap = ruleEngineResultMap.get(regBillId);
            DataValidate<DynamicObject> dataValidate = validateProbationPostponeByRuleEngine(singleRuleEngineResultMap, regBill, regEvent, isWeakBulletBox);
            // If two bills share an id, the later bill's result overwrites the earlier one.
            validateResultMap.put(regBillId, dataValidate);
        }

        return validateResultMap;
    }

    /**
     * 校验转正延期单据-规则引擎
     * @param singleRuleEngineResultMap              单据的规则结果
     * @param regBill                                转正延期单据
     * @param regEvent                               入职异动事件
     * @param isWeakBulletBox                        是否为弱弹框，用于区分弱强弹框的不同提示语（无）
     * @return
     */
    private DataValidate<DynamicObject> validateProbationPostponeByRuleEngine(Map<String, Object> singleRuleEngineResultMap, DynamicObject regBill, String regEvent, boolean isWeakBulletBox) {
        // The freshly built validate object is returned unchanged whenever a check is skipped or
        // does not trigger.
        DataValidate<DynamicObject> dataValidate = DataValidateBuilder.builderSinge(regBill);
        //没有命中规则直接返回,计算结果集可能为空
        if (singleRuleEngineResultMap == null || singleRuleEngineResultMap.size() < 1) {
            return dataValidate;
        }
        // The regcategory reference must be set on the bill. Only bills whose category id equals
        // the postponement category are checked further.
        long categoryId = regBill.getDynamicObject("regcategory").getLong("id");
        if (RegCategoryEnum.POSTPHONE.getId().longValue() != categoryId) {
            return dataValidate;
        }

        // check_level sets the severity of every message below. The STRONG code maps to
        // VALIDATE_ERROR, and any other non-empty value maps to VALIDATE_WARN.
        Object level = singleRuleEngineResultMap.get("check_level");
        if (HRObjectUtils.isEmpty(level)) {
            return dataValidate;
        }
        ValidateRangeEnum validateRangeEnum;
        if (RegRuleEngineLevelEnum.STRONG.getCode().equals(level)) {
            validateRangeEnum = ValidateRangeEnum.VALIDATE_ERROR;
        } else {
            validateRangeEnum = ValidateRangeEnum.VALIDATE_WARN;
        }

        //提示语
        Object promptContent = singleRuleEngineResultMap.get("prompt_content");
        // The two threshold checks run only when the rule row supplies both the threshold value
        // and its unit.
        Object probationThresholdStr = singleRuleEngineResultMap.get("probation_threshold");
        Object probationThresholdUnit = singleRuleEngineResultMap.get("probation_threshold_unit");
        if (!HRObjectUtils.isEmpty(probationThresholdStr) && !HRObjectUtils.isEmpty(probationThresholdUnit)) {

            // The value is parsed as a double and truncated to int in the callees, so "6.0"
            // becomes 6 and "6.5" also becomes 6. A non-numeric value throws
            // NumberFormatException.
            double probationThreshold = Double.parseDouble(probationThresholdStr.toString());

            //员工原试用期超过试用期法定上限，不允许延长试用期
            DataValidate<DynamicObject> probationValidate = validateProbation(validateRangeEnum, regBill, probationThreshold, (String) probationThresholdUnit, promptContent, isWeakBulletBox);
            // The first check that leaves a non-pass range wins. The bill therefore carries at
            // most one message, and the extension check runs only when the original probation
            // passed.
            if(ValidateRangeEnum.VALIDATE_PASS != probationValidate.getValidatorContext().getRange()){
                return probationValidate;
            }

            //如果延长后试用期超过试用期法定上限，不允许延长试用期
            probationValidate = validatePostponeProbation(validateRangeEnum, regBill, probationThreshold, (String) probationThresholdUnit, promptContent, isWeakBulletBox);
            if(ValidateRangeEnum.VALIDATE_PASS != probationValidate.getValidatorContext().getRange()){
                return probationValidate;
            }

        }
        //点击操作事件后面的延长试用期校验前端拦截,发起单据不用做
        if("operate_event".equals(regEvent)){
            // The count threshold is parsed the same way and truncated, so "2.0" gives a limit of
            // 2.
            Object delayThreshold = singleRuleEngineResultMap.get("delay_regular_number_threshold");
            if (!HRObjectUtils.isEmpty(delayThreshold)) {
                return validatePostponeProbationCount(validateRangeEnum, regBill, (int)Double.parseDouble(delayThreshold.toString()), promptContent, isWeakBulletBox);
            }
        }
        // This is reached when no check produced a message, including every non-"operate_event"
        // call whose threshold checks passed.
        return dataValidate;
    }

    /**
     * 校验该员工延期转正次数是否超过法定上限
     * @param validateRangeEnum
     * @param regBill
     * @param delayThreshold
     * @param content
     * @param isWeakBulletBox
     * @return
     */
    private  DataValidate<DynamicObject> validatePostponeProbationCount(ValidateRangeEnum validateRangeEnum, DynamicObject regBill, int delayThreshold, Object content, boolean isWeakBulletBox) {
        // Returns a fresh validate object for this bill; it is left untouched when the count stays
        // below the limit.
        DataValidate<DynamicObject> dataValidate = DataValidateBuilder.builderSinge(regBill);

        // The count is per employee across all their bills, not limited to the bill being checked.
        long employeeId = regBill.getLong("bemployee.id");
        QFilter employFilter = new QFilter("bemployee","=",employeeId);

        QFilter regCategoryFilter = new QFilter("regcategory","=",RegCategoryEnum.POSTPHONE.getId());
        QFilter billStatusFilter = new QFilter("billstatus","=", RegBillStatusEnum.APPROVEPASSED.getCode());

        // Queries only ids of bills that have the postponement category and approved-passed
        // status.
        DynamicObject[] dynamicObjects = IRegBillService.getInstance().query("id", new QFilter[]{employFilter, regCategoryFilter, billStatusFilter});
        //获取该员工有效的延期转正次数小于法定上限，不用再继续提示
        if (dynamicObjects == null || dynamicObjects.length < delayThreshold) {
            return dataValidate;
        }

        String title;
        // An error gets a plain statement. A warning shown in a weak box asks whether to continue.
        // A warning shown otherwise gets a plain statement under a separate resource key. Each
        // variant is formatted with the integer limit.
        if (ValidateRangeEnum.VALIDATE_ERROR == validateRangeEnum) {
            title = ResManager.loadKDString("该员工延期转正次数超过法定上限（%s次）。", "RegProbationServiceImpl_8", "hr-hdm-business", new Object[]{delayThreshold});
        } else {
            title = ResManager.loadKDString("该员工延期转正次数超过法定上限（%s次），是否继续？", "RegProbationServiceImpl_9", "hr-hdm-business", new Object[]{delayThreshold});
            if(!isWeakBulletBox){
                title = ResManager.loadKDString("该员工延期转正次数超过法定上限（%s次）。", "RegProbationServiceImpl_7", "hr-hdm-business", new Object[]{delayThreshold});
            }
        }

        // The title and the optional content are stored under the same range chosen from
        // check_level. The content is the prompt text resolved in getBatchRuleEngineResult.
        dataValidate.getValidatorContext().setResult(validateRangeEnum, "title", title);
        if (!HRObjectUtils.isEmpty(content)) {
            dataValidate.getValidatorContext().setResult(validateRangeEnum, "content", (String) content);
        }
        return dataValidate;
    }

    /**
     * 校验门户传过来的参数能否在修改转正日期操作
     * @param validateRangeEnum
     * @param regBill
     * @param probationThreshold
     * @param probationThresholdUnit
     * @param content
     * @param isWeakBulletBox
     * @return
     */
    private  DataValidate<DynamicObject> validatePostponeProbation(ValidateRangeEnum validateRangeEnum, DynamicObject regBill, double probationThreshold, String probationThresholdUnit, Object content, boolean isWeakBulletBox) {
        // Returns a fresh validate object for this bill; it is left untouched when nothing
        // triggers.
        DataValidate<DynamicObject> dataValidate = DataValidateBuilder.builderSinge(regBill);

        // probationex and probationunitex hold the extended probation. A zero amount or a missing
        // unit skips the check.
        int probationex = regBill.getInt("probationex");
        String probationexUnit = regBill.getString("probationunitex");
        //获取延长的试用期期限，如果延长期是0，不用校验
        if (probationex == 0 || HRStringUtils.isEmpty(probationexUnit)) {
            return dataValidate;
        }
        Date entryDate = regBill.getDate("entrydate");
        //判断延长后试用期是否超过试用期法定上限，超过则不能修改
        boolean success = greaterThanThreshold(entryDate, probationex, probationexUnit, (int)probationThreshold, probationThresholdUnit);
        if (!success) {
            return dataValidate;
        }
        String unitName = RegDateUnitEnum.getName(probationThresholdUnit);
        // Builds the display text from the truncated threshold and the unit's display name, for
        // example 6.0 becomes "6" followed by the unit name.
        String probationThresholdView = ((int)probationThreshold) + unitName;
        String title;
        // Title selection follows the same three-way error, weak-warning and plain-warning pattern
        // as the count check.
        if (ValidateRangeEnum.VALIDATE_ERROR == validateRangeEnum) {
            title = ResManager.loadKDString("延长后试用期不得超过该员工的试用期法定上限“%s”。", "RegProbationServiceImpl_3", "hr-hdm-business", new Object[]{probationThresholdView});
        } else {
            title = ResManager.loadKDString("延长后试用期超过该员工的试用期法定上限“%s”，是否继续？", "RegProbationServiceImpl_4", "hr-hdm-business", new Object[]{probationThresholdView});
            if(!isWeakBulletBox){
                title = ResManager.loadKDString("延长后试用期超过该员工的试用期法定上限“%s”。", "RegProbationServiceImpl_6", "hr-hdm-business", new Object[]{probationThresholdView});
            }
        }
        // Records the result under the severity passed in. The prompt content is added only when
        // present.
        dataValidate.getValidatorContext().setResult(validateRangeEnum, "title", title);
        if (!HRObjectUtils.isEmpty(content)) {
            dataValidate.getValidatorContext().setResult(validateRangeEnum, "content", (String) content);
        }
        return dataValidate;
    }

    /**
     *
     * 校验门户传过来的参数能否在发起转正延期单据操作
     * @param validateRangeEnum
     * @param regBill
     * @param probationThreshold
     * @param probationThresholdUnit
     * @param content
     * @param isWeakBulletBox
     * @return
     */
    private  DataValidate<DynamicObject> validateProbation(ValidateRangeEnum validateRangeEnum, DynamicObject regBill, double probationThreshold, String probationThresholdUnit, Object content, boolean isWeakBulletBox) {
        // Returns a fresh validate object for this bill; it is left untouched when nothing
        // triggers.
        DataValidate<DynamicObject> dataValidate = DataValidateBuilder.builderSinge(regBill);

        // Unlike the extension check, there is no early return for a zero probation. Zero simply
        // produces an end date equal to the entry date before the comparison.
        int probation = regBill.getInt("probation");
        String probationUnit = regBill.getString("probationunit");
        Date entryDate = regBill.getDate("entrydate");
        //判断原试用期是否超过试用期法定上限，超过则不能发起单据
        boolean success = greaterThanThreshold(entryDate, probation, probationUnit, (int)probationThreshold, probationThresholdUnit);
        if (!success) {
            return dataValidate;
        }

        //提示用户员工的试用期法定上限单位（即法定上下限的单位要和系统中维护的单位保持一致确保给HR人员准确的提示）
        String unitName = RegDateUnitEnum.getName(probationThresholdUnit);
        // Uses the same display formatting as the extension check: the truncated threshold
        // followed by the unit name.
        String probationThresholdView = ((int)probationThreshold) + unitName;
        String title;
        // Title selection follows the same three-way error, weak-warning and plain-warning pattern
        // as the other checks.
        if (ValidateRangeEnum.VALIDATE_ERROR == validateRangeEnum) {
            title = ResManager.loadKDString("原试用期不小于该员工的试用期法定上限“%s”，无法延长试用期。", "RegProbationServiceImpl_1", "hr-hdm-business", new Object[]{probationThresholdView});
        } else {
            title = ResManager.loadKDString("原试用期已达到该员工的试用期法定上限“%s”，是否继续？",  "RegProbationServiceImpl_2", "hr-hdm-business", new Object[]{probationThresholdView});
            if(!isWeakBulletBox){  title = ResManager.loadKDString("原试用期已达到该员工的试用期法定上限“%s”。",  "RegProbationServiceImpl_5", "hr-hdm-business", new Object[]{probationThresholdView}); }
        }
        // Records the result under the severity passed in. The prompt content is added only when
        // present.
        dataValidate.getValidatorContext().setResult(validateRangeEnum, "title", title);
        if (!HRObjectUtils.isEmpty(content)) {
            dataValidate.getValidatorContext().setResult(validateRangeEnum, "content", (String) content);
        }
        return dataValidate;
    }

    //日期大于limit
    private boolean greaterThanThreshold(Date entryDate, int probation, String probationUnit, int probationThreshold, String probationThresholdUnit) {
        // Both durations are turned into end dates by IRegDateService.calcDate from the same
        // start. For example, 200 days and 6 months each become a date, and the two dates are
        // compared.
        Date probationDate = IRegDateService.getInstance().calcDate(entryDate, probation, probationUnit);
        Date probationThresholdDate = IRegDateService.getInstance().calcDate(entryDate, probationThreshold, probationThresholdUnit);
        // Returns whatever HRDateTimeUtils.dayAfter reports for the probation end date against the
        // threshold end date.
        return HRDateTimeUtils.dayAfter(probationDate, probationThresholdDate);
    }

    /**
     * 批量获取员工的转正日期/原试用期调规则
     * @param regBillList   转正延期单据
     * @return
     */
    private Map<Long, Map<String,Object>> getBatchRuleEngineResult(List<DynamicObject> regBillList) {
        //单据集合大小等于规则结果集的合理大小
        Map<Long, Map<String,Object>> ruleResultMap = Maps.newHashMapWithExpectedSize(regBillList.size());
        //regBillId -> ermanfileId
        Map<Long, Long> regBillIdMap = Maps.newHashMapWithExpectedSize(regBillList.size());
        //收集ermanfile
        List<DynamicObject> ermanFileList = new ArrayList<>(regBillList.size());
        // Each bill must have its ermanfile set. Bills that share an ermanfile share a single
        // rule-engine lookup key.
        for (DynamicObject regBill : regBillList) {
            DynamicObject ermanFile = regBill.getDynamicObject("ermanfile");
            regBillIdMap.put(regBill.getLong("id"), ermanFile.getLong("id")); //regBillId -> ermanfileId
            ermanFileList.add(ermanFile);
        }

        //批量获取调规则结果  ermanfileId -> 1个员工结果集
        Map<Long, List<Map<String, Object>>> ruleEngineMap = IRuleEngineService.getInstance().batchCallProbationExceptionRuleEngineList(ermanFileList);

        //调提示语接口缓存 promptId -> Prompt_content
        Map<Object, String> promptContentMap = new HashMap<>(16);
        //批量遍历获取所有员工调规则后的计算结果
        regBillIdMap.forEach((regBillId, ermanFileId) -> {
            //获取单人规则结果，取第一条
            List<Map<String, Object>> ruleResultList = ruleEngineMap.get(ermanFileId);
            // Starts from an empty map, so a bill with no rule rows still gets an entry, and
            // callers see an empty result instead of null.
            Map<String, Object> singleRuleResultMap = new HashMap<>(16);
            if (!HRCollUtil.isEmpty(ruleResultList)) {
                // Only the first row is used. That row's own map object is stored and later
                // written to, so bills with the same ermanfile receive the same map instance.
                singleRuleResultMap = ruleResultList.get(0);
            }

            //处理提示语
            Object prompt = singleRuleResultMap.get("hrcs_prompt");
            if (prompt != null) {
                Object promptId = ((DynamicObject) prompt).get("id");
                //如果缓存中已经有提示语则直接获取缓存结果，否则调提示语接口获取结果并添加到缓存中
                String promptContent = getPromptContentByPromptId(promptContentMap, promptId);
                //添加提示语
                singleRuleResultMap.put("prompt_content", promptContent);
            }
            // Results are keyed by bill id, the key batchValidateProbationPostponeByRuleEngine
            // uses to read them back.
            ruleResultMap.put(regBillId, singleRuleResultMap);
        });

        return ruleResultMap;
    }

    //根据提示语id 获取提示语 结果缓存,get promptContent by promptId and addToMap
    private String getPromptContentByPromptId(Map<Object, String> promptContentMap, Object promptId) {
        // Returns null for an empty id, which leaves prompt_content null and later causes the
        // content message to be skipped.
        if (HRObjectUtils.isEmpty(promptId)) {
            return null;
        }
        String promptContent = promptContentMap.get(promptId);
        // Only non-empty cached text counts as a hit. An id whose text came back empty is fetched
        // again on its next use.
        if (HRStringUtils.isNotEmpty(promptContent)) {
            return promptContent;
        }
        //缓存没有再调提示语接口
        promptContent = TipsUtil.getPromptById((Long) promptId);
        promptContentMap.put(promptId, promptContent);
        return promptContent;
    }

    //获取延期后试用期单位
    @Override
    public String getPostponeProbationUnit(DynamicObject regBill) {
        // Reuses the batch rule lookup with a single-element list, so this method also makes one
        // rule-engine call.
        Map<Long, Map<String,Object>> batchRuleEngineResultMap = this.getBatchRuleEngineResult(Collections.singletonList(regBill));

        //单据上的原试用期单位
        String probationUnit = regBill.getString("probationunit");

        // Falls back to the bill's original unit when no rule result is stored for the bill id.
        if(batchRuleEngineResultMap.get(regBill.getLong("id")) == null) {
            return probationUnit;
        }

        //规则维护的试用期单位（规则上的操作类型只能为转正延期单据，所以不用在处理判断）
        Object unit = batchRuleEngineResultMap.get(regBill.getLong("id")).get("probation_threshold_unit");

        // When the rule row has no threshold unit, the bill's original unit is kept.
        if (HRObjectUtils.isEmpty(unit)) {
            return probationUnit;
        }

        //规则引擎结果中的试用期单位和单据中的试用期单位不一致，则转化为天
        if (!unit.equals(probationUnit)) {
            return RegDateUnitEnum.DAY.getCode();
        }

        return String.valueOf(unit);
    }

    /**
     * 获取转正延期信息
     * @param regBill   转正延期单据
     * @return 延期信息
     */
    @Override
    public Map<String, Object> getPostponeInfoOfView(DynamicObject regBill) {
        Map<String, Object> map = new HashMap<>(16);
        //单据类型
        DynamicObject regCategory = regBill.getDynamicObject("regcategory");
        // Only postponement bills get the two postponement view entries. The probation text below
        // is added for every category.
        if (regCategory != null && RegCategoryEnum.POSTPHONE.getId().equals(regCategory.getLong("id"))) {
            //获取延期试用期-视图格式
            String postponeUnit = regBill.getString("postponeprobationunit");
            int postponeProbation = regBill.getInt("postponeprobation");
            String postponeUnitName = RegDateUnitEnum.getName(postponeUnit);
            // The view text is the amount joined directly to the unit display name, for example 3
            // followed by the unit's name.
            map.put("postponeprobationview", postponeProbation + postponeUnitName);
            //获取延长后试用期-视图格式
            String probationExUnit = regBill.getString("probationunitex");
            String probationExUnitName = RegDateUnitEnum.getName(probationExUnit);
            int probationEx = regBill.getInt("probationex");
            map.put("probationexview", probationEx + probationExUnitName);
        }
        //获取试用期-视图格式
        String probationUnit = regBill.getString("probationunit");
        int probation = regBill.getInt("probation");
        // probationtext is added only when a probation unit is set, so the amount alone is never
        // shown.
        if (!HRStringUtils.isEmpty(probationUnit)) {
            String probationUnitName = RegDateUnitEnum.getName(probationUnit);
            map.put("probationtext", probation + probationUnitName);
        }
        return map;
    }

    @Override
    public Map<String, Object> getPostponeInfoOfEdit(DynamicObject regBill){
        Map<String, Object> map = new HashMap<>(16);

        //单据类型
        DynamicObject regCategory = regBill.getDynamicObject("regcategory");
        // Non-postponement bills, and bills without a category, get an empty map.
        if (regCategory != null && RegCategoryEnum.POSTPHONE.getId().equals(regCategory.getLong("id"))) {
        //获取延期日期  = 原转正日期+延期试用期
        String postponeUnit = regBill.getString("postponeprobationunit");
        int postponeProbation = regBill.getInt("postponeprobation");
        // An empty map is returned when either the postponement amount or its unit is missing, so
        // no partial values are written.
        if(HRStringUtils.isEmpty(postponeUnit) || postponeProbation == 0){
            return map;
        }
        //原转正日期
        Date preActualDate = regBill.getDate("preactualdate");
        // The postponement date is preactualdate moved forward by the postponement amount in its
        // own unit.
        Date postponeDate = IRegDateService.getInstance().calcDate(preActualDate, postponeProbation, postponeUnit);
        map.put("postponedate",postponeDate);
        //获取延长后试用期
        String probationUnit = regBill.getString("probationunit");
        int probation = regBill.getInt("probation");

        //试用期和延期试用期是同一个单位，延期试用期 = 原试用期 + 延长试用期，否则按入职日期到延期日期的天数计算
        if (HRStringUtils.equals(postponeUnit, probationUnit)) {
            map.put("probationex",postponeProbation + probation);
            map.put("probationunitex",postponeUnit);
        } else {
            Date entryDate = regBill.getDate("entrydate");
            //计算entrydate到postponedate天数
            long dateDiff = HRDateTimeUtils.dateDiff("d",entryDate,postponeDate);
            map.put("probationex",dateDiff);
            map.put("probationunitex", RegDateUnitEnum.DAY.getCode());
            }
        // Both branches set probationunitex, so it is present here for building the view text.
        Object probationExUnit = map.get("probationunitex");
        String probationExView = map.get("probationex") + RegDateUnitEnum.getName(probationExUnit.toString());
        map.put("probationexview",probationExView);
        }
        return map;
    }

    @Override
    public String getMustInputErrorMsg(DynamicObject regBillEntity) {
        long regCommentId = regBillEntity.getLong("regcomment.id");
        // Messages are joined with no separator, and an empty string means every required field is
        // filled.
        StringBuilder sb = new StringBuilder();
        // effectdate is required only when the bill's comment is the agree option.
        if(RegCommentEnum.AGREE.getId().equals(regCommentId)){
            Date date = regBillEntity.getDate("effectdate");
            if(date == null){
                sb.append(ResManager.loadKDString("请填写“实际转正日期”。", "RegProbationServiceImpl_10", "hr-hdm-business", new Object[0]));
            }
        }
        long regCategoryId = regBillEntity.getLong("regcategory.id");
        if(RegCategoryEnum.POSTPHONE.getId().equals(regCategoryId)){
            int postponeProbation = regBillEntity.getInt("postponeprobation");
            String postponeProbationUnit = regBillEntity.getString("postponeprobationunit");
            // A postponement bill needs both a non-zero extension amount and its unit. A message
            // is added for each one that is missing.
            if(postponeProbation == 0){
                sb.append(ResManager.loadKDString("请填写“试用期延长”。", "RegProbationServiceImpl_11", "hr-hdm-business", new Object[0]));
            }
            if(HRStringUtils.isEmpty(postponeProbationUnit)){
                sb.append(ResManager.loadKDString("请填写“试用期延长单位”。", "RegProbationServiceImpl_12", "hr-hdm-business", new Object[0]));
            }
        }
        return sb.toString();
    }

    @Override
    public boolean fieldModifiedOfWorkFlow(IFormView formView) {
        // Outside an audit view, the answer is always false.
        boolean auditView = TransferCommonUtil.isAuditView(formView);
        if (!auditView) {
            return false;
        }
        /**
         * 查询处理节点上的"允许处理人修改"的设置项
         */
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        // Missing or empty custom parameters also give false, without a workflow lookup.
        if (customParams == null || customParams.size() < 1) {
            return false;
        }
        Object processInstanceId = customParams.get("processInstanceId");
        Object taskDefinitionKey = customParams.get("taskDefinitionKey");
        if (HRObjectUtils.isEmpty(taskDefinitionKey)) {
            // Falls back to a second spelling of the parameter key when the usual one is empty.
            taskDefinitionKey = customParams.get("taskdefinitionKey");
        }
        WorkflowServiceHelper workflowServiceHelper = new WorkflowServiceHelper();
        // processInstanceId must be a Long and taskDefinitionKey a String for these casts. The
        // node property is read as a BillSetting.
        BillSetting nodeProp = (BillSetting)workflowServiceHelper.getNodeProp((Long)processInstanceId, (String)taskDefinitionKey, "billSetting");
        return nodeProp.isFieldModified();
    }

    /**
     * 给转正申请结果字段赋值
     * @param regBills 转正/延期 单据
     * @param updateSourceEnum 来源流程节点
     */
    @Override
    public void setPostponeAskResult(DynamicObject[] regBills, PostponeAskResultUpdateSourceEnum updateSourceEnum) {
        // Does nothing for a null or empty array or a null source.
        if(regBills == null || regBills.length < 1 || updateSourceEnum == null){
            return;
        }
        for (DynamicObject regBill : regBills){
            // The value is set on the in-memory object only; nothing is saved here.
            regBill.set("postponeaskresult",updateSourceEnum.getPostponeAskResult().getCode());
            //针对hr提交这个流程节点,如果表单是延期转正类型的,postponeaskresult取延期单据提交对应的结果
            DynamicObject regCategory = regBill.getDynamicObject("regcategory");
            // At the HR-submit node, postponement bills take the result defined for
            // HR_SUBMIT_POSTPONE_BILL instead of the default just written.
            if(regCategory != null && PostponeAskResultUpdateSourceEnum.HR_SUBMIT_BILL == updateSourceEnum){
                if (RegCategoryEnum.POSTPHONE.getId().equals(regCategory.getLong("id"))){
                    regBill.set("postponeaskresult",PostponeAskResultUpdateSourceEnum.HR_SUBMIT_POSTPONE_BILL.getPostponeAskResult().getCode());
                }
            }
        }
    }

    @Override
    public String covertRegBillStatusByPostponeAskResult(String billStatus, Object postponeAskResult){
        //提交才能有用,否则还是正常的
        if (RegBillStatusEnum.ALREADYSUBMIT.getCode().equals(billStatus) || RegBillStatusEnum.APPROVING.getCode().equals(billStatus)){
            //转正申请结果是待反馈
            if (postponeAskResult != null && HRObjectUtils.equals(PostponeAskResultEnum.PENDING_FEEDBACK.getCode(),postponeAskResult)){
                billStatus = RegBillStatusEnum.PENDING_PERSONNEL_CONFIRM.getCode();
            }
        }
        return billStatus;
    }

    /**
     * 给试用期备注字段赋值
     * @param regBills 转正/延期 单据
     * @param updateSourceEnum 来源流程节点
     */
    @Override
    public void setProbationRemark(DynamicObject[] regBills, ProbationRemarkUpdateSourceEnum updateSourceEnum) {
        // Does nothing for a null or empty array or a null source.
        if(regBills == null || regBills.length < 1 || updateSourceEnum == null){
            return;
        }
        for (DynamicObject regBill : regBills){
            String probationRemark = regBill.getString("probationremark");
            // Only bills currently marked as probation-abnormal are overwritten with the source's
            // remark code. Any other remark is kept.
            if(ProbationRemarkEnum.PROBATION_ABNORMAL.getCode().equals(probationRemark)){
                regBill.set("probationremark",updateSourceEnum.getProbationRemarkEnum().getCode());
            }
        }
    }

    /**
     * 给定单据是否逾期
     * @param regBills 转正/延期 单据
     * @return map key是员工Id, value为逾期标识（仅包含逾期的员工）
     */
    @Override
    public Map<Long, Boolean> getOverDue(DynamicObject[] regBills){
        if(regBills == null || regBills.length < 1){
            return new HashMap<>();
        }
        Map<Long,Boolean> overDueMap = Maps.newHashMapWithExpectedSize(regBills.length);
        try {
            for (DynamicObject regBill : regBills){
                // Formatting to yyyy-MM-dd and parsing back strips the time of day, so only the
                // calendar date is compared with today.
                Date oldPreActualDate = regBill.getDate("preactualdate");
                String preActualDateStr = HRDateTimeUtils.format(oldPreActualDate, "yyyy-MM-dd");
                Date preActualDate = HRDateTimeUtils.parseDate(preActualDateStr, "yyyy-MM-dd");
                Date currentDate = HRDateTimeUtils.localDate2Date(LocalDate.now());
                // A preactualdate before today marks the employee overdue. Dates of today or later
                // add nothing.
                boolean isBefore = HRDateTimeUtils.dayBefore(preActualDate, currentDate);
                if(isBefore){
                    long employeeId = regBill.getLong("bemployee.id");
                    // Keyed by employee id, so several bills for one employee collapse into one
                    // entry.
                    overDueMap.put(employeeId, Boolean.TRUE);
                }
            }
        } catch (ParseException e) {
            LOGGER.error("preactualdate parse error",e);
        }
        return overDueMap;
    }

    /**
     * 获取试用期信息
     * @param personIds 人员id
     * @return 试用期信息
     */
    @Override
    public Map<Long, DynamicObject> getTrailPeriodByPersonId(Collection<Long> personIds) {
        String selectProperties = "employee,person,regstatus,entrydate";
        // Person ids are first resolved to current, active, latest employee records. If none are
        // found, an empty map is returned.
        List<Long> employeeIds = this.getEmployeeIds(personIds);
        if(employeeIds.size() < 1){
            return new HashMap<>();
        }

        QFilter employeeFilter = new QFilter("employee", "in",employeeIds);
        // The trial-period rows are further limited to the current version and an active data
        // status.
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        employeeFilter.and(currentVersionFilter).and(dataStatusFilter);
        // Fetches the employee, person, regstatus and entrydate fields of hrpi_trialperiod through
        // the hrpi person sync service.
        DynamicObject[] trailPeriods = (DynamicObject[])HRMServiceHelper
                .invokeHRMPService("hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo",
                        new Object[]{selectProperties, employeeFilter, "hrpi_trialperiod"});
        if (trailPeriods == null || trailPeriods.length < 1){
            return new HashMap<>();
        }
        // Keyed by person id. When one person has several rows, the later row replaces the earlier
        // one.
        return Arrays.stream(trailPeriods).collect(Collectors.toMap(temp -> temp.getLong("person.id"), temp -> temp, (o, n) -> n));
    }

    /**
     *  获取员工ids
     * @param personIds 人员id
     * @return 员工id
     */
    private List<Long> getEmployeeIds(Collection<Long> personIds){
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrpi_employee");
        // Matches persons whose employee record is the current version, active and the latest
        // record.
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.query("person",
                new QFilter[]{new QFilter("person", "in", personIds), new QFilter("iscurrentversion", "=", "1"), new QFilter("datastatus", "=", "1"), new QFilter("islatestrecord", "=", "1")});
        if(dynamicObjects == null || dynamicObjects.length < 1){
            return new ArrayList<>();
        }
        // Returns the ids of the matching employee records in query order.
        return Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
    }

}
