/*
 * Creates and saves part-time end bills for a batch of part-time files, marks part-time
 * application bills when their employee has quit, checks which application bills can be
 * terminated, and builds the localized result sheet exported after a batch run. batchEndParttime
 * groups the incoming file maps by depemp id, reuses existing end bills for those ids and
 * otherwise creates new ones through genParttimeEndBill, whose input keys come from
 * getPersonParams. It then saves and reloads the bills, passes them to PerChgBizUtils, and copies
 * the end date onto the matching application bills. The export helpers share one set of column
 * keys: getExcelHeads orders them, buildExceportInfo fills rows under them, getExcelExportHeads
 * wraps them, and getExcelUrl turns everything into a file link.
 */
package kd.hr.hdm.business.domain.parttime;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hdm.business.reg.RegPeronalBillHelper;
import kd.hr.hdm.business.repository.ParttimeApplyRepository;
import kd.hr.hdm.business.repository.ParttimeEndRepository;
import kd.hr.hdm.common.reg.constants.LabRelConstants;
import kd.hr.hpfs.common.perchg.PerChgBizOperateType;

import org.apache.commons.lang3.StringUtils;

/**
 * hdm-兼职
 *
 */
public class ParttimeServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ParttimeServiceHelper.class);
    /**
     * Column on the end bill that holds the depemp id; batchEndParttime uses it to find bills that
     * already exist.
     */
    private final static String FIELD_BDEPEMP = "bdepemp";
    private static final String DEPEMP_ID = "depemp_id";

    /**
     * Renames the file keys (person_id, employee_id and so on) to the keys that genParttimeEndBill
     * reads, so both methods must agree on these names.
     */
    private static Map<String, Object> getPersonParams(Map<String, Object> erManFile) {
        Map<String, Object> personIdParams = new HashMap<>();
        personIdParams.put("person", erManFile.get("person_id"));
        personIdParams.put("employee", erManFile.get("employee_id"));
        personIdParams.put("depemp", erManFile.get("depemp_id"));
        personIdParams.put("cmpemp", erManFile.get("cmpemp_id"));
        personIdParams.put("badminorg", erManFile.get("adminorg_id"));
        personIdParams.put("bposition", erManFile.get("position_id"));
        return personIdParams;
    }

    /**
     * Builds an unsaved end bill from infoMap without persisting it. Each value is cast directly,
     * so a key holding something other than Long or Date throws ClassCastException.
     */
    public static DynamicObject genParttimeEndBill(Map<String, Object> infoMap) {
        Long personId = (Long) infoMap.get("person");
        Long employeeId = (Long) infoMap.get("employee");
        Long depempId = (Long) infoMap.get("depemp");
        Long cmpempId = (Long) infoMap.get("cmpemp");
        Long adminorgId = (Long) infoMap.get("badminorg");

        Date partEndDate = (Date) infoMap.get("enddate");
        Long actionId = (Long) infoMap.get("affaction");
        // The bill takes effect the day after the part-time end date; for an end date of the 10th,
        // effectdate is the 11th.
        Date effectDate = HRDateTimeUtils.addDay(partEndDate, 1);
        Date lastWorkDate = (Date) infoMap.get("lastworkdate");

        DynamicObject parttimeEndDy = ParttimeEndRepository.getInstance().generate();
        // The id is generated before save, so callers can reference the bill before it is stored.
        long billId = ORM.create().genLongId("hdm_parttimeendbill");
        parttimeEndDy.set("id", billId);
        setCreateField(parttimeEndDy);
        setModifyField(parttimeEndDy);
        // Marks the bill ended when today is on or after the effect date. With an end date of the
        // 10th and today the 11th, isend becomes true; if today is the 10th, it is left unset.
        if (HRDateTimeUtils.dayAfter(new Date(), effectDate) || HRDateTimeUtils.dayEquals(new Date(), effectDate)) {
            parttimeEndDy.set("isend", Boolean.TRUE);
        }

        // Barcode comes from the number generator with prefix "PAE", keyed on the current date.
        String barCode = NumberGenerater.getInstance().generaterNextNumber(new Date(), "PAE");
        parttimeEndDy.set("barcode", barCode);
        // Bill number is drawn from the code rule of hdm_parttimeendbill, evaluated against the
        // fields set so far.
        String applyNum = CodeRuleServiceHelper.getNumber("hdm_parttimeendbill", parttimeEndDy, null);
        parttimeEndDy.set("billno", applyNum);

        // The bill is created as single-entry with no workflow, and its audit and bill status are
        // set directly to "C" instead of going through an approval step.
        parttimeEndDy.set("ismultientry", "0");
        parttimeEndDy.set("isexistsworkflow", "0");

        long orgId = (long)RequestContext.get().getOrgId();
        parttimeEndDy.set("org", orgId);
        parttimeEndDy.set("auditstatus", "C");
        parttimeEndDy.set("billstatus", "C");

        parttimeEndDy.set("partfile", infoMap.get("partfile"));
        parttimeEndDy.set("person", personId);
        parttimeEndDy.set("bemployee", employeeId);
        parttimeEndDy.set("bdepemp", depempId);
        parttimeEndDy.set("bcmpemp", cmpempId);
        parttimeEndDy.set("badminorg", adminorgId);

        parttimeEndDy.set("effectdate", effectDate);
        parttimeEndDy.set("enddate", partEndDate);
        parttimeEndDy.set("lastworkdate", lastWorkDate);
        parttimeEndDy.set("affaction", actionId);
        return parttimeEndDy;
    }

    /**
     * Stamps the current user and time; setModifyField makes its own new Date(), so createtime and
     * modifytime can differ by a few milliseconds.
     */
    private static void setCreateField(DynamicObject dy) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        dy.set("creator", userId);
        dy.set("createtime", sysCurrentTime);
    }

    private static void setModifyField(DynamicObject dy) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        dy.set("modifier", userId);
        dy.set("modifytime", sysCurrentTime);
    }


    /**
     * 校验该兼职申请单对应的员工任职兼职信息版本是否被结束
     * 该方法会对传入的增减列表数据发生改变
     */
    public static List<DynamicObject> getDiscardBills(List<DynamicObject> bills) {
        // Groups the bills by employee and looks up each employee's status. Only employees whose
        // status class equals LabRelConstants.QUIT have their bills marked, and employees with no
        // status entry are skipped.
        Map<Long, List<DynamicObject>> employeeMap = coverToMap(bills);
        Map<Long, DynamicObject> employeeStatusMap = RegPeronalBillHelper.getInstance().getEmployeeStatus(new ArrayList<>(employeeMap.keySet()));
        List<DynamicObject> discardBills = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> entry : employeeStatusMap.entrySet()) {
            DynamicObject statusDy = entry.getValue();
            if (LabRelConstants.QUIT.equals(statusDy.getLong("labrelstatuscls_id"))) {
                employeeMap.get(entry.getKey()).forEach(bill -> {
                    // The bills are changed in place, so the caller's list also sees
                    // parttimestatus "-1" and the status record id.
                    bill.set("parttimestatus", "-1");
                    bill.set("blaborrelstatus", statusDy.get("id"));
                });
                discardBills.addAll(employeeMap.get(entry.getKey()));
            }
        }
        return discardBills;
    }

    /**
     * 将兼职申请单集合转化为<人员id,List<兼职申请单>>的形式
     */
    private static Map<Long, List<DynamicObject>> coverToMap(List<DynamicObject> bills) {
        // The merge function keeps every bill of an employee who appears more than once, in input
        // order, instead of throwing on duplicate keys.
        Map<Long, List<DynamicObject>> map = bills.stream().collect(Collectors.toMap(bill -> bill.getLong("primaryemployee.id"),
                bill -> {
                    List<DynamicObject> list = new ArrayList<>();
                    list.add(bill);
                    return list;
                }
                , (list1, list2) -> {
                    list1.addAll(list2);
                    return list1;
                })
        );
        return map;
    }

    /**
     * Returns the ids that fail the check. Ids not found in the query never appear, so an empty
     * result also covers unknown ids.
     */
    public static Set<Long> validateTerminateFlow(Object[] primaryKeyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hdm_parttimeapplybill");
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("id, billstatus,parttimestatus",
                new QFilter("id", "in", primaryKeyValues).toArray());
        Set<Long> failIds = new HashSet<>();
        for (DynamicObject lastBillDy : dynamicObjects) {
            String billStatus = lastBillDy.getString("billstatus");
            String partTimeStatus = lastBillDy.getString("parttimestatus");
            // A bill fails if its billstatus is "F" or "A", or if parttimestatus is anything but
            // "0". For example, "C" with "0" passes, while "C" with "-1" fails.
            if (HRStringUtils.equals("F", billStatus)
                    || HRStringUtils.equals("A", billStatus)
                    || !HRStringUtils.equals("0", partTimeStatus)) {
                failIds.add(lastBillDy.getLong("id"));
            }
        }
        return failIds;
    }

    public static void batchEndParttime(Long actionId, Date partEndDate, List<Map<String, Object>> erManFiles) {
        // groupingBy rejects null keys, so every file map needs a non-null depemp_id, or the call
        // throws NullPointerException.
        Map<Long, List<Map<String, Object>>> erManFilesMap = erManFiles.stream().collect(Collectors.groupingBy(erManFile -> (Long) erManFile.get("depemp_id")));
        Set<Long> depempSet = erManFilesMap.keySet();
        // End bills that already exist for these depemps are loaded so they can be updated rather
        // than duplicated.
        DynamicObject[] existBills = ParttimeEndRepository.getInstance().loadDynamicObjectArray(new QFilter[]{
                new QFilter(FIELD_BDEPEMP, "in", depempSet)
        });
        //新增的兼职结束单
        List<DynamicObject> parttimeEndBillsAddNew = new ArrayList<>(erManFiles.size());
        //生效状态的兼职结束单
        List<DynamicObject> parttimeEndBillsEffect = new ArrayList<>(erManFiles.size());
        //立即生效的兼职结束单
        List<DynamicObject> isEffectNowBills = new ArrayList<>(erManFiles.size());
        // Two similar names with different roles: effectDate is yesterday and serves as the
        // threshold for immediate effect, while effectdate is the day after the end date and is
        // written onto the bills.
        Date effectDate = HRDateTimeUtils.addDay(new Date(), -1);
        Date effectdate = HRDateTimeUtils.addDay(partEndDate, 1);
        Set<Long> existIds = new HashSet<>(existBills.length);
        for (DynamicObject existBill : existBills) {
            existBill.set("enddate", partEndDate);
            existBill.set("effectdate", effectdate);
            // lastworkdate is set to the day after the end date, matching what new bills receive
            // from the addDay call further down.
            existBill.set("lastworkdate", effectdate);
            existBill.set("affaction", actionId);
            // If today is the 15th, the threshold is the 14th, so an end date of the 14th or
            // earlier takes effect immediately and an end date of the 15th waits.
            if (HRDateTimeUtils.dayBefore(partEndDate, effectDate) || HRDateTimeUtils.dayEquals(partEndDate, effectDate)) {
                isEffectNowBills.add(existBill);
            } else {
                parttimeEndBillsEffect.add(existBill);
            }
            // Records the depemp ids that already have a bill, so the loop below creates bills
            // only for the others.
            existIds.add(existBill.getLong("bdepemp.id"));
        }

        // Creates one new bill per file map in each depemp group that has no existing bill.
        erManFilesMap.forEach((bdepempId, ermanFileList) -> {
            if (!existIds.contains(bdepempId)) {
                ermanFileList.forEach(map -> {
                    Map<String, Object> personParams = getPersonParams(map);
                    personParams.put("partfile", map.get("id"));
                    personParams.put("enddate", partEndDate);
                    personParams.put("lastworkdate", HRDateTimeUtils.addDay(partEndDate, 1));
                    personParams.put("affaction", actionId);
                    DynamicObject parttimeEndBill = genParttimeEndBill(personParams);
                    if (HRDateTimeUtils.dayBefore(partEndDate, effectDate) || HRDateTimeUtils.dayEquals(partEndDate, effectDate)) {
                        // New bills that take effect now get isend true explicitly, whatever
                        // genParttimeEndBill decided from the current date.
                        parttimeEndBill.set("isend", Boolean.TRUE);
                        isEffectNowBills.add(parttimeEndBill);
                    } else {
                        parttimeEndBillsAddNew.add(parttimeEndBill);
                    }
                });
            }
        });

        // All three lists are saved together in the order new, effective, immediate.
        List<DynamicObject> bills = new ArrayList<>();
        bills.addAll(parttimeEndBillsAddNew);
        bills.addAll(parttimeEndBillsEffect);
        bills.addAll(isEffectNowBills);
        DynamicObject[] savedBills = (DynamicObject[]) ParttimeEndRepository.getInstance().save(bills.toArray(new DynamicObject[bills.size()]));
        Long[] ids = Arrays.stream(savedBills).map(savedBill -> savedBill.getLong("id")).toArray(Long[]::new);
        // Reloading by the saved ids gives fully loaded objects for the personnel-change calls.
        DynamicObject[] dynamicObjects = ParttimeEndRepository.getInstance().load(ids);

        // If any bill takes effect immediately, only personChangeOfEndPart runs, for all reloaded
        // bills, and no change records are written. Otherwise each non-empty list triggers one
        // record call with its operation type, and each call receives all reloaded bills.
        if (!isEffectNowBills.isEmpty()) {
            //修改兼职状态
            PerChgBizUtils.personChangeOfEndPart(dynamicObjects);
        } else {
            //记录单据变化
            if (!parttimeEndBillsAddNew.isEmpty()) {
                PerChgBizUtils.personChangeRecordPartEnd(dynamicObjects, PerChgBizOperateType.CHGOPERATION_ADDNEW);
            }
            if (!parttimeEndBillsEffect.isEmpty()) {
                PerChgBizUtils.personChangeRecordPartEnd(dynamicObjects, PerChgBizOperateType.CHGOPERATION_EFFECT);
            }
        }
        //兼职申请单中的兼职终止日期
        QFilter adepempQFilter = new QFilter("adepemp", "in", depempSet);
        // Application bills whose adepemp is in the batch get the same part-time end date. Only id
        // and partenddate are queried before the update.
        DynamicObject[] partBills = ParttimeApplyRepository.getInstance().query("id, partenddate", new QFilter[]{adepempQFilter}, null);
        for (DynamicObject partBill : partBills) {
            partBill.set("partenddate", partEndDate);
        }

        ParttimeApplyRepository.getInstance().update(partBills);

    }

    /**
     * Creates one head object per entry, in the map's iteration order; with the LinkedHashMap from
     * getExcelHeads, the column order is kept.
     */
    public static List<HRExportHeadObject> getExcelExportHeads(Map<String, String> excelHeads) {
        List<HRExportHeadObject> headdatalist = new ArrayList<>();
        //生成表格对象
        excelHeads.forEach((k, v) -> {
            HRExportHeadObject hrExportHeadObject = new HRExportHeadObject(k, v);
            headdatalist.add(hrExportHeadObject);
        });
        return headdatalist;
    }

    /**
     * Builds one row per file map, keyed like getExcelHeads. A file counts as failed only when its
     * id is a key in failMap, and that map's value becomes the description.
     */
    public static List<Map<String, Object>> buildExceportInfo(Map<Long, String> failMap, List<Map<String, Object>> erManFiles) {
        List<Map<String, Object>> exportDataList = new ArrayList<>(erManFiles.size());
        String success = ResManager.loadKDString("成功", "ParttimeServiceHelper_11", "hr-hdm-business");
        String fail = ResManager.loadKDString("失败", "ParttimeServiceHelper_12", "hr-hdm-business");
        Map<String, String> apositiontypeMap = getApositiontype();
        for (Map<String, Object> erManFile : erManFiles) {
            Map<String, Object> map = new HashMap<>();
            Long id = (Long) erManFile.get("id");
            map.put("name", erManFile.get("name"));
            map.put("worknumber", erManFile.get("number"));
            map.put("empposrel.company.name", erManFile.get("company"));
            map.put("empposrel.adminorg.name", erManFile.get("adminorg"));
            // The position-type code is shown as its label; a code missing from getApositiontype,
            // such as "3", leaves the cell null.
            map.put("empposrel.apositiontype", apositiontypeMap.get((String) erManFile.get("apositiontype")));
            map.put("empposrel.position.name", erManFile.get("position"));
            map.put("empposrel.stdposition.name", erManFile.get("stdposition"));
            map.put("empposrel.job.name", erManFile.get("job"));
            if (failMap.containsKey(id)) {
                map.put("validate.result", fail);
                map.put("validate.description", failMap.get(id));
            } else {
                map.put("validate.result", success);
                map.put("validate.description", "");
            }
            exportDataList.add(map);
        }
        return exportDataList;
    }

    /**
     * Returns null when the export throws IOException, after logging it, so callers must handle a
     * missing link. A null excelName throws before the export runs.
     */
    public static String getExcelUrl(String excelName, List<Map<String, Object>> exportDataList, List<HRExportHeadObject> headDataList) {
        try {
            return HRExportDataHelper.getExportExcelUrl(excelName.trim(), exportDataList, headDataList);
        } catch (IOException e) {
            LOGGER.error("upload result excel error: ", e);
        }
        return null;
    }

    public static Map<String, String> getExcelHeads() {
        // Insertion order defines the column order of the exported sheet.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("name", ResManager.loadKDString("姓名", "ParttimeServiceHelper_1", "hr-hdm-business"));
        map.put("worknumber", ResManager.loadKDString("工号", "ParttimeServiceHelper_2", "hr-hdm-business"));
        map.put("empposrel.company.name", ResManager.loadKDString("兼职公司", "ParttimeServiceHelper_3", "hr-hdm-business"));
        map.put("empposrel.adminorg.name", ResManager.loadKDString("兼职部门", "ParttimeServiceHelper_4", "hr-hdm-business"));
        map.put("empposrel.apositiontype", ResManager.loadKDString("兼职任岗模式", "ParttimeServiceHelper_5", "hr-hdm-business"));
        map.put("empposrel.position.name", ResManager.loadKDString("兼职岗位", "ParttimeServiceHelper_6", "hr-hdm-business"));
        map.put("empposrel.stdposition.name", ResManager.loadKDString("兼职标准岗位", "ParttimeServiceHelper_7", "hr-hdm-business"));
        map.put("empposrel.job.name", ResManager.loadKDString("兼职职位", "ParttimeServiceHelper_8", "hr-hdm-business"));
        map.put("validate.result", ResManager.loadKDString("校验结果", "ParttimeServiceHelper_9", "hr-hdm-business"));
        map.put("validate.description", ResManager.loadKDString("校验说明", "ParttimeServiceHelper_10", "hr-hdm-business"));
        return map;
    }

    /**
     * Maps the codes "1", "2" and "0" to localized labels; buildExceportInfo uses these labels for
     * the position-type column.
     */
    public static Map<String, String> getApositiontype() {
        Map<String, String> apositiontypeMap = new HashMap<>(8);
        apositiontypeMap.put("1", ResManager.loadKDString("岗位", "ParttimeServiceHelper_13", "hr-hdm-business"));
        apositiontypeMap.put("2", ResManager.loadKDString("职位", "ParttimeServiceHelper_14", "hr-hdm-business"));
        apositiontypeMap.put("0", ResManager.loadKDString("标准岗位", "ParttimeServiceHelper_15", "hr-hdm-business"));
        return apositiontypeMap;
    }

    /**
     * 拼接任命信息的提示信息
     */
    public static String getAppDispatchNumChangeTip(DynamicObject appointRemoveRelObj, DynamicObject dataEntity) {
        // Builds the tip in three parts: a first line with the person name and dispatch number
        // filled in, a CRLF, then the label followed by the appointment's names.
        StringBuilder tipContent = new StringBuilder();
        String personName = dataEntity.getString("person.name");
        String appDispatchNum = dataEntity.getString("appdispatchnum");
        // 系统检测到员工「{0}」已有基于发文文号「{1}」任命信息，确认根据该任命信息进行兼职申请？
        tipContent.append(ResManager.loadKDString("系统检测到员工“{0}”已有基于发文文号“{1}”任命信息，确认根据该任命信息进行兼职申请？", "ParttimeServiceHelper_16", "hr-hdm-business", personName, appDispatchNum));
        tipContent.append("\r\n");
        // 任命信息：
        tipContent.append(ResManager.loadKDString("任命信息：", "ParttimeServiceHelper_17", "hr-hdm-business"));
        List<String> appointRemoveInfoList = Lists.newArrayListWithExpectedSize(3);
        String companyName = appointRemoveRelObj.getString("company.name");
        if (StringUtils.isNotBlank(companyName)) {
            appointRemoveInfoList.add(companyName);
        }
        String adminOrgName = appointRemoveRelObj.getString("adminorgvid.name");
        if (StringUtils.isNotBlank(adminOrgName)) {
            appointRemoveInfoList.add(adminOrgName);
        }
        String positionName = appointRemoveRelObj.getString("positionvid.name");
        if (StringUtils.isNotBlank(positionName)) {
            appointRemoveInfoList.add(positionName);
        }
        // Only non-blank names are joined with "/". Company "A", a blank org and position "P" give
        // "A/P"; if all three are blank, nothing follows the label.
        tipContent.append(String.join("/", appointRemoveInfoList));
        return tipContent.toString();
    }
}
