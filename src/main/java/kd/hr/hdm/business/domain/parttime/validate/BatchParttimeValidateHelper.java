/*
 * Validates the entries of a batch part-time application and turns the results into export data.
 * saveValidate runs its checks in a fixed order, and each check writes its range and messages into
 * the ValidateContext of each DataValidate. Before most checks, filterError keeps only rows still
 * passing or warning. Duplicate detection builds one string key from person, position mode,
 * part-time department and the position, standard position or job reference. It compares rows
 * within the batch, stored part-time bills, and current part-time assignments fetched through a
 * remote service. validateAffiliationOrg is a separate form hook that asks the user to confirm
 * before the operation continues.
 */
package kd.hr.hdm.business.domain.parttime.validate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeBatchRepository;
import kd.hr.hdm.business.repository.ParttimeApplyRepository;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.parttime.entity.ValidateContext;
import kd.hr.hdm.common.parttime.enums.PartTimeStatusEnum;
import kd.hr.hdm.common.parttime.enums.PosTypeEnum;
import kd.hr.hdm.common.parttime.enums.ValidateRangeEnum;
import kd.hr.hdm.common.transfer.enums.TransferOperateTypeEnum;

import org.apache.commons.lang3.time.StopWatch;

public class BatchParttimeValidateHelper {
    /**
     * Shared instance returned by getInstance; the instance methods keep no state in fields.
     */
    private static final BatchParttimeValidateHelper INSTANCE = new BatchParttimeValidateHelper();
    private static final Log LOGGER = LogFactory.getLog(BatchParttimeValidateHelper.class);
    /**
     * Matched against postype in getPartFileMap to select part-time assignment records.
     */
    private static final long PARTTIME_TYPE = 1020L;
    private static final String VALID = "1";
    public static BatchParttimeValidateHelper getInstance(){
        return INSTANCE;
    }


    /**
     * The order matters because every step except the repeat check gets a freshly filtered list,
     * so a row failed by an earlier step is skipped by later ones. The repeat check receives the
     * whole list, so it may add a result to rows already in error.
     */
    public void saveValidate(DynamicObject batchParttimeBill,List<DataValidate<DynamicObject>> dataValidateList){
        //必录项
        mustInputValidate(filterError(dataValidateList));
        //业务状态：离职不可兼职
        ParttimeValidateHelper.listQuitValidate.accept(filterError(dataValidateList));
        ParttimeValidateHelper.listLicenseCheck.accept(filterError(dataValidateList));
        ParttimeValidateHelper.listErmanFileChangeValidate.accept(filterError(dataValidateList));
        //操作类型校验：跨组织兼职
        ParttimeValidateHelper.listCrossValidate.accept(filterError(dataValidateList));
        //单次兼职以及重复兼职
        validateRepeatPattimeBill(dataValidateList);
        //人事管理组织一致性校验
        entryHrbuValidate(batchParttimeBill,filterError(dataValidateList));
    }

    /**
     * 根据结果构建excel的数据
     * @param dataValidateList
     * @param operateTypeEnum
     * @return
     */
    public Map<String, Object> buildOperateInfoByValResult(List<DataValidate<DynamicObject>> dataValidateList,
                                                           TransferOperateTypeEnum operateTypeEnum) {
        Map<String,Object> result = new HashMap<>(16);
        Integer sumPerson = dataValidateList.size();
        Integer failPersoner = 0;
        Integer successPerson = 0;
        List<Map<String,Object>> detailExcelDataList = Lists.newArrayListWithExpectedSize(dataValidateList.size());
        Map<String, String> exportFieldMap = getExportFieldMap();
        // Only VALIDATE_ERROR counts as a failure; pass and warn both count as success. For
        // example, rows pass, warn, error give sumperson 3, failperson 1, successperson 2.
        for (DataValidate dataDiv : dataValidateList){
            ValidateContext validatorContext = dataDiv.getValidatorContext();
            if(ValidateRangeEnum.VALIDATE_ERROR == validatorContext.getRange()){
                Integer failCountValue = failPersoner;
                failPersoner++;
            }else{
                Integer successCountValue = successPerson;
                successPerson++;
            }
            // Every row gets an export row, whatever its result, in the same order as the input.
            detailExcelDataList.add(getDetailExcelData(dataDiv,exportFieldMap));
        }

        //统计数据
        result.put("sumperson",sumPerson);
        result.put("failperson",failPersoner);
        result.put("successperson",successPerson);
        //导出明细数据
        result.put("headDataList",getDetailExcelHead(exportFieldMap));
        result.put("exportDataList",detailExcelDataList);
        //操作类型
        result.put("operatetype",operateTypeEnum.getType());
        return result;
    }

