/*
 * Validates rows of a batch transfer import, where each row is an EntryImportWrapper holding a
 * JSONObject of imported fields and a ValidateContext that gathers error messages under string
 * keys. Checks run in two phases. Before data init, the rows are checked for duplicate staff
 * numbers and required fields, and then the chosen post is checked against its effective date.
 * After data init, the rows are checked against the transfer date, licences, open bills in the
 * database, virtual organisations and other personnel change bills, and then the company rule is
 * checked row by row. Every predicate returns true, so a failure is shown only by messages written
 * into the rows.
 */
package kd.hr.hdm.business.domain.transfer.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.common.batch.EntryImportValidator;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;
import kd.hr.hdm.business.common.batch.JsonObjectUtil;
import kd.hr.hdm.business.domain.transfer.entity.ValidateContext;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.business.domain.transfer.service.external.AdminOrgExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.JobExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.PersonalChangeExternalService;
import kd.hr.hdm.common.transfer.enums.TransferTypeEnum;
import kd.hr.hdm.common.transfer.util.TransferCommonUtil;
import kd.hr.hpfs.business.service.cert.HRCertValidateServiceHelper;

// 实体导入校验服务
public class EntryImportValidateServiceImpl implements TransferEntryImportValidateService {

  /**
   * Logger shared by all the checks for progress and for exceptions they catch.
   */
  private static final Log LOGGER = LogFactory.getLog(EntryImportValidateServiceImpl.class);

  /**
   * Key read from each organisation info map returned by the admin org query; it marks a virtual
   * organisation.
   */
  private static final String IS_VIRTUAL_ORG = "isvirtualorg";


  /**
   * Phase one: the duplicate check and the required-field check run on every row, while the date
   * check runs only on a filtered subset.
   */
  @Override
  public Predicate<List<EntryImportWrapper>> beforeDataInitValidate() {
    return entryImportWrappers -> {

      // Runs first so that every row with a repeated staff number is flagged before the per-row
      // checks.
      validateRepeat().test(entryImportWrappers);

      // Each row gets its own required-field predicate, because the extra required field depends
      // on that row's postpattern.
      entryImportWrappers.forEach(temp -> doCommonValiddate().test(temp));

      // Keeps only rows whose ValidateContext is still empty. Rows already flagged by the repeat
      // or required checks are left out of the date query.
      List<EntryImportWrapper> collect = entryImportWrappers.stream().filter(temp -> temp.getValidateContext().getValidateResult().size() < 1).collect(Collectors.toList());

      // Queries the effective dates of the selected posts and compares them with the plan date of
      // the remaining rows.
      validateBusinessFieldDate().test(collect);

      return true;
    };
  }


  /**
   * Phase two runs the list-level checks as one chain and then the per-row business check.
   */
  @Override
  public Predicate<List<EntryImportWrapper>> afterDataInitValidate() {
    return entryImportWrappers -> {
      // Predicate.and stops at the first false result. Each check here returns true, including
      // inside its catch blocks, so all five always run in this order.
      validateTransferDate()
        .and(validateLicence())
        .and(checkRepeatInDb())
        .and(checkVirtualOrg())
        .and(excuteBatchPersonChangeCrossValidate())
        .test(entryImportWrappers);

      // The company rule is applied to every row, including rows already flagged by the list
      // checks.
      entryImportWrappers.forEach(temp -> doBusinessValiddate().test(temp));
      return true;
    };
  }

