/*
 * Turns rows of a part-time job batch import into filled, checked entries, one pipeline stage per
 * overridden method of EntryImportDataBuilder, each returning a function that updates the same
 * CopyOnWriteArrayList in place and hands it back. baseDataNumber2Id must run first: it creates
 * the numberToIdBO whose handlers the company, position and standard position stages later read
 * their id lists from, so calling those stages earlier fails on a null field. The person stage
 * loads each employee's primary personnel file, checks data permission and employment status, and
 * copies card fields into the row through the static ermanfileMap. Problems are recorded on each
 * wrapper's validate context instead of being thrown.
 */
package kd.hr.hdm.business.domain.parttime.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.common.batch.EntryImportDataBuilder;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;
import kd.hr.hdm.business.common.batch.JsonObjectUtil;
import kd.hr.hdm.business.domain.parttime.batchimport.handler.PartTimeOrgImportHandler;
import kd.hr.hdm.business.domain.parttime.batchimport.handler.PartTimePositionImportHandler;
import kd.hr.hdm.business.domain.parttime.batchimport.handler.PartTimeStpositionImportHandler;
import kd.hr.hdm.business.domain.transfer.repository.BatchTransferBillRepository;
import kd.hr.hdm.business.domain.transfer.service.external.AdminOrgExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.PersonExternalService;

public class PartTimeEntryImportDataBuilder extends EntryImportDataBuilder {

    private static final Log LOGGER = LogFactory.getLog(PartTimeEntryImportDataBuilder.class);
    private static final String YYYY_MM_DD = "yyyy-MM-dd";
    /**
     * Shared state between stages: replaced on every baseDataNumber2Id call, then read by
     * getBelongCompany, setPositionJob and setStpositionJob to reach the handlers that collected
     * ids during number-to-id conversion.
     */
    private PartTimeEntryImportNumberToIdBO numberToIdBO;

    /**
     * Keys are fields of the import row JSON, values are keys of the card field map returned for a
     * personnel file; the person stage copies each pair. It holds 18 pairs and is the object
     * handed out by getErmanfileMappingMap.
     */
    private static final Map<String, String> ermanfileMap = new HashMap<>(64);
    private static final String IS_VIRTUAL_ORG = "isvirtualorg";