    /**
     * Columns keep the insertion order of getExportFieldMap, and the two result columns are
     * appended last.
     */
    private List<HRExportHeadObject> getDetailExcelHead(Map<String, String> exportFieldMap) {
        List<HRExportHeadObject> excelHeadList = exportFieldMap.entrySet().stream()
                .map(entry -> new HRExportHeadObject(entry.getKey(), entry.getValue())).collect(Collectors.toList());
        excelHeadList.add(new HRExportHeadObject("valresult", ResManager.loadKDString("校验结果", "BatchTransferValidatorServiceImpl_18", "hr-hdm-business")));
        excelHeadList.add(new HRExportHeadObject("errormsg", ResManager.loadKDString("校验说明", "BatchTransferValidatorServiceImpl_19", "hr-hdm-business")));
        return excelHeadList;
    }

    /**
     * Builds one export row by reading each export field through its dotted property path; the
     * position mode code is shown as its PosTypeEnum name instead of the raw code.
     */
    private Map<String, Object> getDetailExcelData(DataValidate dataDiv, Map<String, String> exportFieldMap) {
        ValidateContext validatorContext = dataDiv.getValidatorContext();
        DynamicObject regBill = (DynamicObject) dataDiv.getData();
        Map<String,Object> data = new HashMap<>(32);
        exportFieldMap.forEach((key,value)->{
            if("apositiontype".equals(key)){
                data.put("apositiontype", PosTypeEnum.getName(regBill.getString(key)));
            }else {
                // A null value is left out of the map, so that cell stays empty.
                putValueToMap(key).accept(regBill,data);
            }
        });
        // Both branches join every message in the result map with a full-width semicolon, so
        // warnings still appear on passing rows; only the result label differs.
        if(ValidateRangeEnum.VALIDATE_ERROR == validatorContext.getRange()){
            data.put("valresult",ResManager.loadKDString("校验失败","BatchTransferValidatorServiceImpl_20", "hr-hdm-business"));
            data.put("errormsg",String.join("；",validatorContext.getValidateResult().values()));
        }else{
            data.put("valresult",ResManager.loadKDString("校验通过","BatchTransferValidatorServiceImpl_21", "hr-hdm-business"));
            data.put("errormsg",String.join("；", validatorContext.getValidateResult().values()));
        }

        return data;
    }

    /**
     * Referenced objects become their name property, dates become yyyy-MM-dd, and anything else
     * uses toString. The class test uses exact equality, so a subclass of Date or DynamicObject
     * takes the toString branch.
     */
    private BiConsumer<DynamicObject, Map<String, Object>> putValueToMap(String field) {
        return (dynamicObject, map) -> {
            Object value = dynamicObject.get(field);
            if (value == null) {
                return;
            }
            if (DynamicObject.class.equals(value.getClass())) {
                map.put(field, ((DynamicObject) value).getString("name"));
            } else if (Date.class.equals(value.getClass())) {
                map.put(field, HRDateTimeUtils.format((Date) value, "yyyy-MM-dd"));
            } else {
                map.put(field, value.toString());
            }
        };
    }

