/*
 * Provides the validation rules for part-time job application bills. Most rules are static
 * Predicate or Consumer fields that take DataValidate wrappers and record errors on each wrapper's
 * validator context. Single-bill predicates return false after setting an error. List consumers
 * collect ids, query once, and map the results back to each bill. The duplicate check uses two
 * sources: other application bills for the same personnel files, and part-time relation rows from
 * hrpi_empposorgrel fetched through a remote service. Matches require the same person, admin org
 * and position type, plus the same position, standard position or job for that type.
 */
package kd.hr.hdm.business.domain.parttime.validate;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.parttime.PerChgBizUtils;
import kd.hr.hdm.business.domain.parttime.external.IParttimePersonService;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeBatchRepository;
import kd.hr.hdm.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;
import kd.hr.hdm.business.repository.ParttimeApplyRepository;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.parttime.enums.PartTimeCrossActionEnum;
import kd.hr.hdm.common.parttime.enums.PartTimeStatusEnum;
import kd.hr.hdm.common.parttime.enums.ValidateRangeEnum;
import kd.hr.hdm.common.reg.constants.LabRelConstants;
import kd.hr.hdm.common.transfer.util.ObjectUtils;
import kd.hr.hdm.common.util.HRServiceUtil;
import kd.hr.hpfs.business.service.cert.HRCertValidateServiceHelper;

import org.apache.commons.lang3.time.StopWatch;

public class ParttimeValidateHelper {
   private static final Log LOGGER = LogFactory.getLog(ParttimeValidateHelper.class);
   /**
    * Bills whose billstatus is one of these codes are left out of both duplicate queries,
    * queryPartTimeBill and queryRepeatParttime.
    */
   private static final List<String> DISCARD_BILL_STATUS = Arrays.asList("E", "F");
   /**
    * Field list shared by both bill queries; it must contain every property read later from the
    * results, such as parttimestatus, mid, effectdate, partperson.name and the .boid paths
    * compared in compareAPositionByPosType.
    */
   private static final String CHECK_REPEAT_SELECTFIELDS = "partperson,partperson.name,billno,aadminorg,apositiontype,aposition,astdposition,bjob,parttimestatus,aposition.boid,astdposition.boid,bjob.boid,effectdate,mid,person";
   /**
    * Properties requested from hrpi_empposorgrel; comparePositionByPosType reads the position,
    * stdposition and job ids of these rows.
    */
   private static final String SELECT_EMPPOS_PROPERTIES = "person,adminorg,apositiontype,position,stdposition,job,postype,businessstatus";
   private static final String HRPI_ERMANFILE_SELECT_PROPS = "employee";
   /**
    * Key in cross-validation result maps whose value is a numeric string; CrossRangeComparator
    * orders entries by it.
    */
   private static final String KEY_CROSSVALIDATERANGE = "crossValidNoti";
   /**
    * Key in cross-validation result maps naming the bill number an entry belongs to;
    * listCrossValidate groups entries by it to find the matching DataValidate.
    */
   private static final String KEY_BILLNOSOURCE = "billNoSource";
   /**
    * Filter values for the businessstatus and postype columns of hrpi_empposorgrel rows in
    * queryPartTimeFile and getAllPartTimeFile.
    */
   private static final String VALID = "1";
   private static final long PARTTIME_TYPE = 1020L;
   /**
    * Orders queryPartTimeBill results newest effective date first.
    */
   private static final String QUERY_PART_SORT = "effectdate desc";


   /**
    * Accepts only the status codes "A" and "G"; filterBillStatus applies it to an
    * ExtendedDataEntity.
    */
   public static Predicate<String> validateBillStatus = billStatus -> HRStringUtils.equals(billStatus, "A") || HRStringUtils.equals(billStatus, "G");

   /**
    * 校验提交生效操作非法
    */
   public static boolean illegalSubmitEffect(String operateKey, DynamicObject partTimeBill) {
      String billStatus = partTimeBill.getString("billstatus");
      String auditStatus = partTimeBill.getString("auditstatus");
      // Any operate key other than submiteffect gives false; for submiteffect, the operation is
      // illegal unless billstatus and auditstatus are both "A".
      if (HRStringUtils.equals(operateKey, "submiteffect") && (!HRStringUtils.equals(billStatus, "A") || !HRStringUtils.equals(auditStatus, "A"))){
         return true;
      }
      return false;
   }

