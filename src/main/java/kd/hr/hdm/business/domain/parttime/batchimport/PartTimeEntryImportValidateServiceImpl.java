/*
 * Checks the rows of a batch part-time import in two phases and records each problem on the row's
 * own validate context, keyed by the check's name. beforeDataInitValidate runs per-row
 * required-field checks, then finds duplicates inside the file, then checks start dates against
 * the first effective dates of the chosen position, standard position or job.
 * afterDataInitValidate takes only rows with no recorded result and runs, in order, the clash
 * check against existing part-time bills and files, the position-mode and licence checks, and the
 * cross-bill exclusion check. Every returned predicate yields true, so callers must read the
 * outcome from the wrappers. The position mode is matched by comparing the spreadsheet text with
 * the localized labels for position, standard position and job.
 */
package kd.hr.hdm.business.domain.parttime.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.common.batch.EntryImportValidator;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;
import kd.hr.hdm.business.common.batch.JsonObjectUtil;
import kd.hr.hdm.business.domain.parttime.PerChgBizUtils;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeBatchRepository;
import kd.hr.hdm.business.domain.parttime.validate.BatchParttimeValidateHelper;
import kd.hr.hdm.business.domain.transfer.service.external.AdminOrgExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.JobExternalService;
import kd.hr.hdm.common.parttime.enums.PartTimeStatusEnum;
import kd.hr.hdm.common.parttime.enums.PosTypeEnum;
import kd.hr.hdm.common.transfer.util.ObjectUtils;
import kd.hr.hpfs.business.service.cert.HRCertValidateServiceHelper;

/**
 * 兼职的校验导入服务实现
 * 
 */
public class PartTimeEntryImportValidateServiceImpl implements PartTimeEntryImportValidateService {

    private static final Log LOGGER = LogFactory.getLog(PartTimeEntryImportValidateServiceImpl.class);
    /**
     * Resource project name passed to every ResManager.loadKDString call, so that the localized
     * labels and messages are resolved from this module.
     */
    private static final String SOURCE_HR_HDM_BUSINESS = "hr-hdm-business";
    private static final String YYYY_MM_DD = "yyyy-MM-dd";
    /**
     * Key in each cross-validation result that says how a clash is reported; dealCrossValidate
     * turns only CROSSVALIDATERANGE_BAN results into an error.
     */
    private static final String KEY_CROSSVALIDATERANGE = "crossValidNoti";  //跨单校验提示方式
    private static final String KEY_ACTIONID = "actionId";
    /**
     * Key holding the number of the clashing bill in a cross-validation result; it is shown inside
     * the brackets of the error text.
     */
    private static final String KEY_BILLNO = "billNo";
    /**
     * A result with this mode adds nothing to the row's error text, so the import row stays valid.
     */
    private static final String CROSSVALIDATERANGE_WARN = "2";   //只提醒
    private static final String CROSSVALIDATERANGE_BAN = "3";    //提醒并且不能发起
    /**
     * Key holding the name of the clashing action, which is placed before the bracketed bill
     * number in the error text.
     */
    private static final String KEY_ACTIONNAME = "actionName";


    /**
     * The order of the steps matters: validateEntryRepeat groups only rows with an empty result,
     * so the required-field checks must run first. The date check then receives a freshly filtered
     * list.
     */
    @Override
    public Predicate<List<EntryImportWrapper>> beforeDataInitValidate() {
        return entryImportWrappers -> {
            // The boolean returned by each test is ignored, because failures are stored on the
            // wrapper.
            entryImportWrappers.forEach(temp -> doCommonValiddate().test(temp));
            validateEntryRepeat().test(entryImportWrappers);
            // Rows that failed a required-field or duplicate check skip the date lookups and
            // comparisons.
            List<EntryImportWrapper> collect = entryImportWrappers.stream().filter(temp -> temp.getValidateContext().getValidateResult().size() < 1).collect(Collectors.toList());
            validateBusinessFieldDate().test(collect);
            return true;
        };
    }

    /**
     * This is the second phase, run after the row data has been initialised. Rows that already
     * carry a result from the first phase are left out.
     */
    @Override
    public Predicate<List<EntryImportWrapper>> afterDataInitValidate() {
        return temp -> {
            // The valid list is built only once here. A row flagged by one check in this phase is
            // still passed to the checks that follow, so it can collect several errors.
            List<EntryImportWrapper> validImportData = temp.stream().filter(importWrapper -> {
                return importWrapper.getValidateContext().getValidateResult().size() < 1;
            }).collect(Collectors.toList());
           validatePartTimeRepeatByProcessStatus().test(validImportData);
           // validateApositiontype always returns true, so and() always goes on to run
           // validateLicence on the same list.
           validateApositiontype().and(validateLicence()).test(validImportData);
           crossValidateBatch().test(validImportData);     //跨单互斥校验
            return true;
        };
    }