    //导出数据的字段定义
    private Map<String, String> getExportFieldMap() {
        // Keys are property paths into the entry bill and double as export column keys; values are
        // the localized header texts.
        Map<String, String> exportFieldMap = new LinkedHashMap<>(16);
        exportFieldMap.put("partperson.person.name", ResManager.loadKDString("姓名", "BatchRegValidateHelper_1", "hr-hdm-business"));
        exportFieldMap.put("partperson.person.number", ResManager.loadKDString("工号", "BatchRegValidateHelper_0", "hr-hdm-business"));
        exportFieldMap.put("effectdate", ResManager.loadKDString("兼职开始日期", "BatchParttimeValidateHelper_1", "hr-hdm-business"));
        exportFieldMap.put("acompany.name", ResManager.loadKDString("兼职公司", "BatchParttimeValidateHelper_2", "hr-hdm-business"));
        exportFieldMap.put("aadminorg.name", ResManager.loadKDString("兼职部门", "BatchParttimeValidateHelper_3", "hr-hdm-business"));
        exportFieldMap.put("apositiontype", ResManager.loadKDString("兼职任岗模式", "BatchParttimeValidateHelper_4", "hr-hdm-business"));
        exportFieldMap.put("aposition.name", ResManager.loadKDString("兼职岗位", "BatchParttimeValidateHelper_5", "hr-hdm-business"));
        exportFieldMap.put("astdposition.name", ResManager.loadKDString("兼职标准岗位", "BatchParttimeValidateHelper_6", "hr-hdm-business"));
        exportFieldMap.put("bjob", ResManager.loadKDString("兼职职位", "BatchParttimeValidateHelper_7", "hr-hdm-business"));
        return exportFieldMap;
    }