   /**
    * Loads other bills for the personnel files of the given bills, with no org or position filter;
    * validatePartTimeRepeatByProcessStatus does the matching afterwards.
    */
   private static DynamicObject[] queryPartTimeBill(List<DynamicObject> partBillList) {
      List<Long> fidList = new ArrayList<>(partBillList.size());
      List<Long> erMainFileIdList = new ArrayList<>(partBillList.size());
      partBillList.forEach(partBill->{
         Object pkValue = partBill.getPkValue();
         // Bills without a primary key are not yet saved and have nothing to exclude, so only
         // existing ids go into the not-in filter that keeps a bill from matching itself.
         if (pkValue != null) {
            fidList.add((Long) pkValue);
         }
         long erMainFileId = partBill.getLong("partperson.id");
         erMainFileIdList.add(erMainFileId);
      });

      QFilter idFilter = new QFilter("id", "not in", fidList);
      QFilter personFilter = new QFilter("partperson", "in", erMainFileIdList);
      QFilter billStatusFilter = new QFilter("billstatus", "not in", DISCARD_BILL_STATUS);
      // Besides discarded bill statuses, bills with auditstatus "F" are also left out.
      QFilter auditStatusFilter = new QFilter("auditstatus", "!=", "F");
      QFilter statusFilter = billStatusFilter.and(auditStatusFilter);
      return ParttimeApplyRepository.getInstance().query(CHECK_REPEAT_SELECTFIELDS, new QFilter[]{statusFilter,personFilter,idFilter},QUERY_PART_SORT);
   }

   // 检测是否有已生效兼职重复
   private static DynamicObject[] queryPartTimeFile(List<DynamicObject> partBillList) {
      List<Long> personIdList = new ArrayList<>(partBillList.size());
      partBillList.forEach(partBill->{
         long personId = partBill.getLong("partperson.person.id");
         personIdList.add(personId);
      });
      QFilter qFilters = new QFilter("person", "in", personIdList)
              .and(new QFilter("postype", "=", PARTTIME_TYPE))
              .and(new QFilter("businessstatus", "=", VALID));
      String entityName = "hrpi_empposorgrel";
      return (DynamicObject[]) HRMServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo", new Object[]{SELECT_EMPPOS_PROPERTIES, qFilters, entityName});
   }