    static {
        ermanfileMap.put("company", "company_id");// 任职公司
        ermanfileMap.put("adminorg", "adminorg_id");
        ermanfileMap.put("positiontype", "apositiontype"); // 职位性质
        ermanfileMap.put("primarycity", "location_id");// 所在城市
        ermanfileMap.put("stdposition", "stdposition_id");// 当前标准岗位
        ermanfileMap.put("position", "position_id");// 当前岗位
        ermanfileMap.put("job", "job_id");// 当前职务
        ermanfileMap.put("blaborreltype", "laborreltype_id");
        ermanfileMap.put("blaborrelstatus", "laborrelstatus_id");
        ermanfileMap.put("primaryhrbu", "org_id");//当前人力业务组织
        ermanfileMap.put("primaryaftadminorg", "affiliateadminorg_id");

        ermanfileMap.put("primaryempgroup", "empgroup_id");//当前人员类型
        ermanfileMap.put("person", "person_id");//当前人员
        ermanfileMap.put("primaryemployee", "employee_id");//当前员工
        ermanfileMap.put("primarydepemp", "depemp_id");//当前部门任职记录
        ermanfileMap.put("primarycmpemp", "cmpemp_id");//当前任职记录id
        ermanfileMap.put("pcmpemp", "managingscope_id");
        ermanfileMap.put("partperson","id");
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> baseDataNumber2Id() {
        // A fresh conversion object per run, so handler id lists from an earlier import are not
        // reused.
        return importSource -> {
            numberToIdBO = new PartTimeEntryImportNumberToIdBO();
            numberToIdBO.number2Id().apply(importSource);
            return importSource;
        };
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> getPeopleRecordByNumber() {
        return importSource -> {
            // Collects the employee number from every row, duplicates and nulls included, for one
            // batch lookup.
            List<String> personNumbers = importSource.stream()
                    .map(temp -> temp.getJsonObject().getString("ermanfilenumber"))
                    .collect(Collectors.toList());
            DynamicObject[] dynamicObjects = PersonExternalService.getInstance().listPrimaryErmanFilesByEmpnumber(personNumbers);
            // With no files found at all, every row gets the no-match message and none of the
            // later checks in this stage run.
            if (null == dynamicObjects || dynamicObjects.length == 0) {
                importSource.forEach(entryImportWrapper -> {
                    entryImportWrapper.getValidateContext().setCompleteValidResult("getPeopleRecordByNumber", ResManager.loadKDString("无匹配的人员，该人员可能已离职或输入的工号有误。", "EntryImportDataBuilder_2", "hr-hdm-business", new Object[0]));
                });
                return importSource;
            }
            // Maps file number to the id of its employment relation stage, read later to reject
            // files whose stage id is not 1010.
            Map<String, Long> labrelstatusprdMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("empentrel.labrelstatusprd.id")));
            // 获取有权限的hspm_ermanfile
            List<Long> permErmanfileIds = getPermErmanFileIds(dynamicObjects);

            // Numbers of files that were found but fell outside the permission filter. For
            // example, with files A(id 1) and B(id 2) found and only id 1 permitted, this set is
            // {B}.
            Set<String> personNumbersNoPerm = Arrays.stream(dynamicObjects)
                    .filter(dy -> !permErmanfileIds.contains(dy.getLong("id")))
                    .map(dy -> dy.getString("number"))
                    .collect(Collectors.toSet());

            // Groups rows by employee number so card fields fetched once per file can be applied
            // to every row naming that employee; capacity is twice the row count, e.g. 20 for 10
            // rows.
            Map<String, List<EntryImportWrapper>> personnumber = new HashMap<>(importSource.size() << 1);
            importSource.forEach(temp -> {
                String ermanfilenumber = temp.getJsonObject().getString("ermanfilenumber");
                // Rows for files outside the user's permission are flagged here and left out of
                // the grouping, so none of the later messages or field copying reach them.
                if (personNumbersNoPerm != null && personNumbersNoPerm.contains(ermanfilenumber)) {
                    temp.getValidateContext().setCompleteValidResult("getPeopleRecordByNumber", ResManager.loadKDString("当前员工不在您的管理权限范围内。",
                            "EntryImportDataBuilder_18", "hr-hdm-business", new Object[0]));
                    return;
                }
                List<EntryImportWrapper> entryImportWrappers = personnumber.get(ermanfilenumber);
                if (null == entryImportWrappers) {
                    entryImportWrappers = new ArrayList<>(16);
                }
                entryImportWrappers.add(temp);
                personnumber.put(ermanfilenumber, entryImportWrappers);
            });
            // 调用人事档案接口获取卡片字段
            List<Map<String, Object>> ermanfileList = PersonExternalService.getInstance().invokeGetCardFields(
                    permErmanfileIds);
            if (null == ermanfileList || ermanfileList.isEmpty()) {
                // Only grouped rows are flagged here; rows already rejected for permission keep
                // their permission message.
                personnumber.forEach((personNumber, entryImportWrappers) -> {
                    entryImportWrappers.forEach(temp -> {
                        temp.getValidateContext().setCompleteValidResult(
                                "getPeopleRecordByNumber",
                                ResManager.loadKDString("无匹配的人员，该人员可能已离职或输入的工号有误。",
                                        "EntryImportDataBuilder_2",
                                        "hr-hdm-business",
                                        new Object[0]));
                    });
                });
                return importSource;
            }
            // Indexes the card field maps by file number so each group can find its own file.
            Map<String, Map<String, Object>> resultMap = ermanfileList.stream()
                    .collect(
                            Collectors.toMap(
                                    temp -> (String) temp.get("number"),
                                    temp -> temp));
            personnumber.forEach(
                    (personNumber,entryImportWrappers) -> {
                        Map<String, Object> ermanfile = resultMap.get(personNumber);
                        // A permitted employee number missing from the card results fails with the
                        // same no-match message as an unknown number.
                        if (null == ermanfile) {
                            entryImportWrappers.forEach(temp -> {
                                temp.getValidateContext().
                                        setCompleteValidResult("getPeopleRecordByNumber",
                                                ResManager.loadKDString(
                                                        "无匹配的人员，该人员可能已离职或输入的工号有误。",
                                                        "EntryImportDataBuilder_2",
                                                        "hr-hdm-business",
                                                        new Object[0]));
                            });
                            return;
                        }

                        // Every row of the employee is rejected when the stage id differs from
                        // 1010, and card fields are not copied into those rows.
                        if (labrelstatusprdMap.get(personNumber).longValue() !=1010L) {
                            entryImportWrappers.forEach(temp -> {
                                temp.getValidateContext().
                                        setCompleteValidResult("getPeopleRecordByNumber",
                                                ResManager.loadKDString(
                                                        "当前员工的用工关系阶段不是“用工进行中”，请修改。",
                                                        "EntryImportDataBuilder_12",
                                                        "hr-hdm-business",
                                                        new Object[0]));
                            });
                            return;
                        }
                       entryImportWrappers.forEach(entryImportWrapper -> {
                           JSONObject source = entryImportWrapper.getJsonObject();
                           String importName = (String)source.get("ename");
                           String ermanfileName = (String)ermanfile.get("name");
                           // A blank ename column skips the name check and takes the file's name;
                           // a given name must equal the file name exactly or the row is flagged
                           // under importname.
                           if (importName != null && !importName.equals(ermanfileName)) {
                               entryImportWrapper.getValidateContext().setCompleteValidResult("importname", String.format(ResManager.loadKDString("该员工工号与姓名匹配失败，请核实。", "",
                                       "hr-hdm-business", new Object[0]), personNumber));
                           } else {
                               entryImportWrapper.getJsonObject().put("ename", ermanfileName);
                           }
                           // Copies each mapped card field into the row under its import key,
                           // passing the value through the inherited genJSONObject.
                           ermanfileMap.forEach((transferMetaField, ermanfileField) -> source.put(transferMetaField, genJSONObject(ermanfile, ermanfileField)));
                           // 职位性质
                           source.put("positiontype", ermanfile.get("apositiontype"));

                           // 兼职人员须在人事管理组织的管理权限范围内
                           Long mainbillorg = source.getLong("mainbillorg");
                           // The file's HR business organization must equal the row's mainbillorg;
                           // otherwise the part-time person is reported as outside that
                           // organization's scope.
                           Long entryOrgId = (Long) ermanfile.get("org_id");
                           if (!mainbillorg.equals(entryOrgId)) {
                               entryImportWrapper.setCompleteValidResult("orgValiate", ResManager.loadKDString("兼职人员不在人事管理组织的管理权限范围内；", "EntryImportDataBuilder_14", "hr-hdm-business", new Object[0]));
                           }

                           // 兼职开始日期应晚于或等于用工开始日期
                           Date effectdate = source.getDate("effectdate");
                           Date startdate = (Date)ermanfile.get("startdate");
                           // An effect date equal to the employment start date passes; only a
                           // strictly earlier date is flagged, and the message shows the start
                           // date as yyyy-MM-dd.
                           if (effectdate.before(startdate)) {
                               entryImportWrapper.setCompleteValidResult("validateStartdate", ResManager.loadKDString("兼职开始日期应晚于或等于用工开始日期“%s”。", "EntryImportDataBuilder_13", "hr-hdm-business", new Object[]{DateUtils.dateToString(startdate, DatePattern.YYYY_MM_DD)}));
                           }
                       });
                    });
            return importSource;
        };
    }