    /**
     * 批量校验人员许可
     *
     * @return Predicate
     */
    public Predicate<List<EntryImportWrapper>> validateLicence() {
        // Collects person ids from the rows and asks the certificate service for each person's
        // licence state in one call. Each answer map is read for status, name and number. Rows are
        // keyed by person id and the first row wins on duplicates, so when a person appears in
        // several rows only the first of those rows can receive the licence error.
        return entryImportWrapper -> {
            try {
                Map<Long, EntryImportWrapper> personIdMap = entryImportWrapper.stream().collect(Collectors.toMap
                        (temp -> JsonObjectUtil.jsonObject2Long.apply(temp.getJsonObject(), "person"), temp -> temp, (k1, k2) -> k1));
                Map<Long,Map<String, Object>> licenseMap = HRCertValidateServiceHelper.checkPersonLicenses(new ArrayList<>(personIdMap.keySet()));
                // A null or empty answer is treated as "no licensed persons found", and every row
                // that was mapped to a person is flagged.
                if (licenseMap != null && !licenseMap.isEmpty()) {
                    personIdMap.forEach((personId, entryImportData) -> {
                        Map<String, Object> personInfo = licenseMap.get(personId);
                        // A row is flagged only when the service returned data for that person and
                        // its status is false. Persons missing from the answer pass.
                        if (personInfo != null && personInfo.size() > 0 && !(Boolean) personInfo.get("status")) {
                            String name = (String) personInfo.get("name");
                            String number = (String) personInfo.get("number");
                            // The person's name fills %1$s and the person's number fills %2$s.
                            // Locale.ROOT keeps the formatting independent of the server's default
                            // locale.
                            String message = String.format(Locale.ROOT,ResManager.loadKDString("%1$s（%2$s）许可校验异常，无法发起兼职，请联系系统管理员确认许可信息。","PartTimeEntryImportValidateServiceImpl_21",
                            "hr-hdm-business",new Object[0]),name,number);
                           entryImportData.getValidateContext().setCompleteValidResult("validateLicence", message);
                        }
                    });
                } else {
                    String message = ResManager.loadKDString("未检查到许可人员。","PartTimeEntryImportValidateServiceImpl_20",
                            "hr-hdm-business",new Object[0]);
                    personIdMap.forEach((personId, entryImportData) -> {
                            entryImportData.getValidateContext().setCompleteValidResult("validateLicence", message);
                    });
                }
            }catch (Exception exception){
                String message = ResManager.loadKDString("未检查到许可人员。","PartTimeEntryImportValidateServiceImpl_20",
                        "hr-hdm-business",new Object[0]);
                entryImportWrapper.forEach(temp -> {
                    temp.getValidateContext().setCompleteValidResult("validateLicence", message);
                });
                LOGGER.error(exception);
            }
            return true;
        };
    }