  /**
   * Builds the required-field predicate for one row. Eight fields are always required, and one
   * more is added according to the post mode.
   */
  @Override
  public Predicate<EntryImportWrapper> doCommonValiddate() {
    return temp -> {
      JSONObject jsonObject = temp.getJsonObject();
      // Raw post mode text is read before the predicate is built, because it decides which extra
      // field is required.
      String postPattern = jsonObject.getString("postpattern");

      // Required for every row: staff number, change action, transfer reason, target department,
      // target managing scope, post mode, target work location and plan date. Each check carries
      // its own localized message.
      Predicate<EntryImportWrapper> predicate = EntryImportValidator.NOT_EMPTY
        .testOnNotEmpty("personnumber", ResManager.loadKDString("请填写“工号”。",
          "EntryImportValidateServiceImpl_0", "hr-hdm-business", new Object[0]))
        .and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("affaction",
          ResManager.loadKDString("请填写“变动操作”。",
            "EntryImportValidateServiceImpl_1", "hr-hdm-business", new Object[0])))
        .and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("transferreason",
          ResManager.loadKDString("请填写“调动原因”。",
            "EntryImportValidateServiceImpl_4", "hr-hdm-business", new Object[0])))
        .and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("aorg",
          ResManager.loadKDString("请填写“调入部门”。", "EntryImportValidateServiceImpl_5",
            "hr-hdm-business", new Object[0])))
        .and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("amanagescope",
          ResManager.loadKDString("请填写调动后“所属管理范围”。",
            "EntryImportValidateServiceImpl_6", "hr-hdm-business", new Object[0])))
        .and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("postpattern",
          ResManager.loadKDString("请填写“任岗模式”。", "EntryImportValidateServiceImpl_7",
            "hr-hdm-business", new Object[0])))
        .and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("abaselocation",
          ResManager.loadKDString("请填写“调入工作地”。",
            "EntryImportValidateServiceImpl_10", "hr-hdm-business", new Object[0])))
        .and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("plandate",
          ResManager.loadKDString("请填写“调动日期”。",
            "EntryImportValidateServiceImpl_12", "hr-hdm-business", new Object[0])));
      // With no post mode there is no extra field to require, so only the base chain is tested.
      if (postPattern == null) {
        predicate.test(temp);
        return true;
      }
      LOGGER.info("doCommonValiddate postPattern:{}", postPattern);
      // The mode is matched against localized labels loaded through ResManager, so the imported
      // text must equal the label in the current language. Position adds aposition, job adds ajob
      // and standard position adds astposition. Any other text falls back to the base chain.
      if (ResManager.loadKDString("岗位", "EntryImportValidateServiceImpl_28", "hr-hdm-business", new Object[0]).equals(postPattern)) {
        predicate.and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("aposition",
          ResManager.loadKDString("请填写“岗位”。", "EntryImportValidateServiceImpl_8",
            "hr-hdm-business", new Object[0]))).test(temp);

      } else if (ResManager.loadKDString("职位", "EntryImportValidateServiceImpl_30", "hr-hdm-business", new Object[0]).equals(postPattern)) {
        predicate.and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("ajob",
          ResManager.loadKDString("请填写“职位”。", "EntryImportValidateServiceImpl_22",
            "hr-hdm-business", new Object[0]))).test(temp);
      } else if (ResManager.loadKDString("标准岗位", "EntryImportValidateServiceImpl_29", "hr-hdm-business", new Object[0]).equals(postPattern)) {
        predicate.and(EntryImportValidator.NOT_EMPTY.testOnNotEmpty("astposition",
          ResManager.loadKDString("请填写“标准岗位”。", "EntryImportValidateServiceImpl_9",
            "hr-hdm-business", new Object[0]))).test(temp);
      } else {
        predicate.test(temp);
      }
      return true;
    };
  }

  /**
   * Per-row business check used in phase two; it currently delegates to the company rule only.
   */
  @Override
  public Predicate<EntryImportWrapper> doBusinessValiddate() {
    return temp -> {
      LOGGER.info("start doBusinessValiddate");

      validateCompanyWhetherEquals().test(temp);

      LOGGER.info("end doBusinessValiddate");

      return true;
    };
  }

  /**
   * Collects the distinct numbers of the chosen post per mode, plus the evaluation job number,
   * queries their history once per category, and then compares each row's plan date with the
   * returned effective dates.
   */
  public Predicate<List<EntryImportWrapper>> validateBusinessFieldDate() {
    return entryImportWrappers -> {
      Set<String> stPositionSet = new HashSet<>();
      Set<String> positionSet = new HashSet<>();
      Set<String> jobSet = new HashSet<>();
      Set<String> evaluationJobSet = new HashSet<>();
      for (EntryImportWrapper entryImportWrapper : entryImportWrappers) {
        JSONObject jsonObject = entryImportWrapper.getJsonObject();
        // The evaluation job is optional and is collected for any post mode when present.
        JSONObject evaluationJob = jsonObject.getJSONObject("aevaluationjob");
        if (evaluationJob != null) {
          evaluationJobSet.add(evaluationJob.getString("number"));
        }
        String postPattern = jsonObject.getString("postpattern");
        // Uses the same localized mode labels as doCommonValiddate. The nested objects are read
        // without null checks, since these rows already passed the required-field check.
        if (ResManager.loadKDString("岗位", "EntryImportValidateServiceImpl_28", "hr-hdm-business", new Object[0]).equals(postPattern)) {
          String positionNumber = jsonObject.getJSONObject("aposition").getString("number");
          positionSet.add(positionNumber);
        } else if (ResManager.loadKDString("职位", "EntryImportValidateServiceImpl_30", "hr-hdm-business", new Object[0]).equals(postPattern)) {
          String jobNumber = jsonObject.getJSONObject("ajob").getString("number");
          jobSet.add(jobNumber);

        } else if (ResManager.loadKDString("标准岗位", "EntryImportValidateServiceImpl_29", "hr-hdm-business", new Object[0]).equals(postPattern)) {
          String stPositionNumber = jsonObject.getJSONObject("astposition").getString("number");
          stPositionSet.add(stPositionNumber);
        }
      }
      // Position and standard position history are queried as of the current date. Sets remove
      // duplicates, so two rows on the same position cause one lookup.
      Map<String, Object> stPosition = AdminOrgExternalService.getInstance().queryStdPositionByNumber(new ArrayList<>(stPositionSet), new Date());
      Map<String, Object> position = AdminOrgExternalService.getInstance().queryPositionHisByNumber(new ArrayList<>(positionSet), new Date());
      // Job and evaluation job both use the job history query with a null second argument, in two
      // separate calls.
      Map<String, Object> jobHisSimpleInfo = JobExternalService.getInstance().invokeQueryJobHisSimpleInfo(new ArrayList<>(jobSet), null);
      Map<String, Object> evaluataionJob = JobExternalService.getInstance().invokeQueryJobHisSimpleInfo(new ArrayList<>(evaluationJobSet), null);

      // Each query result is reduced to a number-to-first-effective-date map.
      Map<String, Date> stpostionNumberAndDate = preResolveDate(stPosition);
      Map<String, Date> positionNumberAndDate = preResolveDate(position);
      Map<String, Date> jobNumberAndDate = preResolveDate(jobHisSimpleInfo);
      Map<String, Date> evaluationJobNumberAndDate = preResolveDate(evaluataionJob);

      // Rows whose numbers were not returned have no date in the maps, so no error is raised for
      // them.
      compareDate(entryImportWrappers, stpostionNumberAndDate, positionNumberAndDate, jobNumberAndDate, evaluationJobNumberAndDate);

      return true;
    };
  }

  /**
   * For each row, compares the plan date with the first effective date of its evaluation job and
   * of the post named by its mode, and records a message when the plan date falls earlier.
   */
  private void compareDate(List<EntryImportWrapper> entryImportWrappers,
                           Map<String, Date> stpostionNumberAndDate, Map<String, Date> positionNumberAndDate,
                           Map<String, Date> jobNumberAndDate, Map<String, Date> evaluationJobNumberAndDate) {
    entryImportWrappers.forEach(entryImportWrapper -> {
      JSONObject jsonObject = entryImportWrapper.getJsonObject();
      java.util.Date userInputDate;
      // If plandate cannot be parsed as a date, the row gets a format error under key compareDate
      // and is skipped for the rest of this method.
      try {
        userInputDate = jsonObject.getDate("plandate");
      } catch (Exception exception) {
        entryImportWrapper.setCompleteValidResult("compareDate", ResManager.loadKDString("“调动日期”格式有误，请修改。",
          "EntryImportValidateServiceImpl_33", "hr-hdm-business", new Object[0]));
        LOGGER.info("compareDate dateformat exception ", exception);
        return;
      }
      // The formatted plan date, such as 2024-03-01, is the value put into the %s of every message
      // below.
      String formatDate = HRDateTimeUtils.format(userInputDate, "yyyy-MM-dd");
      String postPattern = jsonObject.getString("postpattern");
      // 评定职位任职
      JSONObject evaluationJobJson = jsonObject.getJSONObject("aevaluationjob");
      // The evaluation job result is stored under its own key, validateBusinessFieldDate1. This
      // keeps it apart from the post result, which uses validateBusinessFieldDate.
      if (evaluationJobJson != null) {
        String evaluationJobNumber = evaluationJobJson.getString("number");
        Date date = evaluationJobNumberAndDate.get(evaluationJobNumber);
        if (date != null) {
          // Date.before is strict. With an effective date of 2024-03-01, a plan date of 2024-02-29
          // is flagged, but a plan date of 2024-03-01 passes.
          boolean before = userInputDate.before(date);
          if (before) {
            entryImportWrapper.getValidateContext().setCompleteValidResult(
              "validateBusinessFieldDate1", String.format(ResManager.loadKDString("当前所填的评定职位的生效日期晚于%s",
                "", "", new Object[0]), formatDate));
          }
        }
      }
      // Only one of the three post branches runs, chosen by the same localized mode label as in
      // the collection loop.
      if (ResManager.loadKDString("岗位", "EntryImportValidateServiceImpl_28", "hr-hdm-business", new Object[0]).equals(postPattern)) {
        String positionNumber = jsonObject.getJSONObject("aposition").getString("number");

        Date positionFirstBesd = positionNumberAndDate.get(positionNumber);
        if (positionFirstBesd != null) {
          boolean postionBefore = userInputDate.before(positionFirstBesd);
          if (postionBefore) {
            entryImportWrapper.getValidateContext().setCompleteValidResult(
              "validateBusinessFieldDate", String.format(ResManager.loadKDString("当前所填的岗位的生效日期晚于%s",
                "", "", new Object[0]), formatDate));
          }
        }
      } else if (ResManager.loadKDString("职位", "EntryImportValidateServiceImpl_30", "hr-hdm-business", new Object[0]).equals(postPattern)) {
        String jobNumber = jsonObject.getJSONObject("ajob").getString("number");
        Date jobFirstBesd = jobNumberAndDate.get(jobNumber);
        if (jobFirstBesd != null) {
          boolean jobBefore = userInputDate.before(jobFirstBesd);
          if (jobBefore) {
            entryImportWrapper.getValidateContext().setCompleteValidResult(
              "validateBusinessFieldDate", String.format(ResManager.loadKDString("当前所填的任职职位的生效日期晚于%s",
                "", "", new Object[0]), formatDate));
          }
        }

      } else if (ResManager.loadKDString("标准岗位", "EntryImportValidateServiceImpl_29", "hr-hdm-business", new Object[0]).equals(postPattern)) {
        String stpositionNumber = jsonObject.getJSONObject("astposition").getString("number");
        Date firstBsed = stpostionNumberAndDate.get(stpositionNumber);
        if (firstBsed != null) {
          boolean before = userInputDate.before(firstBsed);
          if (before) {
            entryImportWrapper.getValidateContext().setCompleteValidResult(
              "validateBusinessFieldDate", String.format(ResManager.loadKDString("当前所填的标准岗位的生效日期晚于%s",
                "", "", new Object[0]), formatDate));
          }
        }
      }
    });
  }

  /**
   * Turns a query result into a number-to-firstbsed map. It accepts data as a
   * DynamicObjectCollection or as a List of maps, and returns an empty map for a null result or
   * any other shape.
   */
  private Map<String, Date> preResolveDate(Map<String, Object> invokeResult) {
    if (invokeResult == null) {
      return new HashMap<>(16);
    }
    Object data = invokeResult.get("data");
    if (data instanceof DynamicObjectCollection) {
      DynamicObjectCollection maps = (DynamicObjectCollection) data;
      // Entries missing a number or a firstbsed date are dropped. For a repeated number, the merge
      // function keeps the first date; for example, A01→2023-01-01 then A01→2023-06-01 gives
      // A01→2023-01-01.
      return maps.stream().filter(temp -> temp.get("firstbsed") != null && temp.get("number") != null).collect(Collectors.toMap(temp -> (String) temp.get("number"), temp -> (Date) temp.get("firstbsed"), (k1, k2) -> k1));
    } else if (data instanceof List) {
      List<Map<String, Object>> maps = (List) data;
      // Same reduction for plain maps. The raw cast lets the Object-keyed result be returned as
      // Map<String, Date>.
      return (Map) maps.stream().filter(temp -> temp.get("firstbsed") != null && temp.get("number") != null).collect(Collectors.toMap(temp -> temp.get("number"), temp -> temp.get("firstbsed"), (k1, k2) -> k1));
    } else {
      return new HashMap<>(16);
    }
  }



  /**
   * Compares the before and after company of a row against its change action id and writes an
   * acompany error when they conflict.
   */
  private Predicate<EntryImportWrapper> validateCompanyWhetherEquals() {
    return temp -> {
      LOGGER.info("start validateCompanyWhetherEquals");
      JSONObject jsonObject = temp.getJsonObject();
      ValidateContext validateContext = temp.getValidateContext();
      // 变动操作
      JSONObject affactionJSON = jsonObject.getJSONObject("affaction");
      Long affctionId = affactionJSON.getLong("id");
      Long bcompany = JsonObjectUtil.jsonObject2Long.apply(jsonObject, "bcompany");
      Long acompany = JsonObjectUtil.jsonObject2Long.apply(jsonObject, "acompany");
      // comRemained means the company is unchanged. For ids 1060 or 201060, an unchanged company
      // raises the cross-company message. For ids 1050 or 201050, a changed company raises the
      // in-company message. Other ids are not checked.
      boolean comRemained = bcompany.equals(acompany);
      // 跨公司调动
      if (comRemained && (1060 == affctionId || 201060 == affctionId)) {
        validateContext.setCompleteValidResult("acompany",
          ResManager.loadKDString("跨公司调动时，调入公司与调出公司不能相同，请修改。",
            "EntryImportValidateServiceImpl_14", "hr-hdm-business", new Object[0]));
      } else if (!comRemained && (1050 == affctionId || 201050 == affctionId)) {
        validateContext.setCompleteValidResult("acompany",
          ResManager.loadKDString("公司内调动时，调入公司应与调出公司相同。",
            "EntryImportValidateServiceImpl_13", "hr-hdm-business", new Object[0]));
      }
      LOGGER.info("end validateCompanyWhetherEquals");
      return true;
    };
  }

  /**
   * Returns true when the row's action id is one of the four ids used by the company rule.
   */
  private boolean isPresetAffaction(JSONObject jsonObject) {
    // 变动操作
    JSONObject affactionJSON = jsonObject
      .getJSONObject("affaction");
    Long affctionId = affactionJSON.getLong("id");
    return 1060 == affctionId || 201060 == affctionId
      || 1050 == affctionId || 201050 == affctionId;
  }

  /**
   * 校验调动日期是否晚于任职经历开始日期
   */
  private Predicate<List<EntryImportWrapper>> validateTransferDate() {
    // Each row triggers its own getEmpOrgrel lookup by bdepemp, so the number of calls grows with
    // the row count.
    return entryImportWrapper -> {
      entryImportWrapper.forEach(temp -> {
        JSONObject jsonObject = temp.getJsonObject();
        Long bDepempId = JsonObjectUtil.jsonObject2Long.apply(jsonObject, "bdepemp");
        // 查询任职经历中最小的开始日期
        Map<String, Object> map = ITransferBillService.getInstance().getEmpOrgrel(bDepempId);

        // When the lookup has no start date, both date comparisons are skipped. The
        // last-working-day check also needs minDate.
        Date minDate = (Date) map.get("startdate");
        if (minDate != null) {
          Date transferDate = TransferCommonUtil.string2Date.apply(jsonObject.getString("plandate"));
          if (transferDate.before(minDate)) {
            String errormsg = ResManager.loadKDString("“调动日期”应晚于生效的全职任职经历的“开始日期”。",
              "EntryImportValidateServiceImpl_17", "hr-hdm-business", new Object[0]);
            temp.getValidateContext().setCompleteValidResult("validateTransferDate_1", errormsg);
          }
        }
        // The last working day in the old department is optional. Without it, the row's check ends
        // after the plan date comparison.
        String transferOutLastdate = jsonObject.getString("transferoutlastdate");
        if (transferOutLastdate == null) {
          return;
        }
        Date transferoutlastdate = TransferCommonUtil.string2Date.apply(transferOutLastdate);
        if (minDate != null && transferoutlastdate != null && transferoutlastdate.before(minDate)) {
          String errormsg = ResManager.loadKDString("调出部门的“最后工作日”应晚于或等于生效的全职任职经历的“开始日期”。",
            "EntryImportValidateServiceImpl_26", "hr-hdm-business", new Object[0]);
          temp.getValidateContext().setCompleteValidResult("validateTransferDate_2", errormsg);
        }
      });

      return true;
    };
  }

  /**
   * Groups rows by the raw personnumber value and flags every row in any group larger than one.
   * For rows E001, E001, E002, both E001 rows get the repeat message and E002 gets none. Rows
   * without a staff number are left out of the grouping.
   */
  private Predicate<List<EntryImportWrapper>> validateRepeat() {
    return entryImportWrapper -> {
      // Because grouping uses the raw JSON value, a number stored as text and the same number
      // stored as a numeric value fall into different groups.
      Map<Object, List<EntryImportWrapper>> personnumber =
        entryImportWrapper.stream()
          .filter(temp -> temp.getJsonObject().get("personnumber") != null)
          .collect(Collectors
            .groupingBy(temp -> temp.getJsonObject().get("personnumber")));
      // Every row of a repeated group is flagged, not just the later ones, and each message quotes
      // that row's own staff number.
      personnumber.forEach((key, value) -> {
        if (value.size() > 1) {
          for (EntryImportWrapper importWrapper : value) {
            importWrapper.getValidateContext()
              .setCompleteValidResult("repeat",
                String.format(ResManager.loadKDString("工号为“%s”的员工存在多条调动数据。",
                    "EntryImportValidateServiceImpl_18", "hr-hdm-business", new Object[0]),
                  importWrapper.getJsonObject().getString("personnumber")));
          }
        }
      });
      return true;
    };
  }

  /**
   * 校验人员许可
   */
  private Predicate<List<EntryImportWrapper>> validateLicence() {
    // Sends the person ids of all rows to the licence service in one call and flags rows whose
    // licence status is false.
    return entryImportWrapper -> {
      try {
        // 许可校验
        Map<Long, EntryImportWrapper> personIdMap = toEntryImportWrapperMap(entryImportWrapper, "person");
        // Rows sharing a person id collapse to the first row through toEntryImportWrapperMap, so
        // only that row can be flagged.
        Map<Long, Map<String, Object>> license =
          HRCertValidateServiceHelper.checkPersonLicenses(new ArrayList<Long>(personIdMap.keySet()));
        // A null or empty reply is read as no licensed persons found, and every mapped row gets
        // that message.
        if (license == null || license.isEmpty()) {
          String message = ResManager.loadKDString("未检查到许可人员。",
            "EntryImportValidateServiceImpl_19", "hr-hdm-business", new Object[0]);
          personIdMap.forEach((personId, entryImportData) -> entryImportData.getValidateContext().setCompleteValidResult(
            "validateLicence", message));
        } else {
          // A person missing from the reply, or with an empty entry, passes. Only an explicit
          // false status produces the message with name and number.
          personIdMap.forEach((personId, entryImportData) -> {
            Map<String, Object> personInfo = license.get(personId);
            // The status value is unboxed directly, so an entry without a status key throws, and
            // the catch below then flags every row.
            if (personInfo == null || personInfo.isEmpty() || (Boolean) personInfo.get("status")) {
              return;
            }
            String name = (String) personInfo.get("name");
            String number = (String) personInfo.get("number");
            String message1 = String.format(Locale.ROOT, ResManager.loadKDString("%1$s（%2$s）许可校验异常，无法发起调动，请联系系统管理员确认许可信息。",
              "EntryImportValidateServiceImpl_21", "hr-hdm-business", new Object[0]), name, number);
            entryImportData.getValidateContext().setCompleteValidResult(
              "validateLicence", message1);
          });
        }
      } catch (Exception exception) {
        String message = ResManager.loadKDString("未检查到许可人员。",
          "EntryImportValidateServiceImpl_19", "hr-hdm-business", new Object[0]);
        entryImportWrapper.forEach(temp -> temp.getValidateContext().setCompleteValidResult(
          "validateLicence", message));
        LOGGER.error(exception);
      }
      return true;
    };
  }

  /**
   * 检查数据库中当前是否正在处于调动
   */
  private Predicate<List<EntryImportWrapper>> checkRepeatInDb() {
    // Queries submitted transfer bills for the rows' bdepemp ids and flags each row whose employee
    // already has one in progress.
    return entryImportWrapper -> {
      LOGGER.info("start EntryImportValidateServiceImpl checkRepeatInDb");
      try {
        // Keyed by bdepemp, the value that each returned bill's bdepemp is matched against.
        Map<Long, EntryImportWrapper> personIdMap = toEntryImportWrapperMap(entryImportWrapper, "bdepemp");
        DynamicObjectCollection submitTransferBillById =
          TransferBillRepository.getInstance().getSubmitTransferBillById(new ArrayList<Long>(personIdMap.keySet()));
        submitTransferBillById.forEach(temp -> {
          EntryImportWrapper dbExist = personIdMap.get(temp.getLong("bdepemp"));
          if (dbExist == null) {
            return;
          }
          // Batch transfer bills show the number from mid.billno. Other bill types show their own
          // billno.
          if (TransferTypeEnum.BATCH.getType().equals(temp.getLong("transfertype"))) {
            dbExist.getValidateContext()
              .setCompleteValidResult("checkRepeatInDb",
                String.format(ResManager.loadKDString("%1$s已处于调动流程中，批量调动单据编号为%2$s，无法发起调动，请重新选择调动人员。",
                    "EntryImportValidateServiceImpl_27", "hr-hdm-business", new Object[0]),
                  dbExist.getJsonObject().getString("ename"), temp.getString("mid.billno")));
          } else {
            dbExist.getValidateContext()
              .setCompleteValidResult("checkRepeatInDb",
                String.format(ResManager.loadKDString("%1$s已处于调动流程中，调动单据编码为%2$s，无法发起调动，请重新选择调动人员。",
                    "EntryImportValidateServiceImpl_20", "hr-hdm-business", new Object[0]),
                  dbExist.getJsonObject().getString("ename"), temp.getString("billno")));
          }

        });
      } catch (Exception exception) {
        // A failed query only logs the error. Rows are left unflagged and the chain continues.
        LOGGER.info("error EntryImportValidateServiceImpl checkRepeatInDb", exception);
        return true;
      } finally {
        LOGGER.info("end EntryImportValidateServiceImpl checkRepeatInDb");
      }

      return true;
    };
  }

  /**
   * 校验组织是否为虚拟组织
   */
  private Predicate<List<EntryImportWrapper>> checkVirtualOrg() {
    // Flags rows whose target department or target company is a virtual organisation, using one
    // admin org query for all distinct ids.
    return entryImportWrapper -> {
      LOGGER.info("start EntryImportValidateServiceImpl checkVirtualOrg");
      try {
        // Department and company ids are merged into one set, so an id used in both roles is
        // queried once.
        Set<Long> aOrgIds = entryImportWrapper.stream()
          .map(temp -> JsonObjectUtil.jsonObject2Long.apply(temp.getJsonObject(), "aorg"))
          .collect(Collectors.toSet());
        Set<Long> aCompanyIds = entryImportWrapper.stream()
          .map(temp -> JsonObjectUtil.jsonObject2Long.apply(temp.getJsonObject(), "acompany"))
          .collect(Collectors.toSet());
        Set<Long> orgIds = new HashSet<>(aOrgIds);
        orgIds.addAll(aCompanyIds);
        // 查询组织是否为虚拟组织，有虚拟组织则校验不通过
        AdminOrgExternalService adminOrgService = AdminOrgExternalService.getInstance();
        // The reply is keyed by the id as text, so an id of 123 is looked up with the key "123".
        Map<String, Map<String, Object>> adminOrgInfoMap = adminOrgService.invokeAdminOrgInfoQuery(new ArrayList<>(orgIds));
        // An empty reply means nothing can be judged virtual, so no row is flagged.
        if (CollectionUtils.isEmpty(adminOrgInfoMap)) {
          return true;
        }
        entryImportWrapper.forEach(temp -> {
          Long aOrgId = JsonObjectUtil.jsonObject2Long.apply(temp.getJsonObject(), "aorg");
          Map<String, Object> aOrgInfo = adminOrgInfoMap.get("" + aOrgId);
          // The flag is compared as text, so a Boolean true and the string "true" both count as
          // virtual.
          if (aOrgInfo != null
            && HRStringUtils.equals(aOrgInfo.get(IS_VIRTUAL_ORG) + "", "true")) {
            temp.setCompleteValidResult("checkOrgIsVirtualOrg", String
              .format(ResManager.loadKDString("调入部门“%1$s”为虚拟组织，请修改。",
                "EntryImportValidateServiceImpl_34", "hr-hdm-business", new Object[0]),
                aOrgInfo.get("name")));
          }
          Long aCompanyId = JsonObjectUtil.jsonObject2Long.apply(temp.getJsonObject(), "acompany");
          Map<String, Object> aCompanyInfo = adminOrgInfoMap.get("" + aCompanyId);
          if (aCompanyInfo != null
            && HRStringUtils.equals(aCompanyInfo.get(IS_VIRTUAL_ORG) + "", "true")) {
            temp.setCompleteValidResult("checkCompanyIsVirtualOrg", String
              .format(ResManager.loadKDString("调入公司“%1$s”为虚拟组织，请修改。",
                "EntryImportValidateServiceImpl_35", "hr-hdm-business", new Object[0]),
                aCompanyInfo.get("name")));
          }
        });
      } catch (Exception exception) {
        LOGGER.info("error EntryImportValidateServiceImpl checkVirtualOrg", exception);
        return true;
      } finally {
        LOGGER.info("end EntryImportValidateServiceImpl checkVirtualOrg");
      }

      return true;
    };

  }

  /**
   * Indexes rows by the Long value of the given field. When two rows share a key, the first row
   * wins.
   */
  private Map<Long, EntryImportWrapper> toEntryImportWrapperMap(
    List<EntryImportWrapper> entryImportWrapper, String fieldKey) {
    return entryImportWrapper.stream()
      .collect(Collectors.toMap(
        temp -> JsonObjectUtil.jsonObject2Long.apply(temp.getJsonObject(), fieldKey),
        temp -> temp,
        (k1, k2) -> k1));
  }

  /**
   * Sends one overlap-check request per row that has a change action to the personnel change
   * service. It then flags the first conflicting bill reported for each employee.
   */
  private Predicate<List<EntryImportWrapper>> excuteBatchPersonChangeCrossValidate() {
    return entryImportWrappers -> {
      LOGGER.info("start EntryImportValidateServiceImpl excuteBatchPersonChangeCrossValidate");
      try {
        // Sized at twice the row count, such as 20 for 10 rows, so the map keyed by bdepemp fills
        // without resizing.
        Map<Long, EntryImportWrapper> map = new HashMap<>(entryImportWrappers.size() << 1);
        List<Map<String, Object>> params = new ArrayList<>();
        entryImportWrappers.forEach(temp -> {
          Long actionId = JsonObjectUtil.jsonObject2Long.apply(temp.getJsonObject(), "affaction");
          // Rows with no action or action 0 send no request and cannot be flagged by this check.
          if (actionId == null || actionId == 0) {
            return;
          }
          Map<String, Object> paramMap = buildPersonChangeOverlapCheckParam(temp.getJsonObject());
          params.add(paramMap);
          map.put(JsonObjectUtil.jsonObject2Long.apply(temp.getJsonObject(), "bdepemp"), temp);
        });
        // With no requests, the external call is skipped.
        if (params.size() < 1) {
          return true;
        }
        // 调用人事异动单据跨单据校验接口
        Map<String, Object> perChgResult = PersonalChangeExternalService.getInstance().invokerBatchPerChgCrossValidate(params);
        // When the service reports failure, each row without its own cross-check result gets the
        // crossinterface marker with code 9.
        if (!(Boolean) perChgResult.get("success")) {
          entryImportWrappers.forEach(temp -> {
            ValidateContext context = temp.getValidateContext();
            if (!context.getValidateResult().containsKey("excuteBatchPersonChangeCrossValidate")) {
              context.setResult("crossinterface", "Invoke crossinterface Exception.", "9");
            }
          });
          LOGGER.error("excuteBatchPersonChangeCrossValidate result is error , the result is :[{}]", perChgResult);
          return true;
        }
        // The data map is keyed by depemp id, which matches the keys put into map above.
        Map<Long, List<Map<String, Object>>> crossValidateMap = (Map<Long, List<Map<String, Object>>>) perChgResult.get("data");
        crossValidateMap.forEach((depempId, result) -> {
          EntryImportWrapper entryImportWrapper1 = map.get(depempId);
          // Results with crossValidRes "0" are skipped. The first other result writes the message,
          // and the break stops any later conflicts for that employee from overwriting it.
          for (Map<String, Object> temp : result) {
            String crossValidRes = (String) temp.get("crossValidRes");
            if (crossValidRes.equals("0")) {
              continue;
            }
            String billNo = (String) temp.get("billNo");
            String ename = entryImportWrapper1.getJsonObject().getString("ename");

            // effectTime is taken as epoch milliseconds and formatted as the conflict date in the
            // message.
            long quitEffectTime = (Long) temp.get("effectTime");
            Date quitEffectDate = new Date(quitEffectTime);
            String actionName = (String) temp.get("actionName");
            String quitTime = HRDateTimeUtils.formatDate(quitEffectDate, null);
            entryImportWrapper1.getValidateContext()
              .setCompleteValidResult("excuteBatchPersonChangeCrossValidate",
                MessageFormat.format(
                  ResManager.loadKDString(
                    "员工“{0}”已处于{1}流程中，{1}日期为“{2}”，{1}单据编号为“{3}”，无法发起调动，请修改调动日期。",
                    "EntryImportValidateServiceImpl_31", "hr-hdm-business", new Object[0]), ename,
                  actionName, quitTime, billNo));
            // One message per employee is enough to block the row.
            break;
          }
        });
      } catch (Exception exception) {
        LOGGER.error("error EntryImportValidateServiceImpl excuteBatchPersonChangeCrossValidate",
          exception);
        entryImportWrappers.forEach(temp -> {
          ValidateContext context = temp.getValidateContext();
          if (!context.getValidateResult().containsKey("excuteBatchPersonChangeCrossValidate")) {
            context.setResult("crossinterface", "Invoke crossinterface Exception.", "9");
          }
        });
        return true;
      } finally {
        LOGGER.info("end EntryImportValidateServiceImpl excuteBatchPersonChangeCrossValidate");
      }

      return true;
    };
  }

  /**
   * Maps an action id string to a constant. It implements Supplier of itself so that a constant
   * can be passed directly as a fallback.
   */
  enum CrossActionEnum implements Supplier<CrossActionEnum> {
    OTHER("9999"),
    QUIT("1020");
    private String actionId;

    CrossActionEnum(String actionId) {
      this.actionId = actionId;
    }

    public String getActionId() {
      return actionId;
    }

    /**
     * Returns the constant whose id equals the given text, or OTHER when none does; for example,
     * "1020" gives QUIT and "123" gives OTHER.
     */
    static CrossActionEnum getAction(String action) {
      CrossActionEnum[] enumConstants = CrossActionEnum.class.getEnumConstants();
      return Arrays.asList(enumConstants).stream()
        .filter(actionEnum -> HRStringUtils.equals(action, actionEnum.getActionId()))
        .findFirst().orElseGet(OTHER);
    }

    /**
     * Returning this lets OTHER serve as the orElseGet supplier in getAction.
     */
    @Override
    public CrossActionEnum get() {
      return this;
    }
  }

  /**
   * Builds one overlap-check request for a row: bill number, action, effective time, person,
   * employee, managing scope and depemp id. Ids are sent as text.
   */
  private Map<String, Object> buildPersonChangeOverlapCheckParam(JSONObject transferBill) {
    Map<String, Object> params = new HashMap<>();
    params.put("billNo", transferBill.getString("ebillno"));
    params.put("actionId", String
      .valueOf(JsonObjectUtil.jsonObject2Long.apply(transferBill, "affaction")));
    // realitydate is sent as epoch milliseconds, so the row must carry that date.
    params.put("effectTime", transferBill.getDate("realitydate").getTime());
    // String.valueOf on a null Long gives the text "null", so a missing id is sent as that word.
    params.put("personId", String.valueOf(JsonObjectUtil.jsonObject2Long.apply(transferBill,
      "person")));
    params
      .put("employeeId", String.valueOf(JsonObjectUtil.jsonObject2Long.apply(transferBill,
        "bemployee")));
    params.put("managingScopeId", String.valueOf(JsonObjectUtil.jsonObject2Long.apply(transferBill,
      "bcmp")));
    params.put("depEmpId", String.valueOf(JsonObjectUtil.jsonObject2Long.apply(transferBill,
      "bdepemp")));
    return params;
  }

  /**
   * 比较调动前后两个字段的值是否相同
   */
  private Predicate<JSONObject> fieldRemained(String bFieldName, String aFieldName,
                                              String fieldType) {
    // Compares two fields of one JSON row. Type "0" compares them as Long and type "1" as String;
    // any other type returns true without comparing.
    return jsonObject -> {
      boolean result = true;
      try {
        // A null before-value first sets the result to false; the equals call on it then throws,
        // and the catch keeps that false.
        if (fieldType.equals("0")) {
          Long bField = JsonObjectUtil.jsonObject2Long.apply(jsonObject, bFieldName);
          if (bField == null) {
            result = false;
          }
          Long aField = JsonObjectUtil.jsonObject2Long.apply(jsonObject, aFieldName);
          result = bField.equals(aField);
          LOGGER.info(
            "fieldRemained  bFieldName:{} , aFieldName:{} , bField:{} , aField:{} , fieldType:{}",
            new Object[]{bFieldName, aFieldName, bField, aField, fieldType});
        } else if (fieldType.equals("1")) {
          String bField = JsonObjectUtil.jsonObject2String.apply(jsonObject, bFieldName);
          if (bField == null) {
            result = false;
          }
          String aField = JsonObjectUtil.jsonObject2String.apply(jsonObject, aFieldName);
          result = bField.equals(aField);
          LOGGER.info(
            "fieldRemained bFieldName:{} , aFieldName:{} , bField:{} , aField:{} , fieldType:{}",
            new Object[]{bFieldName, aFieldName, bField, aField, fieldType});
        }
      } catch (Exception exception) {
        // Any exception during the comparison is logged with the row, and the last assigned result
        // is returned.
        LOGGER.error("jsonObject : {} ,fieldRemained  bFieldName:{} , aFieldName:{} ",
          new Object[]{jsonObject.toString(), bFieldName, aFieldName});
      }
      return result;
    };
  }
}