    /**
     * Marks an error on each row whose primary HR management organization id differs from the org
     * id of the batch bill; the elapsed time is logged in nanoseconds.
     */
    public void entryHrbuValidate(DynamicObject batchParttimeBill,List<DataValidate<DynamicObject>> dataValidateList) {
        StopWatch stopWatch = new StopWatch("entryHrbuValidate");
        stopWatch.start();
        // 当前单据的组织id
        long batchgParttimeBillOrgId = batchParttimeBill.getLong("org.id");
        dataValidateList.stream().forEach(dataValidate -> {
            DynamicObject parttimeBill = dataValidate.getData();
            // 员工人事管理组织
            long personHrbu = parttimeBill.getLong("primaryhrbu.id");
            if (batchgParttimeBillOrgId != personHrbu) {
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR,  "hrbu", ResManager.loadKDString("该员工的主档案所属人事管理组织与当前单据的人事管理组织不一致，无法继续发起兼职申请。", "BatchParttimeValidateHelper_0", "hr-hdm-business"));
            }
        });
        stopWatch.stop();
        LOGGER.info("entryHrbuValidate finish ,cost time :{}", stopWatch.getNanoTime());
    }
    /**
     * Stops at the first entry whose department differs from the bill's affiliation org. If the
     * operation option lacks the afterconfirm variable, it shows an OK/Cancel confirm whose
     * callback goes to formPlugin under the operate key, and it cancels the current operation. At
     * most one dialog is shown per call.
     */
    public static void validateAffiliationOrg(BeforeDoOperationEventArgs args, AbstractFormPlugin formPlugin, DynamicObject batchPartBill, List<DynamicObject> partBillList) {
        StopWatch stopWatch = new StopWatch("validateAffiliationOrg");
        stopWatch.start();
        long affiliationOrgId = batchPartBill.getLong("affiliationord.id");
        for(DynamicObject partBill : partBillList) {
            long adminOrgId = partBill.getLong("adminorg.id");
            if (affiliationOrgId == adminOrgId) {
                continue;
            }
            // The event source is cast to FormOperate, so this must be called from a form
            // operation event.
            FormOperate operate = (FormOperate)args.getSource();
            RefObject<String> afterConfirm = new RefObject();
            if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operate.getOperateKey(), formPlugin);
                String confirmTip = ResManager.loadKDString("员工的主任职部门与当前单据的所属组织不一致，请再次确定。", "BatchParttimeValidateHelper_8", "hr-hdm-business");
                formPlugin.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
            }
            // The loop ends after the first mismatch, whether or not a dialog was shown.
            break;
        }
        stopWatch.stop();
        LOGGER.info("validateAffiliationOrg finish ,cost time :{}", stopWatch.getNanoTime());
    }

    /**
     *  过滤掉前面校验已经出错的单据，
     * @param dataValidates 数据校验结果集
     */
    private List<DataValidate<DynamicObject>> filterError(List<DataValidate<DynamicObject>> dataValidates) {
        // Returns a new list holding the same DataValidate objects, so results set by later checks
        // land in the caller's original list.
        return dataValidates.stream().filter(dataValidate -> ValidateRangeEnum.VALIDATE_PASS == dataValidate.getValidatorContext().getRange()
                || ValidateRangeEnum.VALIDATE_WARN == dataValidate.getValidatorContext().getRange())
                .collect(Collectors.toList());
    }

    /**
     * 必录项校验
     * @param dataValidateList
     */
    public void mustInputValidate(List<DataValidate<DynamicObject>> dataValidateList){
        // Each position mode code requires a different reference field. An unrecognized code adds
        // no error, and a row gets at most one mustinput message.
        dataValidateList.forEach(dataValidate -> {
            DynamicObject parttimeBill = dataValidate.getData();
            String positionType = (String)parttimeBill.get("apositiontype");
            String errorMsg = "";
            switch(positionType) {
                case "0":
                    if (parttimeBill.get("astdposition") == null) {
                        errorMsg = ResManager.loadKDString("请填写“标准岗位”。", "BatchParttimeValidateHelper_9", "hr-hdm-business");
                    }
                    break;
                case "1":
                    if (parttimeBill.get("aposition") == null) {
                        errorMsg = ResManager.loadKDString("请填写“岗位”。", "BatchParttimeValidateHelper_10", "hr-hdm-business");
                    }
                    break;
                case "2":
                    if (parttimeBill.get("bjob") == null) {
                        errorMsg = ResManager.loadKDString("请填写“职位”。", "BatchParttimeValidateHelper_11", "hr-hdm-business");
                    }
            }
            if (!HRStringUtils.isEmpty(errorMsg)){
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "mustinput", errorMsg);
            }
        });
    }

    /**
     * 重复兼职以及单次兼职
     *
     * @param dataValidateList parttimeBills
     */
    public static List<DataValidate<DynamicObject>> validateRepeatPattimeBill(List<DataValidate<DynamicObject>> dataValidateList) {
        StopWatch stopWatch = new StopWatch("validateRepeatPattimeBill");
        stopWatch.start();
        // These id sets are filled by peek during the grouping below, where collect forces one
        // visit per row, and are then used to narrow the database query.
        Set<Long> erMainFileIds = new HashSet<>(dataValidateList.size());
        Set<Long> entryBillIds = new HashSet<>(dataValidateList.size());
        Set<Long> aadminorgIds = new HashSet<>(dataValidateList.size());
        Consumer<DataValidate<DynamicObject>> getIds = dataValidate -> {
            DynamicObject entryBill = dataValidate.getData();
            erMainFileIds.add(entryBill.getLong("partperson.id"));
            entryBillIds.add(entryBill.getLong("id"));
            // The entry's department id is passed as the department filter for the stored bill
            // query.
            aadminorgIds.add(entryBill.getLong("aadminorg_id"));
        };

        // 按照key分组，key=人员id+任岗模式+兼职部门+岗位/标准岗位/职位，如果该组大于1，说明同一单据中有重复兼职数据
        Map<String, List<DataValidate<DynamicObject>>> repeatRegBillMap = dataValidateList.stream().peek(getIds)
                .collect(Collectors.groupingBy(temp -> {
                    DynamicObject entryData = temp.getData();
                    return getKey(entryData);
                }));
        // 查询库中已存在的相同兼职单据，按key分组
        Map<String, List<DynamicObject>>  existBillMap = getExistBatchParttimeBills(erMainFileIds, entryBillIds, aadminorgIds);
        // 封装错误信息
        Map<Long, List<DataValidate<DynamicObject>>> errorMaps = new HashMap<>(8);
        List<DataValidate<DynamicObject>> needQueryPartFiles = new ArrayList<>(8);
        repeatRegBillMap.forEach((groupKey, dataValidates) -> {
            //根据分组key判断是否存在大与1的，存在那么这个group的数据全部存在于当前单中重复
            if (dataValidates.size() > 1) {
                dataValidates.forEach(
                        temp -> temp.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "validateRepeatPattimeBill",
                                String.format(ResManager.loadKDString("检测到当前兼职员工信息中存在重复数据“%1$s，%2$s”，不可为同一人员重复发起相同兼职。",
                                        "BatchParttimeValidateHelper_12", "hr-hdm-business"),temp.getData().getString("partperson.number"),temp.getData().getString("partperson.name")))
                );
            } else {
                ///单条数据如果分组存在
                DataValidate<DynamicObject> dataValidate = dataValidates.get(0);
                // A single row is compared only with stored bills that share its key.
                if (existBillMap.containsKey(groupKey)) {
                    List<DynamicObject> dynamicObjects = existBillMap.get(groupKey);
                    Set<String> parttimestatusSet = new HashSet<>(0);
                    //数据库中存在流程中的则直接设置错误信息
                    for (DynamicObject existBillItem : dynamicObjects) {
                        String parttimestatus = existBillItem.getString("parttimestatus");
                        parttimestatusSet.add(parttimestatus);
                        long mid = existBillItem.getLong("mid");
                        // The first stored bill in process status reports the row and ends the
                        // scan, so a row gets at most one such error.
                        if (PartTimeStatusEnum.PROCESS.getCode().equals(parttimestatus)) {
                            setErrorInfo(dataValidate, mid, existBillItem, errorMaps);
                            break;
                        }
                    }
                    //不存在流程中且存在已生效的，需要进一步校验兼职任职经历
                    if (!parttimestatusSet.contains(PartTimeStatusEnum.PROCESS.getCode())
                            && parttimestatusSet.contains(PartTimeStatusEnum.ALREADY.getCode())) {
                        needQueryPartFiles.add(dataValidate);
                    }
                }
            }
        });
        if (!needQueryPartFiles.isEmpty()) {
            //收集需要用于查询已经生效中的兼职信息的数据
            Map<String, List<DynamicObject>> partFileMap = getPartTimeFiles(needQueryPartFiles);
            if (partFileMap != null) {
                for (DataValidate<DynamicObject> validate : needQueryPartFiles) {
                    DynamicObject data = validate.getData();
                    String key = getKey(data);
                    // The entry key and the assignment key are built the same way, so a hit means
                    // a matching part-time assignment is still active.
                    if (partFileMap.containsKey(key)) {
                        // 检测兼职是否已生效
                        Optional<DynamicObject> existBill = existBillMap.get(key).stream()
                                .filter(exist ->
                                        PartTimeStatusEnum.ALREADY.getCode().equals(exist.getString("parttimestatus"))).findFirst();
                        if (existBill.isPresent()) {
                            long mid = existBill.get().getLong("mid");
                            setErrorInfo(validate, mid, existBill.get(), errorMaps);
                        }
                    }
                }
            }
        }
        if (!errorMaps.isEmpty()) {
            // One query fetches billno for all collected head ids. Each row grouped under a found
            // id gets the message with its person name in {0} and the bill number in {1}.
            DynamicObject[] dys = ParttimeBatchRepository.getInstance().
                    queryOriginalArray("billno, id", new QFilter("id", "in", errorMaps.keySet()).toArray());
            for (DynamicObject dy : dys) {
                long mid = dy.getLong("id");
                List<DataValidate<DynamicObject>> validates = errorMaps.get(mid);
                validates.forEach(validate -> validate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "all",
                        ResManager.loadKDString("检测到“{0}”已存在相同的兼职事务，单据编号为“{1}”，不可为同一人员重复发起相同兼职。", "ParttimeValidateHelper_0", "hr-hdm-business",
                                new Object[] {validate.getData().getString("partperson.name"),
                                        dy.getString("billno")})));
            }
        }
        stopWatch.stop();
        LOGGER.info("filterError finish ,cost time :{}", stopWatch.getNanoTime());
        // Returns the same list it received, with results written in place.
        return dataValidateList;
    }


    /**
     * 生成分组key：人员id+任岗模式+兼职部门boid+岗位/标准岗位/职位boid
     * @param data
     * @return
     */
    public static String getKey(DynamicObject data) {
        // The parts are joined with no separator. For example, person id "12", type code "1",
        // department 34 and reference 5 give "121345". Which reference is appended depends on the
        // PosTypeEnum code.
        String apositiontype = data.getString("apositiontype");
        String key = data.getString("partperson.person.id")+apositiontype+data.getLong("aadminorg.boid");
        if (PosTypeEnum.POS.getCode().equals(apositiontype)) {
            return key+data.getLong("aposition.boid");
        }
        if (PosTypeEnum.STD_POS.getCode().equals(apositiontype)) {
            return key+data.getLong("astdposition.boid");
        }
        if (PosTypeEnum.JOB.getCode().equals(apositiontype)) {
            return key+data.getLong("bjob.boid");
        }
        // Rows with an unrecognized type all share the empty key, so they fall into one group.
        return "";
    }


    /**
     * 获取已生效的兼职任职数据
     * @param needQueryPartFiles
     * @return
     */
    public static Map<String, List<DynamicObject>> getPartTimeFiles(List<DataValidate<DynamicObject>> needQueryPartFiles){
        // Department ids are gathered by peek while person ids are mapped, in a single pass over
        // the queued rows.
        Set<Long> adminorgs = new HashSet<>(needQueryPartFiles.size());
        Set<Long> personIds = needQueryPartFiles.stream()
                .peek(va -> adminorgs.add(va.getData().getLong("aadminorg_id")))
                .map(va -> va.getData().getLong("person_id")).collect(Collectors.toSet());
        return getPartFileMap(adminorgs, personIds);
    }

    /**
     * 获取已生效的兼职任职数据
     * @param adminorgs
     * @param personIds
     * @return Map<String,List<DynamicObject>>
     */
    public static Map<String, List<DynamicObject>> getPartFileMap(Set<Long> adminorgs, Set<Long> personIds) {
        // Selects assignments of the given persons and departments whose postype equals
        // PARTTIME_TYPE and whose businessstatus is "1".
        QFilter qFilters = new QFilter("person", "in", personIds)
                .and(new QFilter("adminorg", "in", adminorgs))
                .and(new QFilter("postype", "=", PARTTIME_TYPE))
                .and(new QFilter("businessstatus", "=", "1"));
        String entityName = "hrpi_empposorgrel";
        String partfileSelectFields = "person,adminorg,apositiontype,position,stdposition,job,postype,businessstatus";
        // Calls listFieldsFilterInfo of IHRPIPersonSyncService in the hrpi app of the hrmp cloud,
        // passing the fields, the filter and the entity name, and casts the result to an array.
        DynamicObject[] fileObjs = (DynamicObject[]) HRMServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo",
                new Object[] {partfileSelectFields,qFilters,entityName});
        if (fileObjs != null && fileObjs.length > 0) {
            // The key mirrors getKey but uses the assignment's person, adminorg, position,
            // stdposition and job fields, so the keys line up with entry keys.
            Map<String, List<DynamicObject>> partFileMap = Arrays.stream(fileObjs).collect(Collectors.groupingBy(dy -> {
                String apositiontype = dy.getString("apositiontype");
                String key = dy.getString("person.id") + apositiontype + dy.getLong("adminorg.boid");
                if (PosTypeEnum.POS.getCode().equals(apositiontype)) {
                    return key + dy.getLong("position.boid");
                }
                if (PosTypeEnum.STD_POS.getCode().equals(apositiontype)) {
                    return key + dy.getLong("stdposition.boid");
                }
                if (PosTypeEnum.JOB.getCode().equals(apositiontype)) {
                    return key + dy.getLong("job.boid");
                }
                return "";
            }));
            return partFileMap;
        }
        // Returns null rather than an empty map when no record comes back; the caller checks for
        // null.
        return null;
    }


    /**
     * 封装错误信息
     *
     * @param dataValidate dataValidate
     * @param mid          mid
     * @param existBill   existBill
     * @param errorMaps    errorMaps
     */
    public static void setErrorInfo(DataValidate<DynamicObject> dataValidate, long mid, DynamicObject existBill,
                                    Map<Long, List<DataValidate<DynamicObject>>> errorMaps) {
        // When mid is 0, the stored entry's own billno is reported at once. Otherwise the row
        // waits in errorMaps so the head bill number can be looked up in one query.
        if (mid == 0) {
            dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "all",
                    ResManager.loadKDString("检测到“{0}”已存在相同的兼职事务，单据编号为“{1}”，不可为同一人员重复发起相同兼职。", "ParttimeValidateHelper_0", "hr-hdm-business",
                            new Object[] {dataValidate.getData().getString("partperson.name"), existBill.getString("billno")}));
        } else {
            // Several rows may point to the same stored bill, so they accumulate in one list per
            // mid.
            List<DataValidate<DynamicObject>> orDefault = errorMaps.getOrDefault(mid, new ArrayList<>());
            orDefault.add(dataValidate);
            errorMaps.put(mid, orDefault);
        }
    }

    /**
     * 查询已存在的、未作废且审批未不通过的兼职单数据
     *
     * @param erMainFileIds erMainFileIds
     * @param entryBillIds  entryBillIds
     * @return
     */
    public static Map<String, List<DynamicObject>> getExistBatchParttimeBills(Set<Long> erMainFileIds, Set<Long> entryBillIds,
                                                                              Set<Long> aadminorgIds) {
        //单据状态不为E、F
        QFilter billStatusFilter = new QFilter("billstatus", "not in", Arrays.asList("E", "F"));
        //审批不存在不通过
        billStatusFilter.and(new QFilter("auditstatus", "!=", "F"));
        // The filter also requires billstatus not in E or F, auditstatus not F, the person in the
        // batch, and the department boid in the given set.
        billStatusFilter.and(new QFilter("partperson", "in", erMainFileIds));
        billStatusFilter.and(new QFilter("aadminorg.boid", "in", aadminorgIds));
        // 非当前单,
        if (entryBillIds != null && entryBillIds.size() > 0) {
            // The id exclusion is added only when there are ids, so an empty set never enters a
            // not-in filter.
            billStatusFilter.and(new QFilter("id", "not in", entryBillIds));
        }
        // billno and mid feed the error messages, and parttimestatus drives the in-process versus
        // effective branching.
        String selectFields = "partperson.id, partperson.name,billno,aadminorg, aadminorg.boid,apositiontype,aposition,astdposition,bjob," +
                "parttimestatus,aposition.boid,astdposition.boid,bjob.boid,effectdate,mid, person.boid";
        DynamicObject[] entryBills = ParttimeApplyRepository.getInstance()
                .queryOriginalArray(selectFields, billStatusFilter.toArray());
        // Stored entries are keyed the same way as getKey, from person.boid and the reference
        // boids; an empty query result gives an empty map.
        Map<String, List<DynamicObject>> existBillMap = Arrays.stream(entryBills).collect(Collectors.groupingBy(dy -> {
            String apositiontype = dy.getString("apositiontype");
            String key =  dy.getString("person.boid") + apositiontype + dy.getLong("aadminorg.boid");
            if (PosTypeEnum.POS.getCode().equals(apositiontype)) {
                return key + dy.getLong("aposition.boid");
            }
            if (PosTypeEnum.STD_POS.getCode().equals(apositiontype)) {
                return key + dy.getLong("astdposition.boid");
            }
            if (PosTypeEnum.JOB.getCode().equals(apositiontype)) {
                return key + dy.getLong("bjob.boid");
            }
            return "";
        }));
        return existBillMap;
    }
}