    private List<Long> getPermErmanFileIds(DynamicObject[] dynamicObjects) {
        // Duplicate file ids are dropped before building the in filter.
        List<Long> ermanFileIds = Arrays.asList(dynamicObjects).stream().map(temp -> temp.getLong("id"))
                .distinct().collect(Collectors.toList());
        HRBaseServiceHelper ermanfileHelper = new HRBaseServiceHelper("hspm_ermanfile");
        QFilter qf = new QFilter("id", "in", ermanFileIds);
        // Limits the query to files whose initstatus is 2.
        qf.and(new QFilter("initstatus", "=", "2"));
        // Asks the HR cloud data permission service for a filter rule on the partperson field of
        // the hdm_batchparttime form for the current user.
        QFilter resultQFilter =
                (QFilter) HRMServiceHelper.invokeHRMPService("hrcs",
                        "IHRCSDataPermissionService", "getDataRuleForBdProp",
                        new Object[] {
                                RequestContext.get().getCurrUserId(), BizAppServiceHelp.getAppIdByFormNum("hdm_batchparttime"),
                                "hdm_batchparttime", "partperson",
                                "47150e89000000ac", null});
        // 兼职人员的数据权限过滤
        if (Objects.nonNull(resultQFilter)) {
            // With a rule present, only ids that pass both the status condition and the rule are
            // returned, and no hits yields an empty list, which the caller treats as no permitted
            // files.
            qf.and(resultQFilter);
            DynamicObject[] permErmanfiles = ermanfileHelper.queryOriginalArray("id", qf.toArray());
            if (permErmanfiles == null || permErmanfiles.length == 0) {
                return new ArrayList<>(0);
            }
            return Arrays.stream(permErmanfiles).map(dy -> dy.getLong("id")).distinct().collect(Collectors.toList());
        }
        // When no rule comes back no query runs, so every input id counts as permitted and the
        // initstatus condition does not apply.
        return ermanFileIds;
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setDefaultFieldValue() {
        // Part-time rows get no default values; the list passes through unchanged.
        return importSource -> importSource;
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> getBelongCompany() {
        return importSource -> {
            // Reads the organization ids gathered by the handler that baseDataNumber2Id ran.
            PartTimeOrgImportHandler orgImportHandler = (PartTimeOrgImportHandler)numberToIdBO.getExecuteHandler().get("PartTimeOrgImportHandler");
            List<Long> orgIds = orgImportHandler.getOrgIds().stream().distinct().collect(Collectors.toList());
            // One batch query for all distinct department ids; results are keyed by the id as a
            // string.
            Map<String, Map<String, Object>> adminOrgInfoQuery = AdminOrgExternalService.getInstance().invokeAdminOrgInfoQuery(orgIds);
            //兼任部门权限（根据管理组织的权限范围）
            AuthorizedOrgResult permResult = (AuthorizedOrgResult)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgsF7", new Object[]{RequestContext.get().getCurrUserId(), "1WX49GDDDZ0V", "hdm_batchparttime", "47150e89000000ac", "aadminorg"});
            for(EntryImportWrapper temp : importSource) {
                // Any exception in this block, such as a missing department entry or date, turns
                // into the no-matching-company message for that row, so the row after it is still
                // processed.
                try {
                    JSONObject jsonObject = temp.getJsonObject();
                    Long aadminorgBoid = JsonObjectUtil.jsonObject2Long.apply(temp.getJsonObject(), "aadminorg");
                    Map<String, Object> adminorg = adminOrgInfoQuery.get(aadminorgBoid.toString());
                    // The flag is compared as text, so both a Boolean true and the string "true"
                    // match.
                    if (HRStringUtils.equals(adminorg.get("isvirtualorg") + "", "true")) {
                        temp.getValidateContext().setCompleteValidResult("getBelongCompany", ResManager.loadKDString("兼职部门不能为虚拟组织，请修改。", "PartTimeEntryImportDataBuilder_4", "hr-hdm-business", new Object[0]));
                    }

                    Date establishmentdate = (Date)adminorg.get("establishmentdate");
                    Date effectdate = jsonObject.getDate("effectdate");
                    // A start date on the department's establishment date passes; only an earlier
                    // one is flagged.
                    if (effectdate.before(establishmentdate)) {
                        temp.getValidateContext().setCompleteValidResult("getBelongCompany", String.format(ResManager.loadKDString("兼职开始日期应晚于或等于当前兼职部门的成立日期“%s”。", "EntryImportDataBuilder_15", "hr-hdm-business", new Object[0]), HRDateTimeUtils.format(establishmentdate, "yyyy-MM-dd")));
                    }

                    // Membership is checked only when the user lacks all-organization permission.
                    if (!permResult.isHasAllOrgPerm()) {
                        if (!permResult.getHasPermOrgs().contains(aadminorgBoid)) {
                            temp.getValidateContext().setCompleteValidResult("getBelongCompany", String.format(ResManager.loadKDString("兼职部门 “%s” 不在您的当前的权限范围内，请修改。", "EntryImportDataBuilder_16", "hr-hdm-business", new Object[0]), adminorg.get("number")));
                        }
                    }

                    // The department's owning company becomes the row's acompany, even if one of
                    // the checks above flagged the row.
                    Long belongCompany = (Long)adminorg.get("belongcompany");
                    jsonObject.put("acompany", JsonObjectUtil.genJSONObject.apply(belongCompany));
                }  catch (Exception exception) {
                    JSONObject jsonObject = temp.getJsonObject();
                    // Names the department in the message by its imported number column when
                    // present, otherwise by the number inside the aadminorg object.
                    String orgId = jsonObject.containsKey("aadminorg_no") ? jsonObject.getString("aadminorg_no") : jsonObject.getJSONObject("aadminorg").getString("number");
                    temp.getValidateContext().setCompleteValidResult("getBelongCompany", String.format(ResManager.loadKDString("部门编码“%1$s”没有匹配到对应的公司，请检查。", "EntryImportDataBuilder_5", "hr-hdm-business", new Object[0]), orgId));
                }
            }
            return importSource;
        };
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> getOrgChargers() {
        // The responsible persons of the organization are not looked up for part-time rows; the
        // list passes through unchanged.
        return importSource -> importSource;
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setPositionJob() {
        return importSource -> {
            PartTimePositionImportHandler positionimporthandler =  (PartTimePositionImportHandler)numberToIdBO.getExecuteHandler().get("PartTimePositionImportHandler");
            List<Long> positionIds = positionimporthandler.getPositionIds();
            // No positions collected means no row uses a position, so the remote call is skipped.
            if(positionIds.isEmpty()){
                return importSource;
            }
            // Position history is queried as of the current time, not as of each row's effect
            // date.
            Map<String, Object> positionHis = AdminOrgExternalService.getInstance().invokeQueryPositionHis(positionIds, new Date());
            LOGGER.info("EntryImportValidateServiceImpl start validatePositionBelongsToOrg inoke result info :  {} ", positionHis.toString());
            Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) positionHis.get("data");
            // A response without data, or below without hisdata, marks every row as having an
            // unmatched position, including rows that do not use a position.
            if (null == data) {
                LOGGER.info("EntryImportValidateServiceImpl setPositionVid data is null");
                importSource.forEach(temp -> {
                    temp.getValidateContext().setCompleteValidResult("validatePositionBelongsToOrg",
                            ResManager.loadKDString("岗位编码无匹配的基础资料",
                                    "",
                                    "hr-hdm-business",
                                    new Object[0]));
                });
                return importSource;
            }
            List<Map<String, Object>> hisdata = data.get("hisdata");
            if (null == hisdata) {
                LOGGER.info("EntryImportValidateServiceImpl setPositionVid hisdata is null");
                importSource.forEach(temp -> {
                    temp.getValidateContext().setCompleteValidResult("validatePositionBelongsToOrg",
                            ResManager.loadKDString("岗位编码无匹配的基础资料",
                                    "",
                                    "hr-hdm-business",
                                    new Object[0]));
                });
                return importSource;
            }
            // Two lookups keyed by position boid: owning department and job. For a repeated boid
            // the later history entry wins.
            Map<Long, Long> positionBelongOrgMap = new HashMap<>(hisdata.size());
            Map<Long,Long> positionAndJob = new HashMap<>(16);
            hisdata.forEach(temp -> {
                Long adminorg = (Long) temp.get("adminorg");
                positionAndJob.put((Long) temp.get("boid"),(Long) temp.get("job"));
                positionBelongOrgMap.put((Long) temp.get("boid"), adminorg);
            });
            importSource.forEach(entryImportWrapper -> {
                JSONObject jsonObject = entryImportWrapper.getJsonObject();
                // Compares against the localized text for position, so only rows whose
                // apositiontype matches that text in the current language are handled here.
                if (!jsonObject.getString("apositiontype").equals(ResManager.loadKDString("岗位",
                        "EntryImportDataBuilder_11",
                        "hr-hdm-business",
                        new Object[0]))) {
                    return;
                }
                Long inputOrg = JsonObjectUtil.jsonObject2Long.apply(jsonObject, "aadminorg");
                Long apositionId = JsonObjectUtil.jsonObject2Long.apply(jsonObject, "aposition");
                //回写岗位的职务信息
                Long jobId = positionAndJob.get(apositionId);
                // The job of the position is written to bjob only when the history has one;
                // otherwise bjob is left as it was.
                if(null != jobId){
                    jsonObject.put("bjob",genJSONObject(jobId));
                }
                // The department check runs only when both the department and position numbers
                // were filled in the import.
                if (StringUtils.isEmpty(jsonObject.getString("aadminorg_no")) || StringUtils.isEmpty(jsonObject.getString("aposition_no"))) {
                    return;
                }
                //找不到 || 不相等
                if (!positionBelongOrgMap.containsKey(apositionId) || positionBelongOrgMap.get(apositionId).longValue() != inputOrg.longValue()) {
                    entryImportWrapper.getValidateContext().setCompleteValidResult(
                            "validatePositionBelongsToOrg",
                            String.format(
                                    Locale.ROOT,
                                    ResManager.loadKDString(
                                            "兼职部门“%1$s，%2$s”下不存在岗位“%3$s，%4$s”，请修改。",
                                            "EntryImportDataBuilder_17",
                                            "hr-hdm-business",new Object[0]),
                                    jsonObject.getString("aadminorg_no"),
                                    jsonObject.getString("aadminorg_name"),
                                    jsonObject.getString("aposition_no"),
                                    jsonObject.getString("aposition_name")));
                }
            });
            return importSource;
        };
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setStpositionJob() {
        return importSource -> {
            PartTimeStpositionImportHandler positionimporthandler =  (PartTimeStpositionImportHandler)numberToIdBO.getExecuteHandler().get("PartTimeStpositionImportHandler");
            List<Long> positionIds = positionimporthandler.getStpositionIds();
            // No standard positions collected means no remote call and no change to any row.
            if(positionIds.isEmpty()){
                return importSource;
            }

            Map<String,Object> stdMap = AdminOrgExternalService.getInstance().invokeQueryStandardPosition(positionIds);
            Object data = stdMap.get("data");
            // A response without data marks every row with a fixed error text, whatever its
            // position type.
            if (!positionIds.isEmpty() && data == null) {
                importSource.forEach(temp -> {
                    temp.getValidateContext().setCompleteValidResult("setStpositionJob", "invokeQueryStandardPosition error");
                });
                return importSource;
            }
            List<Map<String,Object>> resultList =(List<Map<String, Object>>) data;
            // Maps standard position boid to job id; on a repeated boid the first entry is kept.
            Map<Long, Long> stpositionAndJobIdMap = resultList.stream()
                    .collect(Collectors.toMap(temp -> (Long) temp.get("boid"), temp -> (Long)temp.get("job.id"), (k1, k2) -> k1));

            importSource.forEach(temp -> {
                JSONObject jsonObject = temp.getJsonObject();
                // Only rows whose apositiontype equals the localized text for standard position
                // are handled.
                if (!jsonObject.getString("apositiontype")
                        .equals(ResManager.loadKDString("标准岗位",
                                "EntryImportDataBuilder_7",
                                "hr-hdm-business",
                                new Object[0]))) {
                    return;
                }
                // Rows whose standard position has no job in the result keep their current bjob.
                Long jobId = stpositionAndJobIdMap.get(JsonObjectUtil.jsonObject2Long.apply(jsonObject, "astdposition"));
                if(null != jobId){
                    jsonObject.put("bjob",genJSONObject(jobId));
                }
            });
            return importSource;
        };
    }

    @Override
    public Predicate<List<EntryImportWrapper>> validateStdPosition() {
        // Accepts every list, so no standard position check is applied to part-time rows.
        return temp -> true;
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setBJobInfo() {
        // No extra job information is set; the list passes through unchanged.
        return importSource -> importSource;
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setRealityDate() {
        // No actual date is derived for part-time rows; the list passes through unchanged.
        return importSource -> importSource;
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setAppremoveInfo() {
        // Nothing is done here for part-time rows; the list passes through unchanged.
        return importSource -> importSource;
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> genBillNo() {
        return importSource -> {
            // One empty bill object serves as the code rule context for every number requested
            // below.
            DynamicObject dynamicObject = BatchTransferBillRepository.getServiceHelper().generateEmptyDynamicObject();
            importSource.forEach(temp -> {
                // Requests one number per row under the hdm_parttimebillentry rule, so N rows cost
                // N separate code rule calls and each row gets the first number returned.
                List<String> hdm_transferbatchentry = CodeRuleServiceHelper.getNumbers("hdm_parttimebillentry", Collections.singletonList(dynamicObject));
                temp.getJsonObject().put("ebillno", hdm_transferbatchentry.get(0));
            });
            return importSource;
        };
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setAffaction() {
        return importSource -> {
            // Resolves the change operation through the inherited setAffactionId using the
            // hdm_parttime_hpfs_new setting, with this message for rows whose operation does not
            // match.
            setAffactionId(importSource, "hdm_parttime_hpfs_new", ResManager.loadKDString("变动操作填写有误，请修改。",
                    "EntryImportDataBuilder_9",
                    "hr-hdm-business",
                    new Object[0]));
            return importSource;
        };
    }

    @Override
    public Map<String, String> getErmanfileMappingMap() {
        // Returns the static map itself, so any change a caller makes to it is seen by every
        // builder instance.
        return ermanfileMap;
    }
}