    @Override
    public Predicate<EntryImportWrapper> doCommonValiddate() {
        return temp -> {
            String apositiontype = temp.getJsonObject().getString("apositiontype");
            //必填字段校验
            Predicate<EntryImportWrapper> validate = EntryImportValidator.NOT_EMPTY.testOnNotEmpty("ermanfilenumber", ResManager.loadKDString("请填写“工号”。", "EntryImportValidateServiceImpl_0", SOURCE_HR_HDM_BUSINESS, new Object[0]))
                    .and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("affaction", ResManager.loadKDString("请填写“兼职操作”。", "PartTimeEntryImportValidateServiceImpl_1", SOURCE_HR_HDM_BUSINESS, new Object[0])))
                    .and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("parttimereason", ResManager.loadKDString("请填写“兼职原因”。", "PartTimeEntryImportValidateServiceImpl_2", SOURCE_HR_HDM_BUSINESS, new Object[0])))
                    .and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("aadminorg",ResManager.loadKDString("请填写“兼职部门”。","PartTimeEntryImportValidateServiceImpl_3",SOURCE_HR_HDM_BUSINESS,new Object[0])))
                    .and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("apositiontype",ResManager.loadKDString("请填写“任岗模式”。","PartTimeEntryImportValidateServiceImpl_4",SOURCE_HR_HDM_BUSINESS,new Object[0])))
                    .and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("effectdate",ResManager.loadKDString("请填写“兼职开始日期”。","PartTimeEntryImportValidateServiceImpl_5",SOURCE_HR_HDM_BUSINESS,new Object[0])));
            // A missing mode gets only the base chain. That chain already reports the empty mode
            // field.
            if (apositiontype == null) {
                validate.test(temp);
            } else {
                // These three log lines print each localized label next to the spreadsheet value.
                // A language mismatch between them would make every mode comparison below fail.
                LOGGER.info("doCommonValiddate position system translate : {} ,excel translate :{}", ResManager.loadKDString("岗位", "EntryImportValidateServiceImpl_28", SOURCE_HR_HDM_BUSINESS,new Object[0]), apositiontype);
                LOGGER.info("doCommonValiddate stposition system translate : {} ,excel translate :{}", ResManager.loadKDString("标准岗位", "EntryImportValidateServiceImpl_29", SOURCE_HR_HDM_BUSINESS,new Object[0]), apositiontype);
                LOGGER.info("doCommonValiddate job system translate : {} ,excel translate :{}", ResManager.loadKDString("职位", "EntryImportValidateServiceImpl_30", SOURCE_HR_HDM_BUSINESS,new Object[0]), apositiontype);
                if (ResManager.loadKDString("岗位", "EntryImportValidateServiceImpl_28", SOURCE_HR_HDM_BUSINESS,new Object[0]).equals(apositiontype)) {
                    validate.and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("aposition", ResManager.loadKDString("兼职任岗模式为“岗位”时，必须填写“兼职岗位”。", "PartTimeEntryImportValidateServiceImpl_6", SOURCE_HR_HDM_BUSINESS,new Object[0])))
                            .test(temp);
                } else if (ResManager.loadKDString("职位", "EntryImportValidateServiceImpl_30", SOURCE_HR_HDM_BUSINESS,new Object[0]).equals(apositiontype)) {
                    validate.and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("bjob", ResManager.loadKDString("兼职任岗模式为“职位”，必须填写“兼职职位”。", "PartTimeEntryImportValidateServiceImpl_7", SOURCE_HR_HDM_BUSINESS,new Object[0])))
                            .test(temp);
                } else if (ResManager.loadKDString("标准岗位", "EntryImportValidateServiceImpl_29", SOURCE_HR_HDM_BUSINESS,new Object[0]).equals(apositiontype)) {
                    validate.and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("astdposition", ResManager.loadKDString("兼职任岗模式为“标准岗位”时，必须填写“兼职标准岗位”。", "PartTimeEntryImportValidateServiceImpl_8", SOURCE_HR_HDM_BUSINESS,new Object[0])))
                            .test(temp);
                } else{
                    validate.test(temp);
                }
            }
            return true;
        };
    }

    @Override
    public Predicate<EntryImportWrapper> doBusinessValiddate() {
        return null;
    }

    /**
     * 根据业务状态判断当前数据是否在兼职业务未完成前已兼职
     *
     * @return Predicate
     */
    public Predicate<List<EntryImportWrapper>> validatePartTimeRepeatByProcessStatus() {
        // Builds a key per row with getKey and loads existing part-time bills for the rows'
        // persons and departments. A row is flagged when a bill under the same key is still in
        // process. When matching bills are only in the completed state, the row is flagged only if
        // a part-time file also exists under that key. Errors tied to an original bill are grouped
        // by that bill's id, so its bill number can be fetched in a single query at the end.
        return entryImportWrappers -> {
            LOGGER.info("start validatePartTimeRepeatByProcessStatus");
            Set<Long> erMainFileIds = new HashSet<>(entryImportWrappers.size());
            Set<Long> aadminorgIds = new HashSet<>(entryImportWrappers.size());
            Consumer<EntryImportWrapper> getIds = entryImportWrapper -> {
                JSONObject data = entryImportWrapper.getJsonObject();
                // The person id for the bill lookup is read from partperson here, while getKey and
                // the file lookup read it from person.
                erMainFileIds.add(data.getJSONObject("partperson").getLong("id"));
                aadminorgIds.add(data.getJSONObject("aadminorg").getLong("boid"));
            };
            // peek fills both id sets while the stream is collected. On duplicate keys the later
            // row replaces the earlier one, so only the last row per key is checked and flagged.
            Map<String, EntryImportWrapper> importSoureceMap = entryImportWrappers
                    .stream()
                    .peek(getIds)
                    .collect(Collectors.toMap(entryImportWrapper -> getKey(entryImportWrapper.getJsonObject()), Function.identity(), (oldV, newV) -> newV));

            //预处理已存在的兼职数据
            Map<String, List<DynamicObject>> existBillMap = BatchParttimeValidateHelper.getExistBatchParttimeBills(erMainFileIds, null, aadminorgIds);
            // Maps an original bill id (mid) to the rows that clash with it. Rows whose bill has
            // mid 0 are reported at once by setErrorInfo instead.
            Map<Long, List<EntryImportWrapper>> errorMaps = new HashMap<>(8);   //按原始单据ID收集出错数据
            List<EntryImportWrapper> needQueryPartFiles = new ArrayList<>(8);
            importSoureceMap.forEach((key, entryImportWrapper) -> {
                if (existBillMap.containsKey(key)) {
                    List<DynamicObject> existBills = existBillMap.get(key);
                    Set<String> parttimestatusSet = new HashSet<>(0);
                    // Stops at the first in-process bill. In that case the status set contains the
                    // in-process code, so the row is not queued for the file lookup below.
                    for (DynamicObject existBill : existBills) {
                        String parttimestatus = existBill.getString("parttimestatus");
                        parttimestatusSet.add(parttimestatus);
                        long mid = existBill.getLong("mid");
                        if (PartTimeStatusEnum.PROCESS.getCode().equals(parttimestatus)) {
                            setErrorInfo(entryImportWrapper, mid, existBill, errorMaps);
                            break;
                        }
                    }
                    //不存在“兼职中”但存在“已兼职”的单据时，需再查询兼职档案
                    if (!parttimestatusSet.contains(PartTimeStatusEnum.PROCESS.getCode())
                            && parttimestatusSet.contains(PartTimeStatusEnum.ALREADY.getCode())) {
                        // Example: bills under the key with statuses {completed} queue the row for
                        // the file lookup; {in process, completed} has already been flagged above.
                        needQueryPartFiles.add(entryImportWrapper);
                    }
                }
            });
            //查询兼职档案
            if (!needQueryPartFiles.isEmpty()) {
                Set<Long> adminorgs = new HashSet<>(needQueryPartFiles.size());
                Set<Long> personIds = needQueryPartFiles.stream().peek(entryImportWrapper -> adminorgs.add(entryImportWrapper.getJsonObject().getJSONObject("aadminorg").getLong("boid")))
                        .map(entryImportWrapper -> entryImportWrapper.getJsonObject().getJSONObject("person").getLong("id")).collect(Collectors.toSet());
                // The file lookup is limited to the persons and departments of the queued rows,
                // collected through peek in the same pass.
                Map<String, List<DynamicObject>> partFileMap = BatchParttimeValidateHelper.getPartFileMap(adminorgs, personIds);
                if (partFileMap != null) {
                    for (EntryImportWrapper validate : needQueryPartFiles) {
                        JSONObject data = validate.getJsonObject();
                        String key = getKey(data);
                        if (partFileMap.containsKey(key)) {
                            // existBillMap.get(key) is present, because a row is queued only when
                            // existBillMap contained its key. The first completed bill is the one
                            // reported.
                            Optional<DynamicObject> existBill = existBillMap
                                    .get(key)
                                    .stream().filter(exist -> PartTimeStatusEnum.ALREADY.getCode().equals(exist.getString("parttimestatus")))
                                    .findFirst();
                            if (existBill.isPresent()) {
                                long mid = existBill.get().getLong("mid");
                                setErrorInfo(validate, mid, existBill.get(), errorMaps);
                            }
                        }
                    }
                }
            }
            if (!errorMaps.isEmpty()) {
                //查询出错原始单据的单据编号
                DynamicObject[] dys = ParttimeBatchRepository.getInstance().queryOriginalArray("billno, id", new QFilter("id", "in", errorMaps.keySet()).toArray());
                for (DynamicObject dy : dys){
                    long mid = dy.getLong("id");
                    List<EntryImportWrapper> validates = errorMaps.get(mid);
                    // The row's ename fills {0} and the fetched bill number fills {1} in the
                    // message.
                    validates.forEach(entryImportWrapper -> entryImportWrapper.setCompleteValidResult("validatePartTimeRepeatByProcessStatus",
                            ResManager.loadKDString("检测到“{0}”已存在相同的兼职事务，单据编号为“{1}”，不可为同一人员重复发起相同兼职。"
                            ,"ParttimeValidateHelper_0",SOURCE_HR_HDM_BUSINESS,new Object[]{ entryImportWrapper.getJsonObject().getString("ename"),dy.getString("billno")})));
                }

            }
            return true;
        };
    }

    /**
     * Joins person id, mode code, department boid and the boid of the chosen position, standard
     * position or job, with no separator. Example: person 100, position mode, department 200 and
     * position 300 give "100" + code + "200" + "300". An unrecognized mode returns "", so all such
     * rows share one key.
     */
    private String getKey(JSONObject importSource) {
        Long personId = importSource.getJSONObject("person").getLong("id");
        String posType = postPatternMapping(importSource);
        long aadminorgId = JsonObjectUtil.jsonObject2BoidLong.apply(importSource, "aadminorg");
        String key = personId + posType + aadminorgId;
        if (PosTypeEnum.POS.getCode().equals(posType)) {
            return key += JsonObjectUtil.jsonObject2BoidLong.apply(importSource, "aposition");
        } else if (PosTypeEnum.STD_POS.getCode().equals(posType)) {
            return key += JsonObjectUtil.jsonObject2BoidLong.apply(importSource, "astdposition");
        } else if (PosTypeEnum.JOB.getCode().equals(posType)) {
            return key += JsonObjectUtil.jsonObject2BoidLong.apply(importSource, "bjob");
        }
        return "";
    }

    /**
     * 岗位模型数据转换
     */
    private String postPatternMapping(JSONObject jsonObject) {
        String postPattern = jsonObject.getString("apositiontype");
        if (ResManager.loadKDString("岗位", "EntryImportValidateServiceImpl_28", SOURCE_HR_HDM_BUSINESS,new Object[0]).equals(postPattern)) {
            return "1";
        } else if (ResManager.loadKDString("标准岗位", "EntryImportValidateServiceImpl_29", SOURCE_HR_HDM_BUSINESS,new Object[0]).equals(postPattern)) {
            return "0";
        } else if (ResManager.loadKDString("职位", "EntryImportValidateServiceImpl_30", SOURCE_HR_HDM_BUSINESS,new Object[0]).equals(postPattern)) {
            return "2";
        }
        return "-1";
    }

    /**
     * 校验Excel中是否有重复数据(同一员工在同一部门、同一任岗模式下的兼职岗位有重复)
     *
     * @return Predicate
     */
    private Predicate<List<EntryImportWrapper>> validateEntryRepeat() {
        // Rows are first grouped by employee number plus mode text plus department number. Only
        // groups with more than one row are split again by the number of the chosen target.
        // Example: two rows for employee E1, position mode, department D1, both naming position
        // P1, are both flagged; if they name P1 and P2, neither is flagged.
        return entryImportWrapper -> {
            Map<String, List<EntryImportWrapper>> personnumber = entryImportWrapper.stream()
                    .filter(temp -> temp.getValidateContext().getValidateResult().size() < 1).collect(Collectors.groupingBy(temp -> {
                        String ermanfilenumber = temp.getJsonObject().getString("ermanfilenumber");
                        String apositiontype = temp.getJsonObject().getString("apositiontype");
                        String aadminorg = temp.getJsonObject().getJSONObject("aadminorg").getString("number");
                        return ermanfilenumber + apositiontype + aadminorg;
                    }));
            personnumber.forEach((key, value) -> {
                if (value.size() > 1) {
                    Map<String, List<EntryImportWrapper>> groupByPostpattern = value.stream().collect(Collectors.groupingBy(temp -> {
                        String postPattern = temp.getJsonObject().getString("apositiontype");
                        JSONObject aposition = temp.getJsonObject().getJSONObject("aposition");
                        JSONObject astdposition = temp.getJsonObject().getJSONObject("astdposition");
                        JSONObject bjob = temp.getJsonObject().getJSONObject("bjob");
                        if (ResManager.loadKDString("岗位", "EntryImportValidateServiceImpl_28", SOURCE_HR_HDM_BUSINESS,new Object[0]).equals(postPattern)) {
                            return aposition.getString("number");
                        } else if (ResManager.loadKDString("标准岗位", "EntryImportValidateServiceImpl_29", SOURCE_HR_HDM_BUSINESS,new Object[0]).equals(postPattern)) {
                            return astdposition.getString("number");
                        } else if (ResManager.loadKDString("职位", "EntryImportValidateServiceImpl_30", SOURCE_HR_HDM_BUSINESS,new Object[0]).equals(postPattern)) {
                            return bjob.getString("number");
                        }
                        return "-1";
                    }));
                    groupByPostpattern.forEach((postPatternNumber, data) -> {
                        // The "-1" group gathers rows whose mode matched no label. It is skipped,
                        // so such rows are never reported as duplicates.
                        if (!postPatternNumber.equals("-1") && data.size() > 1) {
                            for (EntryImportWrapper importWrapper : data) {
                                // Every row in a duplicate group is flagged under the key
                                // "repeat", not only the second and later ones. The employee
                                // number fills %s.
                                importWrapper.getValidateContext().setCompleteValidResult("repeat", String.format(ResManager.loadKDString("该员工（工号：%s）在当前模板中存在重复的兼职任职数据，请检查。", "PartTimeEntryImportValidateServiceImpl_11", SOURCE_HR_HDM_BUSINESS,new Object[0]), importWrapper.getJsonObject().getString("ermanfilenumber")));
                            }
                        }
                    });
                }
            });
            return true;
        };
    }

    /**
     * 兼职开始日期不能早于兼职岗位、职位或标准岗位的生效日期
     *
     * @return Predicate
     */
    public Predicate<List<EntryImportWrapper>> validateBusinessFieldDate() {
        // Collects the distinct target numbers for each mode and runs one lookup per kind. It then
        // turns each answer into a map from number to first effective date and hands all three
        // maps to compareDate.
        return entryImportWrappers -> {
            int size = entryImportWrappers.size();
            //需要查询生效日期的编码
            Set<String> stpostionSet = new HashSet<>(size);
            Set<String> postionSet = new HashSet<>(size);
            Set<String> jobSet = new HashSet<>(size);
            for (EntryImportWrapper entryImportWrapper : entryImportWrappers) {
                JSONObject jsonObject = entryImportWrapper.getJsonObject();
                String apositiontype = jsonObject.getString("apositiontype");
                if (ResManager.loadKDString("岗位", "EntryImportValidateServiceImpl_28", SOURCE_HR_HDM_BUSINESS,new Object[0]).equals(apositiontype)) {
                    String positionNumber = jsonObject.getJSONObject("aposition").getString("number");
                    postionSet.add(positionNumber);
                } else if (ResManager.loadKDString("职位", "EntryImportValidateServiceImpl_30", SOURCE_HR_HDM_BUSINESS,new Object[0]).equals(apositiontype)) {
                    String jobNumber = jsonObject.getJSONObject("bjob").getString("number");
                    jobSet.add(jobNumber);
                } else if (ResManager.loadKDString("标准岗位", "EntryImportValidateServiceImpl_29", SOURCE_HR_HDM_BUSINESS,new Object[0]).equals(apositiontype)) {
                    String stpositionNumber = jsonObject.getJSONObject("astdposition").getString("number");
                    stpostionSet.add(stpositionNumber);
                }
            }
            // The current time is the reference date for the standard position and position
            // lookups. The job lookup receives null as its second argument instead.
            Date date = new Date();
            Map<String, Object> stposition = AdminOrgExternalService.getInstance().queryStdPositionByNumber(new ArrayList<>(stpostionSet), date);
            Map<String, Object> position = AdminOrgExternalService.getInstance().queryPositionHisByNumber(new ArrayList<>(postionSet), date);
            Map<String, Object> jobHisSimpleInfo = JobExternalService.getInstance().invokeQueryJobHisSimpleInfo(new ArrayList<>(jobSet), null);
            Map<String, Date> stpostionNumberAndDate = preResolveDate(stposition);
            Map<String, Date> positionNumberAndDate = preResolveDate(position);
            Map<String, Date> jobNumberAndDate = preResolveDate(jobHisSimpleInfo);
            compareDate(entryImportWrappers, stpostionNumberAndDate, positionNumberAndDate, jobNumberAndDate);
            return true;
        };
    }

    /**
     * For each row, picks the date map that matches its mode and flags the row when its start date
     * falls before the first effective date found for the chosen number. A number with no date in
     * the map is not checked.
     */
    private void compareDate(List<EntryImportWrapper> entryImportWrappers, Map<String, Date> stpostionNumberAndDate, Map<String, Date> positionNumberAndDate, Map<String, Date> jobNumberAndDate) {
        entryImportWrappers.forEach(entryImportWrapper -> {
            JSONObject jsonObject = entryImportWrapper.getJsonObject();
            Date effectdate;
            try {
                // A value that cannot be parsed raises NumberFormatException here. The row then
                // gets a format error, and the date comparison is skipped for it.
                effectdate = jsonObject.getDate("effectdate");
            } catch (NumberFormatException exception) {
                entryImportWrapper.getValidateContext().setCompleteValidResult("validateBusinessFieldDate", String.format(ResManager.loadKDString("兼职开始日期“%s”的格式不正确。", "PartTimeEntryImportValidateServiceImpl_19", SOURCE_HR_HDM_BUSINESS,new Object[0]), jsonObject.get("effectdate")));
                return;
            }
            String apositiontype = jsonObject.getString("apositiontype");
            if (ResManager.loadKDString("岗位", "EntryImportValidateServiceImpl_28", SOURCE_HR_HDM_BUSINESS,new Object[0]).equals(apositiontype)) {
                String positionNumber = jsonObject.getJSONObject("aposition").getString("number");
                Date positionFirstBesd = positionNumberAndDate.get(positionNumber);
                if (positionFirstBesd != null) {
                    // Date.before is strict, so a start date equal to the first effective date
                    // passes.
                    boolean postionBefore = effectdate.before(positionFirstBesd);
                    if (postionBefore) {
                        // The failing effective date is shown in yyyy-MM-dd form in the message.
                        entryImportWrapper.getValidateContext().setCompleteValidResult("validateBusinessFieldDate",
                                String.format(ResManager.loadKDString("兼职开始日期应晚于或等于当前岗位的生效日期“%s”。", "PartTimeEntryImportValidateServiceImpl_16", SOURCE_HR_HDM_BUSINESS,new Object[0]), HRDateTimeUtils.format(positionFirstBesd, YYYY_MM_DD)));
                    }
                }
            } else if (ResManager.loadKDString("职位", "EntryImportValidateServiceImpl_30", SOURCE_HR_HDM_BUSINESS,new Object[0]).equals(apositiontype)) {
                String jobNumber = jsonObject.getJSONObject("bjob").getString("number");
                Date jobFirstBesd = jobNumberAndDate.get(jobNumber);
                if (jobFirstBesd != null) {
                    boolean jobBefore = effectdate.before(jobFirstBesd);
                    if (jobBefore) {
                        entryImportWrapper.getValidateContext().setCompleteValidResult("validateBusinessFieldDate",
                                String.format(ResManager.loadKDString("兼职开始日期应晚于或等于当前职位的生效日期“%s”。", "PartTimeEntryImportValidateServiceImpl_17", SOURCE_HR_HDM_BUSINESS,new Object[0]), HRDateTimeUtils.format(jobFirstBesd, YYYY_MM_DD)));
                    }
                }
            } else if (ResManager.loadKDString("标准岗位", "EntryImportValidateServiceImpl_29", SOURCE_HR_HDM_BUSINESS,new Object[0]).equals(apositiontype)) {
                String stpositionNumber = jsonObject.getJSONObject("astdposition").getString("number");
                Date firstBsed = stpostionNumberAndDate.get(stpositionNumber);
                if (firstBsed != null) {
                    boolean before = effectdate.before(firstBsed);
                    if (before) {
                        entryImportWrapper.getValidateContext().setCompleteValidResult("validateBusinessFieldDate",
                                String.format(ResManager.loadKDString("兼职开始日期应晚于或等于当前标准岗位的生效日期“%s”。", "PartTimeEntryImportValidateServiceImpl_18", SOURCE_HR_HDM_BUSINESS,new Object[0]), HRDateTimeUtils.format(firstBsed, YYYY_MM_DD)));
                    }
                }
            }
        });
    }

    /**
     * 预处理基础信息数据，按编码收集生效日期
     */
    private Map<String, Date> preResolveDate(Map<String, Object> invokeResult) {
        if (invokeResult == null) {
            return new HashMap<>(16);
        }
        Object data = invokeResult.get("data");
        if (data instanceof DynamicObjectCollection) {
            DynamicObjectCollection maps = (DynamicObjectCollection) data;
            Map<String, Date> collect = maps.stream().filter(temp -> (temp.get("firstbsed") != null) && (temp.get("number") != null)).collect(Collectors.toMap(
                    temp -> (String) temp.get("number"),
                    temp -> (Date) temp.get("firstbsed"),
                    (k1, k2) -> k1));
            return collect;
        } else if (data instanceof List) {
            List<Map<String, Object>> maps = (List<Map<String, Object>>) data;
            Map<String, Date> collect = maps.stream().filter(temp -> (temp.get("firstbsed") != null) && (temp.get("number") != null)).collect(Collectors.toMap(
                    temp -> (String) temp.get("number"),
                    temp -> (Date) temp.get("firstbsed"),
                    (k1, k2) -> k1));
            return collect;
        }
        return new HashMap<>(16);
    }

    /**
     *     1.任岗模式为“标准岗位”时，兼职标准岗位需适用于兼职部门；兼职部门与前职部门相同时，不能是前职标准岗位
     *     2.任岗模式为“岗位”时，兼职岗位不能为前职岗位
     *     3.任岗模式为“职位”且兼职部门与前职部门相同时，兼职职位不能为前职职位
     *
     * @return Predicate
     */
    public Predicate<List<EntryImportWrapper>> validateApositiontype() {
        // First loads, in one call, the ids of the standard positions allowed for every department
        // used by a standard-position row. Then, for each row, it compares the part-time target
        // with the primary one and checks that the department is allowed.
        return entryImportWrappers -> {
            // Here the mode text is compared with PosTypeEnum.STD_POS.getName(), while the other
            // methods compare it with a localized label.
            List<Long> queryOrgIdList = entryImportWrappers.stream().filter(wrapper -> PosTypeEnum.STD_POS.getName().equals(wrapper.getJsonObject().getString("apositiontype")))
                    .map(wraper -> wraper.getJsonObject().getJSONObject("aadminorg").getLong("id")).distinct().collect(Collectors.toList());
            Map<Long, Set<Long>> standardPositionMap = new HashMap<>(queryOrgIdList.size());
            if (queryOrgIdList != null && !queryOrgIdList.isEmpty()) {
                Map<String, Object> standardPositionByOrg = AdminOrgExternalService.getInstance().queryStandardPositionByOrg(queryOrgIdList);
                // The answer is used only when its code equals the Integer 200. A code stored as
                // another type, such as a Long or a String, does not match, and the map stays
                // empty.
                if (standardPositionByOrg != null && (Integer.valueOf(200).equals(standardPositionByOrg.get("code")))) {
                    List<Map<String, Object>> data = (List<Map<String, Object>>) standardPositionByOrg.get("data");
                    for (Map<String, Object> map : data) {
                        List<DynamicObject> standardPositions = (List<DynamicObject>) map.get("standardPositions");
                        if (!ObjectUtils.isEmpty(standardPositions) && !ObjectUtils.isEmpty(standardPositions)) {
                            // Departments with an empty or missing list get no entry, so the
                            // applicability check below is skipped for them.
                            standardPositionMap.put((Long) map.get("orgId"), standardPositions.stream()
                                    .map(standardPosition -> standardPosition.getLong("id"))
                                    .collect(Collectors.toSet()));
                        }
                    }
                }
            }
            for (EntryImportWrapper entryImportWrapper : entryImportWrappers) {
                JSONObject jsonObject = entryImportWrapper.getJsonObject();
                String apositiontype = jsonObject.getString("apositiontype");
                // positiontype holds the code of the primary job's mode and is compared with a
                // PosTypeEnum code, while apositiontype is compared with a name.
                String positiontype = jsonObject.getString("positiontype");
                long aadminorg = jsonObject.getJSONObject("aadminorg").getLong("id");
                long adminorg = jsonObject.getJSONObject("adminorg").getLong("id");
                // In position mode the part-time and primary positions are compared whatever the
                // departments are. The other two modes compare only when the part-time department
                // equals the primary one.
                if (PosTypeEnum.POS.getName().equals(apositiontype) && PosTypeEnum.POS.getCode().equals(positiontype)) {
                    //当兼职模式和任职模式同为岗位时，兼职岗位不能为前职岗位，否则无法提交
                    long apositionId = jsonObject.getJSONObject("aposition").getLongValue("id");
                    long positionId = jsonObject.getJSONObject("position").getLongValue("id");
                    if (apositionId == positionId) {
                        entryImportWrapper.getValidateContext().setCompleteValidResult("validateApositiontype", String.format(ResManager.loadKDString("该员工在岗位“%s”上已存在任职，请修改。",
                                "PartTimeEntryImportValidateServiceImpl_12", SOURCE_HR_HDM_BUSINESS,new Object[0]), jsonObject.get("aposition_no")));
                    }
                } else if (PosTypeEnum.STD_POS.getName().equals(apositiontype) && PosTypeEnum.STD_POS.getCode().equals(positiontype) && aadminorg == adminorg) {
                    //当兼职模式和任职模式同为标准岗位且兼职组织等于前职组织时，兼职标准岗位不能为前职标准岗位，否则无法提交
                    long astdpositionId = jsonObject.getJSONObject("astdposition").getLong("id");
                    long stdpositionId = jsonObject.getJSONObject("stdposition").getLong("id");
                    if (astdpositionId == stdpositionId) {
                        entryImportWrapper.getValidateContext().setCompleteValidResult("validateApositiontype", String.format(ResManager.loadKDString("该员工在标准岗位“%s”上已存在任职，请修改。",
                                "PartTimeEntryImportValidateServiceImpl_13", SOURCE_HR_HDM_BUSINESS,new Object[0]), jsonObject.get("astdposition_no")));
                    }
                } else if (PosTypeEnum.JOB.getName().equals(apositiontype) && PosTypeEnum.JOB.getCode().equals(positiontype) && aadminorg == adminorg) {
                    //当兼职模式和任职模式同为职位且兼职组织等于前职组织时，兼职职位不能为前职职位，否则无法提交
                    long bjobId = jsonObject.getJSONObject("bjob").getLong("id");
                    long jobId = jsonObject.getJSONObject("job").getLong("id");
                    if (bjobId == jobId) {
                        entryImportWrapper.getValidateContext().setCompleteValidResult("validateApositiontype", String.format(ResManager.loadKDString("该员工在职位“%s”上已存在任职，请修改。",
                                "PartTimeEntryImportValidateServiceImpl_14", SOURCE_HR_HDM_BUSINESS,new Object[0]), jsonObject.get("bjob_no")));
                    }
                }
                //兼职标准岗位的适用组织范围需包含兼职部门
                if (PosTypeEnum.STD_POS.getName().equals(apositiontype)) {
                    Long aadmingBoid = jsonObject.getJSONObject("aadminorg").getLong("id");
                    if (standardPositionMap.containsKey(aadmingBoid)) {
                        Set<Long> standardPositions = standardPositionMap.get(aadmingBoid);
                        long astdpositionId = jsonObject.getJSONObject("astdposition").getLong("id");
                        if (!standardPositions.contains(astdpositionId)) {
                            entryImportWrapper.getValidateContext().setCompleteValidResult("validateApositiontype", String.format(ResManager.loadKDString("该兼职标准岗位的适用组织范围没有包含兼职部门：%1$s(%2$s)。",
                                    "PartTimeEntryImportValidateServiceImpl_15", SOURCE_HR_HDM_BUSINESS,new Object[0]), jsonObject.get("aadminorg_name"), jsonObject.get("aadminorg_no")));
                        }
                    }
                }
            }
            return true;
        };
    }

    /**
     * Records a clash with an existing bill. When mid is 0, the row is flagged at once with the
     * person name and bill number taken from that bill. Otherwise the row is added to the list for
     * mid, so the caller can look up the original bill number later. Example: rows r1 and r2
     * clashing with bills whose mid is 42 give errorMaps {42: [r1, r2]}.
     */
    public static void setErrorInfo(EntryImportWrapper entryImportWrapper, long mid, DynamicObject existBill, Map<Long, List<EntryImportWrapper>> errorMaps) {
        if(mid == 0) {
            entryImportWrapper.setCompleteValidResult("compareAPositionByPosType",
                    ResManager.loadKDString("检测到“{0}”已存在相同的兼职事务，单据编号为“{1}”，不可为同一人员重复发起相同兼职。","ParttimeValidateHelper_0",SOURCE_HR_HDM_BUSINESS,
                    new Object[]{existBill.get("partperson.name"), existBill.getString("billno")}));
        }else{
            // getOrDefault followed by put stores the new list the first time a mid appears. Later
            // rows with the same mid are appended to that same list.
            List<EntryImportWrapper> orDefault = errorMaps.getOrDefault(mid, new ArrayList<>());
            orDefault.add(entryImportWrapper);
            errorMaps.put(mid,orDefault);
        }
    }

    /**
     * 跨单互斥校验
     * @return  Predicate
     */
    public Predicate<List<EntryImportWrapper>> crossValidateBatch(){
         // Builds one parameter map per row and sends all of them to
         // PerChgBizUtils.getBatchCrossValidateResult in a single call. Each clash list in the
         // answer is grouped by its billNoSource and matched back to the row through that row's
         // ebillno. Matching clashes are passed to dealCrossValidate.
         return entryImportWrappers -> {
            List<Map<String,Object>> params = new ArrayList<>(entryImportWrappers.size());
            Map<String,EntryImportWrapper> entryMap = new HashMap<>();
            entryImportWrappers.forEach(entryImportWrapper -> {
                Map<String,Object> param = new HashMap<>();
                JSONObject entry = entryImportWrapper.getJsonObject();
                // The primary assignment id is read as a Long and sent as a String, like the other
                // ids.
                Long depEmpId = entry.getJSONObject("primarydepemp").getLong("id");        //主岗任职ID
                param.put("billNo", entry.getString("ebillno"));
                param.put("actionId", entry.getJSONObject("affaction").getString("id"));
                // The effective date is sent as epoch milliseconds.
                param.put("effectTime", entry.getDate("effectdate").getTime());
                param.put("personId", entry.getJSONObject("person").getString("id"));
                param.put("employeeId", entry.getJSONObject("primaryemployee").getString("id"));
                param.put("managingScopeId", entry.getJSONObject("primarycmpemp").getString("id"));
                param.put("depEmpId", depEmpId.toString());
                // Rows are indexed by ebillno, and a later row with the same ebillno replaces the
                // earlier one in this index.
                entryMap.put(entry.getString("ebillno"),entryImportWrapper);
                params.add(param);
            });
            Map<Long, List<Map<String, Object>>> batchCrossValidateResult = PerChgBizUtils.getBatchCrossValidateResult(params);
            for (Map.Entry result : batchCrossValidateResult.entrySet()) {
                if (ObjectUtils.isEmpty(result.getValue())) {
                    continue;
                }
                List<Map<String, Object>> crossList = (List)result.getValue();
                Map<String,List<Map<String, Object>>> crossMap = crossList.stream()
                        .collect(Collectors.groupingBy(cross -> String.valueOf(cross.get("billNoSource"))));
                for(Map.Entry cross : crossMap.entrySet()){
                    String ebillNo = (String)cross.getKey();
                    List<Map<String, Object>> crossValidateList = (List<Map<String, Object>>)cross.getValue();
                    if(!ObjectUtils.isEmpty(crossValidateList) && entryMap.containsKey(ebillNo)){
                        dealCrossValidate(crossValidateList,entryMap.get(ebillNo));
                    }
                }
            }
             return true;
        };
    }

    /**
     * Joins every clash whose notice mode is "3" into one error for the row. Clashes in any other
     * mode are left out, and the row passes if none of its clashes has mode "3".
     */
    private void dealCrossValidate(List<Map<String, Object>> crossValidateList, EntryImportWrapper entryImportWrapper) {
        StringBuilder errorMsg = new StringBuilder();
        for(Map<String, Object> crossMap : crossValidateList){
            String crossValidateRange = (String)crossMap.get(KEY_CROSSVALIDATERANGE);
            String actionName = (String)crossMap.get(KEY_ACTIONNAME);
            String crossBillNo = (String)crossMap.get(KEY_BILLNO);
            // Each piece is built as "action（bill number）、". Example: two banning clashes A with
            // bill B1 and C with bill C2 give "A（B1）、C（C2）、" before the last separator is cut off.
            StringBuilder sb = new StringBuilder()
                    .append(actionName).append("（").append(crossBillNo).append("）").append("、");
            if(HRStringUtils.equals(CROSSVALIDATERANGE_BAN,crossValidateRange)){
                errorMsg.append(sb);
            }
        }
        // The row's ename fills %1$s and the joined list, without its trailing separator, fills
        // %2$s.
        if(errorMsg.length() > 0){
            entryImportWrapper.getValidateContext().setCompleteValidResult("dealCrossValidate",
                    String.format(ResManager.loadKDString("检测到“%1$s”已发生“%2$s”，不可发起兼职。",
                            "PartTimeEntryImportValidateServiceImpl_22", SOURCE_HR_HDM_BUSINESS,new Object[0]),
                            entryImportWrapper.getJsonObject().getString("ename"),errorMsg.substring(0,errorMsg.length() -1))
            );
        }
    }

}
