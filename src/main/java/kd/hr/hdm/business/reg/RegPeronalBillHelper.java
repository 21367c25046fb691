/*
 * Fills the controls and fields of an HR form view from employee archive maps, HR service calls
 * and stored regularization application bills, through one lazily created shared instance. Each
 * loader reads its input, sets labels, images and entity fields, and hides panels whose data is
 * empty. loadChargeInfoAndSup writes the superior and affiliation lists to the page cache under
 * "superior" and "charge", and beforeShowTips later reads those same keys, so the loader must run
 * before a card tip is shown. The remaining methods wrap HR service calls for user ids, the person
 * model and employee status, and refresh a key-event count on a self-service home form.
 */
package kd.hr.hdm.business.reg;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.repository.RegKeyEventRepository;
import kd.hr.hdm.common.parttime.enums.PosTypeEnum;
import kd.hr.hdm.common.reg.enums.RegBillStatusEnum;
import kd.hr.hdm.common.reg.enums.RegBusinessStatusEnum;
import kd.hr.hdm.common.reg.enums.RegCategoryEnum;
import kd.hr.hdm.common.reg.enums.RegCommentEnum;
import kd.hr.hdm.common.reg.util.RegDirectUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class RegPeronalBillHelper {
    private static final Log logger = LogFactory.getLog(RegPeronalBillHelper.class);
    /**
     * Control-key prefixes that open a person card; each prefix is also the page cache key that
     * loadChargeInfoAndSup writes the matching list under.
     */
    private static final String[] BUSINESS_CARD_ARR = {"superior", "charge"};

    /**
     * Holder-class idiom: INSTANCE is built the first time getInstance touches this class, and the
     * JVM runs class initialization only once, so every caller shares one instance.
     */
    private static class RegPersonBillHelperHolder {
        private static final RegPeronalBillHelper INSTANCE = new RegPeronalBillHelper();
    }

    /**
     * Private so that only the holder can create the instance.
     */
    private RegPeronalBillHelper() {
    }

    public static RegPeronalBillHelper getInstance() {
        return RegPersonBillHelperHolder.INSTANCE;
    }

    /**
     * 查询员工的转正申请单
     */
    public DynamicObject[] queryRegApplyInfo(Long employeeId, String filter, String billStatus) {
        // 查询条件
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hdm_regapplysource");
        // Results are always limited to the employee. The status filter is added only when
        // billStatus is non-empty, with filter as its operator; for example "=" with the
        // approve-passed code keeps approved bills only.
        QFilter idFilter = new QFilter("bemployee","=", employeeId);
        QFilter[] filters = {idFilter};
        if(!HRStringUtils.isEmpty(billStatus)){
            QFilter statusFilter = new QFilter("billstatus",filter,billStatus);
            filters = new QFilter[]{idFilter, statusFilter};
        }

        // 查询字段
        String select = "id,regcategory,regcomment,effectdate,postponeprobation,postponeprobationunit,probationex,probationunitex,postponedate,comment,regstatus";
        // Sorted newest first, so callers that read element 0 get the latest bill.
        return serviceHelper.query(select, filters, "createtime desc");
    }

    /**
     * 加载人员基本信息
     *
     * @param erManfile 人员档案信息
     * @param view      面板
     */
    public void loadCommonPersonInfo(Map<String, Object> erManfile, IFormView view) {
        Image imgHeadSculpture;
        Label lblPersonName;
        Label lblNumber;
        // Each map value is cast to String, so every key read here must hold a String or null.
        String personHeadImage = (String) erManfile.get("headsculpture");
        String personName = (String) erManfile.get("name");
        String genderName = (String) erManfile.get("gender");
        String empNumber = (String) erManfile.get("number");
        // 基本信息
        String positionName = (String) erManfile.get("position");
        String stdpositionName = (String) erManfile.get("stdposition");
        String jobName = (String) erManfile.get("job");
        String posType = (String) erManfile.get("apositiontype");
        String adminOrgName = (String) erManfile.get("adminorg");
        String labortypeName = (String) erManfile.get("laborreltype");
        String labortStatusName = (String) erManfile.get("laborrelstatus");
        String dependencyType = (String) erManfile.get("dependencytype");
        String company = (String)erManfile.get("company");
        // 设置头像和姓名
        imgHeadSculpture = (Image) view.getControl("headsculpture");
        // An empty head image falls back to the built-in default picture path; any other value is
        // resolved to a full URL first.
        if (HRStringUtils.isEmpty(personHeadImage)) {
            personHeadImage = "/images/pc/emotion/default_person_82_82.png";
        } else {
            personHeadImage = HRImageUrlUtil.getImageFullUrl(personHeadImage);
        }
        imgHeadSculpture.setUrl(personHeadImage);
        lblPersonName = (Label) view.getControl("name");
        lblPersonName.setText(personName);
        Label gender = (Label) view.getControl("label_gender");

        // An empty gender hides the whole gender row instead of showing a blank label.
        if (HRStringUtils.isNotEmpty(genderName)){
            gender.setText(genderName);
        }else{
            view.setVisible(Boolean.FALSE, new String[]{"flexgender"});
        }

        // 工号
        lblNumber = (Label) view.getControl("number");
        lblNumber.setText(empNumber);

        Label labelDependencytype = (Label) view.getControl("label_dependencytype");
        // The dependency label hides only itself, unlike gender and company, which hide their
        // enclosing flex panels.
        if (!HRStringUtils.isEmpty(dependencyType)){
            labelDependencytype.setText(dependencyType);
        } else{
            view.setVisible(false, new String[]{"label_dependencytype"});
        }

        Label lblLaborType = (Label) view.getControl("laborreltype");
        lblLaborType.setText(labortypeName);
        Label lblLaborStatus = (Label) view.getControl("laborrelstatus");
        lblLaborStatus.setText(labortStatusName);
        if (StringUtils.isEmpty(company)){
            view.setVisible(Boolean.FALSE, new String[]{"flexcompany"});
        }else{
            Label companyLab = (Label)view.getControl("label_company");
            companyLab.setText(company);
        }

        // 标准岗位
        Label lblStdPosName = (Label) view.getControl("stdposition");
        //岗位
        Label lblPosName = (Label) view.getControl("position");
        // 职位
        Label lblJobName = (Label) view.getControl("job");
        lblStdPosName.setText(stdpositionName);
        lblPosName.setText(positionName);
        lblJobName.setText(jobName);

        // The position type decides which position rows are visible. For example, the POS code
        // shows position and job and hides standard position. An unknown or null type hides all
        // three rows and logs an error.
        if (PosTypeEnum.STD_POS.getCode().equals(posType)) {
            view.setVisible(Boolean.TRUE, new String[]{"flexstdposition","flexjob"});
            view.setVisible(Boolean.FALSE, new String[]{"flexposition"});
        }else if (PosTypeEnum.POS.getCode().equals(posType)) {
            view.setVisible(Boolean.TRUE, new String[]{"flexposition","flexjob"});
            view.setVisible(Boolean.FALSE, new String[]{"flexstdposition"});
        }else if (PosTypeEnum.JOB.getCode().equals(posType)) {
            view.setVisible(Boolean.TRUE, new String[]{"flexjob"});
            view.setVisible(Boolean.FALSE, new String[]{"flexposition","flexstdposition"});
        }
        // 任职类型未知时，岗位、标准岗位、职位都隐藏
        else{
            view.setVisible(Boolean.FALSE, new String[]{"flexposition","flexstdposition","flexjob"});
            logger.error("unexpect value of posType ... ");
        }

        // This runs after the type branch, so an empty job name hides the job row even when the
        // type branch just made it visible.
        if (StringUtils.isEmpty(jobName)){
            view.setVisible(Boolean.FALSE, new String[]{"flexjob"});
        }
        if (StringUtils.isEmpty(adminOrgName)) {
            view.setVisible(Boolean.FALSE, new String[]{"flexorg"});
        } else {
            Label lblOrgName = (Label) view.getControl("adminorg");
            lblOrgName.setText(adminOrgName);
        }
    }

    /**
     * 加载转正基础信息
     *
     * @param employeeId    员工ID
     * @param regularStatus 转正状态
     * @param entity        转正面板实体
     * @param view          转正面板
     */
    public void loadRegularBaseInfo(Long employeeId, String regularStatus, DynamicObject entity, IFormView view) {

        // 试用期信息查询
        List<Map<String, Object>> empentrelList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService",
                "listEmployeeAttachs", new Object[]{employeeId, "hrpi_empentrel"});
        // Only the first employment-relation row is used, and the code expects the list to hold at
        // least one row.
        Map<String, Object> empentrel = empentrelList.get(0);
        List<Map<String, Object>> trialPeriodList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService",
                "listEmployeeAttachs", new Object[]{employeeId, "hrpi_trialperiod"});
        // With no trial-period record the method returns before any field is set, so the
        // application-bill panels keep their default visibility.
        if (CollectionUtils.isEmpty(trialPeriodList)) {
            return;
        }
        Map<String, Object> trialPeriod = trialPeriodList.get(0);
        // This value is unboxed in the if below, so it must not be null whenever a trial period
        // exists.
        Boolean isProbation = (Boolean) empentrel.get("isprobation");
        Date actualRegularDate = null;

        // 试用期面板
        if (!Objects.isNull(trialPeriod)) {
            Date entryDate = (Date) empentrel.get("startdate");
            Date estimateRegularDate = (Date) trialPeriod.get("preregulardate");
            actualRegularDate = (Date) trialPeriod.get("realregulardate");
            Object probation = trialPeriod.get("probation");
            String periodUnit = (String) trialPeriod.get("probationunit");
            // 试用期单位名称
            String periodUnitName = RegDirectUtil.getProbationUnit(periodUnit);

            // Each date is formatted with the display format of its own entity field, which is why
            // the entity and field names are passed along.
            Object formatEntryDate = HRInteDateTimeUtil.formatDate("hrpi_empentrel", "startdate", entryDate);
            String formatEstimateRegularDate = HRInteDateTimeUtil.formatDate("hrpi_trialperiod", "preregulardate", estimateRegularDate);

            entity.set("entrydate", formatEntryDate);
            entity.set("preregulardate", formatEstimateRegularDate);
            FieldEdit fieldProbation = (FieldEdit) view.getControl("reg_probation");
            // 试用期（无）：无试用期
            if (isProbation) {
                if (probation != null) {
                    entity.set("reg_probation", probation + periodUnitName);
                }
            } else {
                fieldProbation.setText(ResManager.loadKDString("无", "RegPeronalBillHelper_3", "hr-hdm-business",
                        new Object[0]));
            }
        }

        // 转正申请单
        DynamicObject[] applyInfoSubmit = RegPeronalBillHelper.getInstance().queryRegApplyInfo(employeeId, "=", RegBillStatusEnum.APPROVEPASSED.getCode());
        // Only approved bills are fetched, and only the latest one (element 0) is checked. Both
        // application panels are hidden when there is none or when its regstatus equals "1030".
        if (applyInfoSubmit == null || applyInfoSubmit.length == 0 || StringUtils.equals(applyInfoSubmit[0].getString("regstatus"),"1030")) {
            // 无有效转正申请单-隐藏转正申请单、转正后试用期
            view.setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap", "fieldsetpanelap4"});
        } else {
            // 有转正申请-显示转正申请单、转正后试用期
            String category = null;
            // The ids stay 0 when the bill has no category or comment, and the enum comparisons
            // below then run against 0.
            long categoryId = 0;
            String regComment = null;
            long regCommentId = 0;
            DynamicObject categoryObj = (DynamicObject) applyInfoSubmit[0].get("regcategory");
            DynamicObject commentObj = (DynamicObject) applyInfoSubmit[0].get("regcomment");
            // The bill's effect date replaces the trial period's real regular date, so any real
            // regular date shown below comes from the bill.
            actualRegularDate = applyInfoSubmit[0].getDate("effectdate");
            // 判空categoryObj,commentObj，获取名称
            if(categoryObj != null){
                category = categoryObj.getString("name");
                categoryId = categoryObj.getLong("id");
            }
            if(commentObj != null){
                regComment = commentObj.getString("name");
                regCommentId = commentObj.getLong("id");
            }
            entity.set("regcomment", regComment);
            entity.set("regcategory", category);
            entity.set("reg_comment", applyInfoSubmit[0].getString("comment"));

            // The regularization status picks one of three layouts: already regularized or
            // rejected, waiting with a postponement category, or anything else.
            if (StringUtils.equals(RegBusinessStatusEnum.ALREADY_REGED.getCode(), regularStatus) ||
                StringUtils.equals(RegBusinessStatusEnum.REJECT_REG.getCode(), regularStatus)) {
                // 转正评价为同意时展示实际转正日期
                if(regCommentId == RegCommentEnum.AGREE.getId()){
                    // The real regular date is shown only when the comment id equals the agree id;
                    // any other comment hides that field.
                    String formatRealRegularDate = HRInteDateTimeUtil.formatDate("hdm_regapplysource", "effectdate", actualRegularDate);
                    entity.set("realregulardate", formatRealRegularDate);
                }else {
                    view.setVisible(Boolean.FALSE, new String[]{"realregulardate"});
                }
                // 隐藏延期试用信息
                view.setVisible(Boolean.FALSE, new String[]{"probationex", "postponedate", "postponeprobationview"});
            } else if(StringUtils.equals(RegBusinessStatusEnum.WAIT_REG.getCode(), regularStatus) &&
                    categoryId == RegCategoryEnum.POSTPHONE.getId()) {
                // 延期转正信息
                String postponeProbation = applyInfoSubmit[0].getString("postponeprobation");
                String postponeProbationUnit = applyInfoSubmit[0].getString("postponeprobationunit");
                String postponeProbationUnitName = RegDirectUtil.getProbationUnit(postponeProbationUnit);
                entity.set("postponeprobationview", postponeProbation + postponeProbationUnitName);
                String postpone = applyInfoSubmit[0].getString("probationex");
                String postponeUnit = applyInfoSubmit[0].getString("probationunitex");
                String postponeUnitName = RegDirectUtil.getProbationUnit(postponeUnit);
                Date postponeDate = applyInfoSubmit[0].getDate("postponedate");
                // The format key is the name of the entity type the bill was loaded from.
                String name = applyInfoSubmit[0].getDataEntityType().getName();
                String formatPostponeDate = HRInteDateTimeUtil.formatDate(name, "postponedate", postponeDate);
                entity.set("probationex",  postpone +postponeUnitName);
                entity.set("postponedate",  formatPostponeDate);
                view.setVisible(Boolean.FALSE, new String[]{"realregulardate"});
            }else{
                // Every other status or category combination hides both panels, even though the
                // comment and category fields were already set above.
                view.setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap", "fieldsetpanelap4"});
            }
        }
    }

    /**
     * 加载直接上级和隶属信息
     *
     * @param erManFile 人员档案信息
     * @param view 面板
     */
    public void loadChargeInfoAndSup(Map<String, Object> erManFile, IFormView view){

        // The row type is read from the entry property in the model, so new rows match the entry's
        // own structure.
        EntryProp superiorEntryProp = (EntryProp) view.getModel().getProperty("superiorentry");
        DynamicObjectType superiorType = superiorEntryProp.getDynamicCollectionItemPropertyType();
        DynamicObjectCollection superior = view.getModel().getEntryEntity("superiorentry");
        List<Map<String, Object>> superiorinfoList = (List<Map<String, Object>>) erManFile.get("superiorinfo");
        if (CollectionUtils.isEmpty(superiorinfoList)) {
            // 直接上级隐藏
            view.setVisible(Boolean.FALSE, new String[]{"flexsup"});
        } else {
            // Only the first superior is shown. One blank row is added so the entry has a row to
            // render, and the picture is set on the "superiorimage1" control from the first
            // element.
            Map<String, Object> item = superiorinfoList.get(0);
            DynamicObject dynamicObject = new DynamicObject(superiorType);
            superior.add(dynamicObject);
            // 设置上级名片头像
            setLeaderInfo(view,item,"superiorimage1");
            // 缓存上级信息，供名片显示使用
            view.getPageCache().put("superior", JSONObject.toJSONString(superiorinfoList));
        }
        //设置隶属信息实体
        EntryProp entryProp = (EntryProp) view.getModel().getProperty("chargeentry");
        // This is the same pattern as the superior block, applied to the affiliation entry and its
        // "chargeimage1" control.
        DynamicObjectType type = entryProp.getDynamicCollectionItemPropertyType();
        DynamicObjectCollection chargeInfo = view.getModel().getEntryEntity("chargeentry");
        List<Map<String, Object>> chargeinfoList = (List<Map<String, Object>>) erManFile.get("chargeinfo");
        if (CollectionUtils.isEmpty(chargeinfoList)) {
            // 隶属信息隐藏
            view.setVisible(Boolean.FALSE, new String[]{"flexcharge"});
        } else {
            // The whole list is serialized to the cache, although beforeShowTips reads only its
            // first element.
            Map<String, Object> item = chargeinfoList.get(0);
            DynamicObject dynamicObject = new DynamicObject(type);
            chargeInfo.add(dynamicObject);
            setLeaderInfo(view,item,"chargeimage1");
            // 缓存隶属信息，供名片显示使用
            view.getPageCache().put("charge", JSONObject.toJSONString(chargeinfoList));
        }
        // 隶属信息、直接上级都为空的时候
        if (CollectionUtils.isEmpty(chargeinfoList) && CollectionUtils.isEmpty(superiorinfoList)){
            // 隐藏分隔线
            view.setVisible(Boolean.FALSE,new String[]{"commonline", "statusline"});
        }
    }

    /**
     * 加载发起人信息、发起时间
     * @param view 视图
     * @param model 模型
     */
    public void loadAskOrExamHead(IFormView view, IDataModel model){
        // The initiator name is set only when an initiator is present. The time label is always
        // written, and it becomes empty when there is no time.
        Label initiatorLabel = (Label) view.getControl("lbl_initiator");
        DynamicObject initiator = (DynamicObject) model.getValue("initiator");
        if (!Objects.isNull(initiator)) {
            initiatorLabel.setText(initiator.getString("name"));
        }
        Label initiateTimeLabel = (Label) view.getControl("lblinitiatetime");
        initiateTimeLabel.setText(formatTimeStamp(model.getValue("initiatetime")));
    }

    /**
     * 格式化时间
     */
    private String formatTimeStamp(Object time) {
        // A null time gives an empty string. Any other value must be a Date, and it is formatted
        // as year-month-day only, which drops the time of day.
        String format = "";
        if (Objects.isNull(time)) {
            return format;
        }
        format = HRDateTimeUtils.format((Date) time, "yyyy-MM-dd");
        return format;
    }

    /**
     * 通过人员 ID 批量获取用户 ID
     *
     * @param askPersons 参数
     * @return 结果
     */
    public Map<Long, Long> queryUserIdMap(List<Long> askPersons) {
        // 数据封装
        Map<String, List<Long>> idMaps = new HashMap<>();
        // The service expects the person ids under the key "person".
        idMaps.put("person", askPersons);
        // Sized for one entry per requested person id.
        Map<Long, Long> resultMap = Maps.newHashMapWithExpectedSize(askPersons.size());

        // 查询用户ID
        try {
            Map<String, Object> result = (Map)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService",
                    "getUserIdByPersonInfo", new Object[]{idMaps});
            Map<Long, Object> data = (Map) result.get("data");
            // The keys of data are ignored. Each value supplies the "person" and "user" pair, so a
            // repeated person id keeps the last user returned.
            for (Map.Entry<Long, Object> item : data.entrySet()) {
                Map<String, Long> map = (Map) item.getValue();
                resultMap.put(map.get("person"), map.get("user"));
            }
        } catch (Exception e) {
            // 查询异常, 日志中记录入参和 error
            logger.error("RegPeronalBillHelper.queryUserIdMap error : " + ExceptionUtils.getStackTrace(e));
            // Any failure, such as a service exception, a missing data entry or a cast error, is
            // logged with its stack trace and the input ids, then rethrown as a localized
            // KDBizException.
            logger.error("RegPeronalBillHelper.queryUserIdMap errordata : {}", JSONObject.toJSONString(askPersons));
            throw new KDBizException(ResManager.loadKDString("获取系统人员异常，请联系管理员。","RegPeronalBillHelper_0","hr-hdm-business", new Object[0]));
        }
        return resultMap;
    }

    /**
     * 获取人员模型信息
     *
     * @return 结果
     */
    public Map<String, Object> queryHRPersonMap() {
        // The data is taken before success is checked. When success is false, the method throws
        // instead of returning that data, and success must not be null because it is unboxed.
        Map<String, Object> map = (Map)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService",
                "getPersonModelId", new Object[0]);
        Map<String, Object> resultMap = (Map) map.get("data");
        if (!((Boolean)map.get("success"))) {
            throw new KDBizException(ResManager.loadKDString("获取系统人员异常，请联系管理员。","RegPeronalBillHelper_0","hr-hdm-business", new Object[0]));
        }
        return resultMap;
    }

    /**
     * 用工关系状态
     */
    public Long queryLabRelStatusCls(Long employeeId){
        // The status service takes a batch, so the single id is wrapped in a one-element list.
        List<Long> list = new ArrayList<>();
        list.add(employeeId);
        logger.info("IHRPIEmployeeService getEmployeeStatus param: {}", list);
        Map<Long, DynamicObject> employeeList = (Map<Long, DynamicObject>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService",
                "getEmployeeStatus", new Object[]{list});
        logger.info("IHRPIEmployeeService getEmployeeStatus result: {}", employeeList);
        // A null or empty result stops the call with a localized error rather than returning null.
        if(CollectionUtils.isEmpty(employeeList)){
            throw new KDBizException(ResManager.loadKDString("获取人员数据失败，请联系管理员。","RegPeronalBillHelper_4","hr-hdm-business", new Object[0]));
        }
        DynamicObject employee = employeeList.get(employeeId);
        // The value is read from the employee's "labrelstatuscls_id" property and cast to Long.
        return (Long) employee.get("labrelstatuscls_id");
    }

    /**
     * 获取员工用工关系状态
     */
    public Map<Long, DynamicObject> getEmployeeStatus(List<Long> list){
        // Passes the list straight to the same status service and returns its map without checks.
        return (Map<Long, DynamicObject>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService",
                "getEmployeeStatus", new Object[]{list});
    }

    /**
     * 设置上级、隶属信息的人员头像
     */
    private static void setLeaderInfo(IFormView view, Map<String, Object> leaderInfo, String chargeimage3) {
        Image chargeImage;
        String personHeadImage;
        chargeImage = (Image)view.getControl(chargeimage3);
        personHeadImage = (String) leaderInfo.get("headsculpture");
        // Only a non-empty picture that is not the default picture path is applied. Otherwise the
        // image control keeps whatever it already shows.
        if (!HRStringUtils.isEmpty(personHeadImage) && !personHeadImage.contains("/images/pc/emotion/default_person_82_82.png")) {
            chargeImage.setUrl(HRImageUrlUtil.getImageFullUrl(personHeadImage));
        }
    }

    /**
     * 前端名片展示
     */
    public void beforeShowTips(BeforeShowTipsEvent evt, IFormView view) {
        Control source = (Control) evt.getSource();
        FormShowParameter formshowParameter = evt.getFormshowParameter();
        // The event may have no show parameter, so a new one is created and attached below.
        if (formshowParameter == null) {
            formshowParameter = new FormShowParameter();
        }
        String controlKey = source.getKey();
        for (String businessKey : BUSINESS_CARD_ARR) {
            // Matching is by prefix. For example, "superiorimage1" matches "superior" and reads
            // the list cached under "superior". A key that matches no prefix leaves the event
            // unchanged.
            if (controlKey.startsWith(businessKey)) {
                String key = businessKey;
                // 从缓存获取上级或隶属人员信息
                String leaderStr = ((String) view.getPageCache().get(key));
                // The cached JSON is parsed back into the list of maps written by
                // loadChargeInfoAndSup. The card receives the first person's id, name and number
                // as strings, and a missing value becomes the text "null".
                List<Map<String, Object>> leaderList = JSONObject.parseObject(leaderStr, new TypeReference<List<Map<String, Object>>>() {
                }, new Feature[0]);
                Map<String, Object> leaderMap = leaderList.get(0);
                formshowParameter.setCustomParam("id", String.valueOf(leaderMap.get("id")));
                formshowParameter.setCustomParam("name", String.valueOf(leaderMap.get("name")));
                formshowParameter.setCustomParam("number", String.valueOf(leaderMap.get("number")));
                evt.setFormshowParameter(formshowParameter);
            }
        }
    }

    /**
     * 刷新转正自助经办首页的关键事件数量
     * @param view 当前页面
     */
    public void refreshKeyEventCountForRegSelfBill(IFormView view) {
        IFormView targetView=null;
        IFormView parentView = view.getParentView();
        //判断我的首页
        if(parentView!=null&&"hdm_regselfhelpbill_mob".equals(parentView.getFormShowParameter().getFormId())){
            targetView=parentView;
        }
        // 父界面不是自助经办首页时，再向上找一层父界面
        if(parentView!=null && !"hdm_regselfhelpbill_mob".equals(parentView.getFormShowParameter().getFormId())) {
            IFormView grandFatherView = parentView.getParentView();
            if(grandFatherView!=null&&"hdm_regselfhelpbill_mob".equals(grandFatherView.getFormShowParameter().getFormId())) {
                targetView=grandFatherView;
            }
        }
        if(targetView!=null) {
            Label label=(Label)targetView.getControl("keyeventcount");//关键事件数量
            // The count shown is the number of key events returned by the query, for example 3
            // rows giving "3".
            DynamicObject[] dys=getProbationKeyEvent(targetView);
            label.setText(String.valueOf(dys.length));
            // Pushes the changed label of the target view to the client through the current view.
            view.sendFormAction(targetView);
        }
    }

    /**
     * Queries the key events of the employee on the target form, keeping only rows whose
     * importsource equals "2". Only the id field is selected, since callers only count the rows.
     */
    private DynamicObject[] getProbationKeyEvent(IFormView targetView) {
        //当前人员信息表id
        long employeeId=targetView.getModel().getDataEntity().getLong("ermanfile.employee.id");
        //构建条件查询关键事件
        QFilter qFilter= new QFilter("bemployee", "=", employeeId);
        qFilter.and(new QFilter("importsource", "=", "2"));
        return RegKeyEventRepository.getInstance().query("id", new QFilter[] { qFilter }, null);
    }
}