   /**
    * Checks licenses for the distinct persons of all bills in one checkPersonLicenses call and
    * marks each bill whose person entry has status false with an error naming the person.
    */
   public static Consumer<List<DataValidate<DynamicObject>>> listLicenseCheck = (List<DataValidate<DynamicObject>> dataValidates) -> {
      StopWatch stopWatch = new StopWatch("listLicenseCheck");
      stopWatch.start();
      List<Long> personIdList = dataValidates.stream().map(dataValidate -> {
         DynamicObject data = dataValidate.getData();
         return data.getLong("partperson.person.id");
      }).distinct().collect(Collectors.toList());
      // Every exception inside this block, including the KDBizException thrown for a null result,
      // is logged and replaced by one generic KDBizException, so callers never see the specific
      // message.
      try {
         Map<Long, Map<String, Object>> personLicenseMap = HRCertValidateServiceHelper.checkPersonLicenses(personIdList);
         if (personLicenseMap == null) {
            // 未检查到许可人员
            throw new KDBizException(ResManager.loadKDString("未检查到许可人员。","ParttimeValidateHelper_5","hr-hdm-business",new Object[0]));
         }
         dataValidates.forEach(dataValidate->{
            DynamicObject data = dataValidate.getData();
            long personId = data.getLong("partperson.person.id");
            Map<String, Object> personMap = personLicenseMap.get(personId);
            // 检查到的许可接口异常的是给出错误提示
            if (personMap != null && personMap.size() > 0 && !(Boolean)personMap.get("status")) {
               String name = (String) personMap.get("name");
               String number = (String) personMap.get("number");
               String errorMsg = String.format(Locale.ROOT,ResManager.loadKDString("%1$s（%2$s）许可校验异常，无法发起兼职，请联系系统管理员确认许可信息。","ParttimeValidateHelper_6","hr-hdm-business",new Object[0]),name,number);
               dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR,"all",errorMsg);
            }
         });
      } catch (Exception e) {
         LOGGER.error("HRCertValidateServiceHelper checkPersonLicenses exception",e);
         throw new KDBizException("checkPersonLicenses exception,please contact the administrator");
      }
      stopWatch.stop();
      // getNanoTime reports the elapsed time in nanoseconds.
      LOGGER.info("listPartPersonCheckRepeat finish ,cost time :{}",stopWatch.getNanoTime());
   };

   /**
    * Maps each queried bill id to the number shown in messages. Batch numbers for all nonzero mids
    * are loaded in one query. Example: bill 10 with mid 5, where batch 5 has billno B1, maps 10 to
    * B1. Bill 11 with mid 0 finds no batch entry and maps to its own billno.
    */
   public static Map<Long, String> getBillNo(DynamicObject[] queryPartBills) {
      Map<Long,String> billNoMap = Maps.newHashMapWithExpectedSize(queryPartBills.length);
      List<Long> midList = Arrays.stream(queryPartBills).filter(bill -> bill.getLong("mid") != 0)
              .map(bill -> bill.getLong("mid")).distinct().collect(Collectors.toList());
      Map<Long,String> batchBillNoMap = Maps.newHashMapWithExpectedSize(queryPartBills.length);
      if (midList.size() > 0) {
         DynamicObject[] dys = ParttimeBatchRepository.getInstance().query("billno", midList);
         // If two batch rows share an id, the merge function keeps the later billno instead of
         // throwing.
         batchBillNoMap = Arrays.stream(dys).collect(Collectors.toMap(dy->dy.getLong("id"),dy -> dy.getString("billno"),(o1, n) -> n));
      }
      // 有批量单据时取批量单据编号，否则取本单编号
      for (DynamicObject bill : queryPartBills) {
         long mid = bill.getLong("mid");
         long billId = bill.getLong("id");
         String billNo = batchBillNoMap.get(mid);
         // An empty batch number also falls back to the bill's own number.
         if (HRStringUtils.isNotEmpty(billNo)){
            billNoMap.put(billId,billNo);
         }else {
            billNoMap.put(billId,bill.getString("billno"));
         }
      }
      return billNoMap;
   }

   //兼职处理 检查是否有已生效/处理中的兼职重复
   public static Consumer<List<DataValidate<DynamicObject>>> listPartPersonCheckRepeat = (List<DataValidate<DynamicObject>> dataValidates) -> {
      StopWatch stopWatch = new StopWatch("listPartPersonCheckRepeat");
      stopWatch.start();
      List<DynamicObject> newPartBillList = dataValidates.stream().map(DataValidate::getData).collect(Collectors.toList());
      // An empty batch returns before any query.
      if (newPartBillList.size() == 0) return;
      DynamicObject[] queryPartBills = queryPartTimeBill(newPartBillList);
      // With no other bills there is nothing for either check to flag: both errors below need a
      // matching queried bill.
      if (queryPartBills == null || queryPartBills.length == 0) return;
      Map<String, Boolean> partTimeStatusRepeatMap = validatePartTimeRepeatByProcessStatus(newPartBillList, queryPartBills);
      DynamicObject[] queryPartTimeFiles = queryPartTimeFile(newPartBillList);
      // key 为人员id，value 为重复标识
      Map<Long, Boolean> effectStatusRepeatMap = validatePartTimeRepeatByEffectStatus(newPartBillList,queryPartTimeFiles);
      // Both maps are keyed by person id, so a later bill overwrites an earlier one. With the
      // newest-first sort, the stored bill is the oldest match of that status.
      Map<Long, DynamicObject> processPartBillMap = new HashMap<>(queryPartBills.length);
      Map<Long, DynamicObject> alreadyPartBillMap = new HashMap<>(queryPartBills.length);

      for (DynamicObject queryPartBill : queryPartBills) {
         String billNo = queryPartBill.getString("billno");
         // Skips bills whose number was not flagged as a position match; a missing key and false
         // are treated alike.
         if (null==partTimeStatusRepeatMap.get(billNo) || !partTimeStatusRepeatMap.get(billNo)) {
            continue;
         }
         long personId = queryPartBill.getLong("partperson.person.id");
         String partTimeStatus = queryPartBill.getString("parttimestatus");
         if (PartTimeStatusEnum.PROCESS.getCode().equals(partTimeStatus)) {
            processPartBillMap.put(personId, queryPartBill);
         }
         if (PartTimeStatusEnum.ALREADY.getCode().equals(partTimeStatus)) {
            alreadyPartBillMap.put(personId, queryPartBill);
         }
      }
       // Message numbers come from getBillNo, so a bill created under a batch is reported by its
       // batch number.
       Map<Long, String> billNoMap =getBillNo(queryPartBills);
      dataValidates.forEach(dataValidate -> {
         DynamicObject partDynamicObject = dataValidate.getData();
         long personId = partDynamicObject.getLong("partperson.person.id");
         DynamicObject processPartBill = processPartBillMap.get(personId);
         // An in-process match is an error on its own; an already-effective match below also needs
         // the relation-row flag, and both may set an error on the same bill.
         if (processPartBill != null) {
            String errorMsg = ResManager.loadKDString("检测到{0}当前有相同的兼职事务，{1}，不可为同一人员重复发起相同兼职。",
                    "ParttimeValidateHelper_0",
                    "hr-hdm-business", processPartBill.get("partperson.name"),
                    billNoMap.get(processPartBill.getLong("id")));
            dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "all", errorMsg);
         }
         DynamicObject alreadyPartBill = alreadyPartBillMap.get(personId);
         if (alreadyPartBill != null && effectStatusRepeatMap.get(personId)!=null) {
            String errorMsg = ResManager.loadKDString("检测到{0}当前有相同的兼职事务，{1}，不可为同一人员重复发起相同兼职。",
                    "ParttimeValidateHelper_0",
                    "hr-hdm-business", alreadyPartBill.get("partperson.name"),
                    billNoMap.get(alreadyPartBill.getLong("id")));
            dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "all", errorMsg);
         }
      });
      stopWatch.stop();
      LOGGER.info("listPartPersonCheckRepeat finish ,cost time :{}",stopWatch.getNanoTime());
   };

   /**
    * Indexes the new bills by person id; for a person with several new bills, the merge keeps the
    * first. Each queried bill not in TERMINATE status counts when person, admin org id and
    * apositiontype equal those of that new bill and compareAPositionByPosType matches. Its billno
    * is then stored as true. Example: queried bill P1 with org 7, type "1" and position boid 42
    * against a new bill with org 7, type "1" and boid 42 gives P1 -> true.
    */
   public static Map<String, Boolean> validatePartTimeRepeatByProcessStatus(List<DynamicObject> newPartBillList, DynamicObject[] queryPartBills) {
      Map<Long, DynamicObject> newPartBillMap = newPartBillList.stream().collect(Collectors.toMap(partBill -> partBill.getLong("partperson.person.id"), partBill -> partBill, (n, o) -> n));
      Map<String, Boolean> map = new HashMap<>(queryPartBills.length);
      for (DynamicObject queryPartBill : queryPartBills) {
         String partTimeStatus = queryPartBill.getString("parttimestatus");
         if (!PartTimeStatusEnum.TERMINATE.getCode().equals(partTimeStatus)) {
            long personId = queryPartBill.getLong("partperson.person.id");
            DynamicObject newDynamicObject = newPartBillMap.get(personId);
            // Queried bills whose person has no new bill in this batch cannot be duplicates.
            if (newDynamicObject == null) continue;
            long adminOrgId = queryPartBill.getLong("aadminorg.id");
            if (adminOrgId != newDynamicObject.getLong("aadminorg.id")) continue;
            String posType = queryPartBill.getString("apositiontype");
            if (posType.equals(newDynamicObject.getString("apositiontype"))){
               boolean flag = compareAPositionByPosType(queryPartBill, newDynamicObject);
               if(flag) {
                  String billNo = queryPartBill.getString("billno");
                  map.put(billNo,Boolean.TRUE);
               }
            }
         }
      }
      return map;
   }

   /**
    * Matches active relation rows against the new bills by person, admin org and position type,
    * keyed by person id. Only true is ever stored, so callers treat any non-null value as a match.
    */
   private static Map<Long,Boolean> validatePartTimeRepeatByEffectStatus(List<DynamicObject> newPartBillList,DynamicObject[] queryPartTimeFiles) {
      if (queryPartTimeFiles==null ||queryPartTimeFiles.length==0){
         return new HashMap<>();
      }
      Map<Long,Boolean> map = new HashMap<>(queryPartTimeFiles.length);
      // The first new bill per person wins here as well, so both checks compare against the same
      // bill.
      Map<Long, DynamicObject> newPartBillMap = newPartBillList.stream().collect(Collectors.toMap(partBill -> partBill.getLong("partperson.person.id"), partBill -> partBill, (n, o) -> n));
      for (DynamicObject queryPartTimeFile : queryPartTimeFiles) {
         long personId = queryPartTimeFile.getLong("person.id");
         DynamicObject newPartDynamicObject = newPartBillMap.get(personId);
         if (newPartDynamicObject == null) continue;
         long adminOrgId = queryPartTimeFile.getLong("adminorg.id");
         if (adminOrgId != newPartDynamicObject.getLong("aadminorg_id")) continue;
         String aPositionType = queryPartTimeFile.getString("apositiontype");
         if (aPositionType.equals(newPartDynamicObject.getString("apositiontype"))) {
            boolean flag = comparePositionByPosType(queryPartTimeFile, newPartDynamicObject);
            if (flag){
               map.put(personId,true);
            }
         }
      }
      return map;
   }

   /**
    * Compares the new bill's boid for the chosen type with the relation row's plain id for type
    * "0" (standard position), "1" (position) or "2" (job). Any other type code yields false.
    */
   private static boolean comparePositionByPosType(DynamicObject queryPartTimeFile, DynamicObject newPartDynamicObject) {
      boolean flag = false;
      String posType = newPartDynamicObject.getString("apositiontype");
      switch (posType) {
         case "0":
            long stdPositionBoId = newPartDynamicObject.getLong("astdposition.boid");
            if (stdPositionBoId == queryPartTimeFile.getLong("stdposition.id")) {
               flag = true;
            }
            break;
         case "1":
            long positionBoId = newPartDynamicObject.getLong("aposition.boid");
            if (positionBoId == queryPartTimeFile.getLong("position.id")) {
               flag = true;
            }
            break;
         case "2":
            long jobBoId = newPartDynamicObject.getLong("bjob.boid");
            if (jobBoId == queryPartTimeFile.getLong("job.id")) {
               flag = true;
            }
            break;
         default:
            break;

      }
      return flag;
   }

   /**
    * Compares the same boid path on both bills. The switch reads only the queried bill's type,
    * which is valid because the caller first checks that both types are equal.
    */
   public static boolean compareAPositionByPosType(DynamicObject queryPartBill, DynamicObject newPartDynamicObject) {
      boolean flag = false;
      String posType = queryPartBill.getString("apositiontype");
      switch (posType){
         case "0":
            long stdPositionBoId = queryPartBill.getLong("astdposition.boid");
            if (stdPositionBoId == newPartDynamicObject.getLong("astdposition.boid")) {
               flag = true;
            }
            break;
         case "1":
            long positionBoId = queryPartBill.getLong("aposition.boid");
            if (positionBoId == newPartDynamicObject.getLong("aposition.boid")) {
               flag = true;
            }
            break;
         case "2":
            long jobBoId = queryPartBill.getLong("bjob.boid");
            if (jobBoId == newPartDynamicObject.getLong("bjob.boid")) {
               flag = true;
            }
            break;
         default:
            break;
      }
      return flag;
   }
   //------------------------兼职处理 检查是否有已生效/处理中的兼职重复 end-----------------------
   private static String getProcessBillNo(DynamicObject parttimeBill) {
      long fMid = parttimeBill.getLong("mid");
      if (fMid != 0) {
         DynamicObject dy = ParttimeBatchRepository.getInstance().queryOne("billno", fMid);
         return dy.getString("billno");
      } else {
         return parttimeBill.getString("billno");
      }
   }

   //兼职处理 检查是否有已生效/处理中的兼职重复
   public static Predicate<DataValidate<DynamicObject>> singleCheckRepeat = dataValidate -> {
      //根据人员，查询已发起流程兼职变动
      DynamicObject[] existsDy = queryRepeatParttime(dataValidate.getData());
      if (null != existsDy && existsDy.length > 0) {
         for (DynamicObject queryObj : existsDy) {
            if (PartTimeStatusEnum.PROCESS.getCode().equals(queryObj.getString("parttimestatus"))) {
               String errorMsg = ResManager.loadKDString("检测到{0}当前有相同的兼职事务，{1}，不可为同一人员重复发起相同兼职。","ParttimeValidateHelper_0",
                       "hr-hdm-business", queryObj.get("partperson.name"), getProcessBillNo(queryObj));
               dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR,"all",errorMsg);
               return false;
            }
         }
         //检测是否有人员已生效兼职信息，并校验，一个人同时只能发生一次同岗位同部门的兼职
         DynamicObject[] fileObjs = getAllPartTimeFile(dataValidate.getData());
         // Only a result of exactly one relation row counts. The message cites the ALREADY-status
         // bill with the latest effectdate, or the first matching bill when none is ALREADY.
         if (null != fileObjs && fileObjs.length == 1) {
            DynamicObject effectObj = Arrays.stream(existsDy).filter(dynamicObject -> PartTimeStatusEnum.ALREADY.getCode().equals(dynamicObject.getString("parttimestatus")))
                    .max((a, b) -> {
                       if (a.getDate("effectdate").after(b.getDate("effectdate"))) {
                          return 1;
                       } else {
                          return -1;
                       }
                    }).orElse(existsDy[0]);
            String errorMsg = ResManager.loadKDString("检测到{0}当前有相同的兼职事务，{1}，不可为同一人员重复发起相同兼职。","ParttimeValidateHelper_0","hr-hdm-business", effectObj.get("partperson.name"),
                    getProcessBillNo(effectObj));
            dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR,"all",errorMsg);
            return false;
         }
         return true;
      } else {
         return true;
      }
   };

   /**
    * Queries active part-time relation rows for the bill's person, org and position type that also
    * match the type-specific reference's boid. Type "1" uses position, "2" uses job, and every
    * other value uses stdposition.
    */
   private static DynamicObject[] getAllPartTimeFile(DynamicObject data) {
      long personId = data.getLong("person_id");
      QFilter positionFilter = null;
      if ("1".equals(data.getString("apositiontype"))) {
         positionFilter = new QFilter("position", "=", data.getDynamicObject("aposition").getLong("boid"));
      } else if ("2".equals(data.getString("apositiontype"))) {
         positionFilter = new QFilter("job", "=", data.getDynamicObject("bjob").getLong("boid"));
      } else {
         positionFilter = new QFilter("stdposition", "=", data.getDynamicObject("astdposition").getLong("boid"));
      }
      QFilter orgFilter = new QFilter("adminorg", "=", data.getLong("aadminorg_id"));
      QFilter qFilters = new QFilter("person", "=", personId)
              .and(new QFilter("apositiontype", "=", data.getString("apositiontype")))
              .and(new QFilter("postype", "=", PARTTIME_TYPE))
              .and(new QFilter("businessstatus", "=", VALID))
              .and(positionFilter)
              .and(orgFilter);
      String entityName = "hrpi_empposorgrel";
      return (DynamicObject[]) HRMServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo", new Object[]{SELECT_EMPPOS_PROPERTIES, qFilters, entityName});

   }

   /**
    * Returns other non-discarded bills for the same personnel file, admin org and position type,
    * restricted to the same boid for that type. Only types "0", "1" and "2" are accepted; any
    * other value throws before querying.
    */
   public static DynamicObject[] queryRepeatParttime(DynamicObject partBill) {
      Long erMainFileId = partBill.getDynamicObject("partperson").getLong("id");
      QFilter billStatusFilter = new QFilter("billstatus", "not in", DISCARD_BILL_STATUS);
      QFilter auditStatusFilter = new QFilter("auditstatus", "!=", "F");
      QFilter statusFilter = billStatusFilter.and(auditStatusFilter);
      QFilter personFilter = new QFilter("partperson", "=", erMainFileId);
      // Excludes the bill itself so that re-saving an existing bill does not match its own record.
      QFilter idFilter = new QFilter("id", "!=", partBill.getPkValue());
      QFilter orgFilter = new QFilter("aadminorg","=",partBill.getLong("aadminorg_id"));
      QFilter posTypeFilter = new QFilter("apositiontype","=",partBill.getString("apositiontype"));
      QFilter positionFilter = null;
      switch (partBill.getString("apositiontype")) {
         case "0":
            positionFilter = new QFilter("astdposition.boid", "=", partBill.getDynamicObject("astdposition").getLong("boid"));
            break;
         case "1":
            positionFilter = new QFilter("aposition.boid", "=", partBill.getDynamicObject("aposition").getLong("boid"));
            break;
         case "2":
            positionFilter = new QFilter("bjob.boid", "=", partBill.getDynamicObject("bjob").getLong("boid"));
            break;
         default:
            break;
      }
      if (positionFilter == null){
         throw new KDBizException("positionType is error");
      }
      return ParttimeApplyRepository.getInstance().query(CHECK_REPEAT_SELECTFIELDS, new QFilter[]{statusFilter, personFilter, positionFilter, idFilter,posTypeFilter,orgFilter}, null);
   }


   public static Predicate<ExtendedDataEntity> filterBillStatus = dataEntity -> {
      DynamicObject partBill = dataEntity.getDataEntity();
      String status = partBill.getString("billstatus");
      return validateBillStatus.test(status);
   };

   /**
    * 兼职事务 单条互斥校验
    */
   public static Predicate<DataValidate<DynamicObject>> crossValidate = dataValidate -> {
      DynamicObject partBill = dataValidate.getData();
      // The predicate result is whatever dealCrossValidate returns for this bill's
      // cross-validation entries.
      List<Map<String, Object>> crossList = PerChgBizUtils.singleCrossValidate(partBill);
      return PerChgBizUtils.dealCrossValidate(crossList, dataValidate);
   };

   /**
    * Batch version of crossValidate. Bills are indexed by depemp id and then by bill number.
    * batchCrossValidate is run once, and each returned entry goes back to its bill through the
    * billNoSource key.
    */
   public static Consumer<List<DataValidate<DynamicObject>>> listCrossValidate = (List<DataValidate<DynamicObject>> dataValidates) -> {
      if (ObjectUtils.isEmpty(dataValidates)) {
         return;
      }
      // 获取单号字段 entryentity的单号字段和basepage的单号字段不一致
      String billnoField = isEntryParttime(dataValidates.get(0).getData()) ? "ebillno" : "billno";

      /* 按照人员id分组并以单据号分为map, 解决entryentity单行校验问题
       * Map<人员id, Map<单据号, 数据校验对象>>
       */
      Map<Long, Map<String, DataValidate<DynamicObject>>> depempMap = dataValidates.stream().collect(Collectors.groupingBy(dataValidate -> {
         DynamicObject ermanFile = dataValidate.getData().getDynamicObject("partperson");
         return ermanFile.getLong("depemp.id");
      }, Collectors.toMap(dataValidate -> dataValidate.getData().getString(billnoField), Function.identity())));

      // 批量校验兼职事务,并将返回数据按人员分组
      List<DynamicObject> parttimeBills = dataValidates.stream().map(DataValidate::getData).collect(Collectors.toList());
      Map<Long,List<Map<String, Object>>> resultMap = PerChgBizUtils.batchCrossValidate(parttimeBills);

      // 针对每个人下的兼职数据进行校验
      for (Map.Entry<Long, List<Map<String, Object>>> result : resultMap.entrySet()) {
         if (ObjectUtils.isEmpty(result.getValue())) {
            continue;
         }

         List<Map<String, Object>> crossList = result.getValue();

         // 将每一条兼职数据按照单号分组 Map<单号, 兼职校验数据>
         Map<String, List<Map<String, Object>>> crossMap = crossList.stream().collect(Collectors.groupingBy(cross -> String.valueOf(cross.get(KEY_BILLNOSOURCE))));
         // 找到单据对应的数据校验对象
         Long depempId = result.getKey();
         Map<String, DataValidate<DynamicObject>> validateMap = depempMap.get(depempId);

         for (Map.Entry<String, List<Map<String, Object>>> cross : crossMap.entrySet()) {
            List<Map<String, Object>> crossValidateList = cross.getValue();
            DataValidate<DynamicObject> dataValidate = validateMap.get(cross.getKey().toString());
            // Entries whose bill number has no DataValidate in this batch are ignored.
            if (!ObjectUtils.isEmpty(crossValidateList) && !ObjectUtils.isEmpty(dataValidate)) {
               PerChgBizUtils.dealCrossValidate(crossValidateList, dataValidate);
            }
         }
      }
   };

   /**
    * True when the data entity type's string form is entryentity, which listCrossValidate uses to
    * pick ebillno over billno.
    */
   public static boolean isEntryParttime(DynamicObject parttimeBill) {
      return "entryentity".equals(parttimeBill.getDataEntityType().toString());
   }

   /**
    * Single-bill check that the snapshot personnel file is still the person's primary one. No
    * current primary file reports resignation, and a different id reports a changed assignment.
    * Ids are compared as strings.
    */
   public static Predicate<DataValidate<DynamicObject>> ermanfFileChangeValidate = dataValidate -> {
      DynamicObject partBill = dataValidate.getData();
      // 最新任职信息
      long personId = partBill.getLong("person.id");
      DynamicObject currentErmanfFile = HRServiceUtil.getPrimaryErmanFile(personId);
      if (currentErmanfFile == null) {
         dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "all", ResManager.loadKDString("该员工已离职，无法继续发起兼职申请。","ParttimeValidateHelper_3","hr-hdm-business",new Object[0]));
         return false;
      }
      String currentFileId = currentErmanfFile.getString("id");
      String snapshotFileId = partBill.getString("partperson.id");
      if (!HRStringUtils.equals(snapshotFileId, currentFileId)) {
         String errorMsg = ResManager.loadKDString("该员工主任职信息已变化，请重新发起兼职申请。", "ParttimeValidateHelper_4",
                 "hr-hdm-business", new Object[0]);
         dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "all", errorMsg);
         return false;
      }
      return true;
   };

   /**
    * Batch version of ermanfFileChangeValidate. It queries primary files for the distinct employee
    * ids once and compares each bill's file id with the current one. An employee with no primary
    * file gets a null current id, so it receives the changed-assignment message rather than the
    * resignation one.
    */
   public static Consumer<List<DataValidate<DynamicObject>>> listErmanFileChangeValidate = (List<DataValidate<DynamicObject>> dataValidates) -> {
      StopWatch stopWatch = new StopWatch("listErmanfFileChangeValidate");
      stopWatch.start();
      List<Long> employeeIdList = dataValidates.stream().map(dataValidate -> {
         DynamicObject partBill = dataValidate.getData();
         return partBill.getLong("partperson.employee.id");
      }).distinct().collect(Collectors.toList());
      Map<Long, Long> currentErmanFileIdMap = getCurrentErmanFileIdMap(employeeIdList);
      dataValidates.stream().forEach(dataValidate -> {
         DynamicObject partBill = dataValidate.getData();
         long employeeId = partBill.getLong("partperson.employee.id");
         Long currentFileId = currentErmanFileIdMap.get(employeeId);
         Long snapshotFileId = partBill.getLong("partperson.id");
         // Long.equals(null) is false, so a missing current file counts as a mismatch.
         if (!snapshotFileId.equals(currentFileId)) {
            String errorMsg = ResManager.loadKDString("该员工主任职信息已变化，请重新发起兼职申请。", "ParttimeValidateHelper_4",
                    "hr-hdm-business", new Object[0]);
            dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "all", errorMsg);
         }
      });
      stopWatch.stop();
      LOGGER.info("listErmanFileChangeValidate finish ,cost time :{}",stopWatch.getNanoTime());
   };

   /**
    * Builds employee id -> current primary file id, or an empty map when the query returns
    * nothing; if an employee has several rows, the last one wins.
    */
   private static Map<Long, Long> getCurrentErmanFileIdMap(List<Long> employeeIdList) {
      DynamicObject[] primaryErmanFiles = HRServiceUtil.queryPrimaryErmanFile(employeeIdList, HRPI_ERMANFILE_SELECT_PROPS);
      if (primaryErmanFiles == null || primaryErmanFiles.length < 1) {
         return new HashMap<>();
      }
      Map<Long, Long> primaryErmanFileMap = new HashMap<>(primaryErmanFiles.length);
      for (DynamicObject ermanFile : primaryErmanFiles) {
         long ermanFileId = ermanFile.getLong("id");
         primaryErmanFileMap.put(ermanFile.getLong("employee_id"), ermanFileId);
      }
      return primaryErmanFileMap;
   }

   /**
    * Asks PersonnelChangeServiceHelper whether the file's employee has quit and fails the bill
    * with the resignation message if so.
    */
   public static Predicate<DataValidate<DynamicObject>> quitValidate = dataValidate -> {
      DynamicObject partBill = dataValidate.getData();
      DynamicObject ermanFile = partBill.getDynamicObject("partperson");
      boolean isQuit = PersonnelChangeServiceHelper.isQuit(ermanFile.getLong("employee.id"));
      if (isQuit) {
         String errorMsg = ResManager.loadKDString("该员工已离职，无法继续发起兼职申请。","ParttimeValidateHelper_3","hr-hdm-business",new Object[0]);
         dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "all", errorMsg);
         return false;
      }
      return true;
   };

   /**
    * Batch quit check. Employee ids are passed as collected, duplicates included, in one
    * getEmployeeStatus call. Each bill fails when its employee's labrelstatuscls_id equals
    * LabRelConstants.QUIT.
    */
   public static Consumer<List<DataValidate<DynamicObject>>> listQuitValidate = (List<DataValidate<DynamicObject>> dataValidates) -> {
      StopWatch stopWatch = new StopWatch("listQuitValidate");
      stopWatch.start();
      List<Long> employeeIds = dataValidates.stream().map(dataValidate -> {
         DynamicObject partBill = dataValidate.getData();
         DynamicObject ermanFile = partBill.getDynamicObject("partperson");
         return ermanFile.getLong("employee.id");
      }).collect(Collectors.toList());

      // 获取员工信息
      Map<Long,DynamicObject> employeeStatusMap = IParttimePersonService.getInstance().getEmployeeStatus(employeeIds);
      dataValidates.stream().forEach(dataValidate -> {
         DynamicObject partBill = dataValidate.getData();
         Long employeeId = partBill.getDynamicObject("partperson").getLong("employee.id");
         DynamicObject statusDy = employeeStatusMap.get(employeeId);
         if (LabRelConstants.QUIT.equals(statusDy.getLong("labrelstatuscls_id"))) {
            String errorMsg = ResManager.loadKDString("该员工已离职，无法继续发起兼职申请。","ParttimeValidateHelper_3","hr-hdm-business",new Object[0]);
            dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "all", errorMsg);
         }
      });
      stopWatch.stop();
      LOGGER.info("listQuitValidate finish ,cost time :{}",stopWatch.getNanoTime());
   };

   /**
    * The checks run only for save, submit and submiteffect, and are skipped when the option
    * carries "true" under the operate key.
    */
   public static boolean mustValidOp(OperateOption option, String operateKey) {
      return !getCallbackCheckFlag(option, operateKey) && (HRStringUtils.equals(operateKey, "save")
              || HRStringUtils.equals(operateKey, "submit") || HRStringUtils.equals(operateKey, "submiteffect"));
   }

   /**
    * Reads the option variable named after the operate key; only the exact string "true" sets the
    * flag.
    */
   public static boolean getCallbackCheckFlag(OperateOption option, String operateKey) {
      RefObject<String> callbackResult = new RefObject<>();
      option.tryGetVariableValue(operateKey, callbackResult);
      return HRStringUtils.equals(callbackResult.getValue(), "true");
   }

   /**
    * Sorts cross-validation entries by descending numeric range. Example: ranges "1" and "3" give
    * compare = 3 - 1 = 2, so the "3" entry comes first. Values must be numeric strings, or
    * Integer.valueOf throws NumberFormatException.
    */
   public static class CrossRangeComparator implements Comparator<Map<String, Object>> {
      public CrossRangeComparator() {
      }

      @Override
      public int compare(Map<String, Object> cross1, Map<String, Object> cross2) {
         Integer range1 = Integer.valueOf((String) cross1.get(KEY_CROSSVALIDATERANGE));
         Integer range2 = Integer.valueOf((String) cross2.get(KEY_CROSSVALIDATERANGE));
         return range2 - range1;
      }
   }

   /**
    * 进行中事务的提示文案
    *
    * @param actionEnum
    * @return
    */
   @Deprecated
   public static String buildCrossWarnMessage(PartTimeCrossActionEnum actionEnum) {

      // The action's display name fills the %s placeholder; Locale.ROOT keeps formatting
      // independent of the server locale.
      String warmMsg = String.format(Locale.ROOT, ResManager.loadKDString("已有进行中的%s事务，是否继续？", "ParttimeValidateHelper_1",
              "hr-hdm-business"), actionEnum.getName());
      return warmMsg;
   }

   /**
    * 互斥事务禁止发起兼职的提示
    *
    * @param actionEnum
    * @param personName
    * @param crossBillNo
    * @return
    */
   @Deprecated
   public static String buildCrossBanMessage(PartTimeCrossActionEnum actionEnum, String personName, String crossBillNo) {
      // Fills the placeholders in order: person name, action name, then the conflicting bill
      // number.
      String errMsg = String.format(ResManager.loadKDString("检测到“%1$s”已发生“%2$s”事务“%3$s”，不可发起兼职。", "ParttimeValidateHelper_8",
              "hr-hdm-business"), personName, actionEnum.getName(), crossBillNo);
      return errMsg;
   }
}
