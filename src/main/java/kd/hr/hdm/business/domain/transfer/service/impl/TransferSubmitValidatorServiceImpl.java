/*
 * Builds validation predicates that run when transfer bills are saved or submitted, each over a
 * list of DataDiv rows pairing a bill DynamicObject with a ValidateContext whose result map
 * collects errors by field key. Most predicates first keep only rows whose result map is still
 * empty, so a row flagged by an earlier check is skipped by later ones, which makes the order in
 * which callers chain them matter. Checks record failures in the row's context and nearly all
 * return true; getStaffInfo returns false when the staffing service gives no response. Data flows
 * to external services for data permission, in-process bills, staffing quota and person licenses,
 * and the results are mapped back onto rows by id, employment id or person id.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.entity.TransferStaffVO;
import kd.hr.hdm.business.domain.transfer.entity.ValidateContext;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.business.domain.transfer.service.ITransferPersonChangeService;
import kd.hr.hdm.business.domain.transfer.service.ITransferSubmitValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferValidatorService;
import kd.hr.hdm.business.domain.transfer.service.external.HrcsExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.TransferStaffService;
import kd.hr.hdm.business.domain.transfer.service.validator.Validator;
import kd.hr.hdm.common.transfer.enums.TransferApproveStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferOriginatorEnum;
import kd.hr.hdm.common.transfer.enums.TransferStaffEnum;
import kd.hr.hdm.common.transfer.enums.TransferTypeEnum;
import kd.hr.hpfs.business.service.cert.HRCertValidateServiceHelper;

public class TransferSubmitValidatorServiceImpl implements ITransferSubmitValidatorService {

    /**
     * The only field; the class keeps no other state, so one instance can build predicates for any
     * number of calls.
     */
    private static final Log LOGGER = LogFactory.getLog(TransferSubmitValidatorServiceImpl.class);

    @Override
    public Predicate<List<DataDiv>> checkSubmitDataRule(String permItemId, String appid, String pageId, String errorMsg) {
        // Sends the ids of all still-unflagged rows in one data-rule call for the current user,
        // then flags each row whose id maps to anything other than TRUE with errorMsg under
        // "dataRule". Example: rows 11 and 12, result {11=true} gives row 12 the error.
        return dataDivs -> {
            List<DataDiv> tmps = dataDivs.stream().filter(dataDiv ->
                    dataDiv.getValidatorContext().getValidateResult().size() < 1)
                    .collect(Collectors.toList());
            if (tmps.size() < 1) {
                return true;
            }
            // The "id" values collected here are the same ones looked up at the map step below, so
            // the service's result keys must match these objects for rows to pass.
            List<Object> id = tmps.stream().map(temp -> temp.getDynamicObject().get("id")).collect(Collectors.toList());

            QFilter[] ids = new QFilter("id", "in", id).toArray();
            Map<Object, Boolean> hasPermission = HrcsExternalService.getInstance().invokeMatchDataRule(
                    RequestContext.get().getCurrUserId(), appid, pageId, permItemId, ids, null);
            LOGGER.info("TransferValidatorServiceImpl checkDataRule invoke result : {}", hasPermission.toString());
            tmps.forEach(dataDiv -> {
                DynamicObject dynamicObject = dataDiv.getDynamicObject();
                Object key = dynamicObject.get("id");
                Boolean result = hasPermission.get(key);
                // A missing entry is logged but still treated as denied by the check that follows,
                // since null is not Boolean.TRUE.
                if (result == null) {
                    LOGGER.error("TransferValidatorServiceImpl checkDataRule error the value is null for id : {} ", key.toString());
                }
                if (!Boolean.TRUE.equals(result)) {
                    dataDiv.getValidatorContext().setResult("dataRule", errorMsg);
                }
            });
            return true;
        };
    }

    /**
     * desc:提交查询数据库中是否已有调动申请中的数据
     */
    @Override
    public Predicate<List<DataDiv>> checkRepeatInDb(List<DynamicObject> dynamicObjects) {
        // Looks up bills already in a transfer process and flags every unflagged row whose
        // employment id (bdepemp.id) matches one of them, naming the person and the in-process
        // bill number.
        return dataDivs -> {
            List<DataDiv> tmps = dataDivs.stream().filter(dataDiv ->
                    dataDiv.getValidatorContext().getValidateResult().size() < 1)
                    .collect(Collectors.toList());
            if (tmps.size() < 1) {
                return true;
            }

            // The query is driven by the dynamicObjects captured when the predicate was built, not
            // by the rows passed to test.
            DynamicObjectCollection submitTransferBillById = ITransferBillService.getInstance().getSubmitTransferBillById(dynamicObjects);

            //入参EmpEntity数据库中重复的数据行depEmp
            List<Long> ids = submitTransferBillById.stream().map(temp ->
                    temp.getLong("bdepemp")).collect(Collectors.toList());

            // If several in-process bills share one employment, the merge keeps the first, so the
            // message always cites the first bill returned.
            Map<Long, DynamicObject> bdepemp = submitTransferBillById.stream().collect(Collectors.toMap(
                    temp -> temp.getLong("bdepemp"),
                    temp -> temp, (o1, o2) -> o1));

            tmps.stream().filter(temp -> ids.contains(temp.getDynamicObject().getLong("bdepemp.id")))
                    .collect(Collectors.toList()).forEach(temp -> {
                        DynamicObject processingBill = bdepemp.get(
                                temp.getDynamicObject().getLong("bdepemp.id"));
                        // For a batch-type in-process bill the number comes from its mid.billno;
                        // otherwise the bill's own billno is used. Example: row with bdepemp.id
                        // 1001 and a non-batch in-process bill for 1001 numbered X gives a message
                        // with the person's name and X.
                        if (TransferTypeEnum.BATCH.getType().equals(processingBill.getLong("transfertype"))) {
                            temp.getValidatorContext().setResult("bdepemp",
                                    String.format(ResManager.loadKDString("%1$s已处于调动流程中，批量调动单据编码为%2$s，无法发起调动，请重新选择调动人员。",
                                            "TransferSubmitValidatorServiceImpl_13", "hr-hdm-business"),
                                            temp.getDynamicObject().getString("person.name"),
                                            processingBill.getString("mid.billno")));
                        }else {
                            temp.getValidatorContext().setResult("bdepemp",
                                    String.format(ResManager.loadKDString("%1$s已处于调动流程中，调动单据编码为%2$s，无法发起调动，请重新选择调动人员。",
                                            "TransferSubmitValidatorServiceImpl_1", "hr-hdm-business"),
                                            temp.getDynamicObject().getString("person.name"),
                                            bdepemp.get(temp.getDynamicObject().getLong("bdepemp.id")).getString("billno")));
                        }

                    });
            return true;
        };
    }

    @Override
    public Predicate<List<DataDiv>> checkRepeat() {
        // Groups unflagged rows by employment id within the same list and flags every member of
        // any group with more than one row. Example: two rows with id 7 and one with id 8 flags
        // both id-7 rows and leaves the id-8 row untouched.
        return transferBills -> {
            // Rows with employment id 0 are left out, so rows without an employment are never
            // treated as duplicates of each other.
            transferBills.stream().filter(temp -> temp.getDynamicObject().getLong("bdepemp.id") != 0
                    && temp.getValidatorContext().getValidateResult().size() < 1)
                    .collect(Collectors.toMap(
                            key -> key.getDynamicObject().getLong("bdepemp.id"),
                            value -> Lists.newArrayList(value),
                            (o1, o2) -> {
                                // Lists.newArrayList gives a mutable list per key, so this merge
                                // can append the colliding rows in place.
                                o1.addAll(o2);
                                return o1;
                            })).forEach((key, value) -> {
                        //提示信息
                        if (value.size() > 1) {
                            value.forEach(temp -> {
                                if (temp.getValidatorContext().getValidateResult().size() < 1) {
                                    DynamicObject transferBill = temp.getDynamicObject();
                                    // Batch bills get a per-person "multiple rows" message; all
                                    // other bills get one generic duplicate message.
                                    if (TransferTypeEnum.BATCH.getType().equals(transferBill.getLong("transfertype.id"))){
                                        temp.getValidatorContext().setResult("bdepemp",
                                                String.format(Locale.ROOT, ResManager.loadKDString("%1$s存在多行数据。",
                                                        "TransferSubmitValidatorServiceImpl_14", "hr-hdm-business"),
                                                        transferBill.getString("person.name")));
                                    }else {
                                        temp.getValidatorContext().setResult("bdepemp",
                                                ResManager.loadKDString("检测到存在针对同一调动人员的同一任职调动的多张单据。",
                                                        "TransferSubmitValidatorServiceImpl_0", "hr-hdm-business"));
                                    }
                                }
                            });
                        }
                    });
            return true;
        };
    }

    @Override
    public Predicate<List<DataDiv>> validateSubmitPostpatternEffctDate(String condition, String menuFlag, String orgValidateConfig, String companyValidateConfig) {
        // A fresh predicate is built from the validator service on every test call, with all four
        // arguments passed straight through.
        return dataDiv -> ITransferValidatorService
                .getInstance()
                .validateBusinessFieldEffectDate(condition, menuFlag, orgValidateConfig, companyValidateConfig)
                .test(dataDiv);
    }


    @Override
    public Predicate<List<DataDiv>> batchCheckRepeatInPerChg() {
        return  dataDivs -> {
            // Only unflagged rows go to the batch person-change cross check; the predicate returns
            // true whatever that check finds.
            List<DataDiv> tmps = dataDivs.stream().filter(dataDiv ->
                            dataDiv.getValidatorContext().getValidateResult().size() < 1)
                    .collect(Collectors.toList());
            ITransferPersonChangeService.getInstance().excuteBatchPersonChangeCrossValidate(tmps);
            return true;
        };
    }

    /**
     * 定编检查
     */
    @Override
    public Predicate<List<DataDiv>> getStaffInfo() {
        return dataDivs -> {
            //基本类校验不通过的数据不参与编制
            List<DataDiv> dataDivList = dataDivs.stream().filter(dataDiv -> {
                DynamicObject transferBill = dataDiv.getDynamicObject();
                return dataDiv.getValidatorContext().getValidateResult().size() < 1
                        && 0 != transferBill.getLong("arealityorg.id")
                        && !HRObjectUtils.isEmpty(transferBill.get("realitydate"));
            }).collect(Collectors.toList());
            if (dataDivList.size() < 1) {
                return true;
            }

            List<DynamicObject> transferBills = dataDivList.stream().map(DataDiv::getDynamicObject).collect(Collectors.toList());

            // One staffing query in NEW mode covers all eligible bills at once.
            StaffResponse<StaffQueryOutParamMap> staffUseInfoDetail = TransferStaffService.getInstance().getStaffUseInfoDetail(TransferStaffEnum.NEW.name(), transferBills);

            // A null response means the staffing call failed; every eligible row gets the generic
            // staffing message and the predicate yields false.
            if (staffUseInfoDetail == null) {
                //调用定编接口异常
                dataDivList.forEach(dataDiv -> setStaffReason(dataDiv, null));
                return false;
            }

            StaffQueryOutParamMap data = staffUseInfoDetail.getData();
            //根据定编结果设置定编提示信息
            dataDivList.forEach(dataDiv -> {
                DynamicObject dynamicObject = dataDiv.getDynamicObject();
                // The lookup key is built from the bill by TransferStaffVO, so it must match how
                // the staffing service keyed its result map.
                String queryStaffKey = TransferStaffVO.getQueryStaffKey(dynamicObject);
                StaffQueryOutParam staffQueryOutParam = data.get(queryStaffKey);
                boolean allow = staffQueryOutParam.isAllow();
                // The reason list is stored via its toString, for example "[reason A, reason B]".
                if (!allow)
                    setStaffReason(dataDiv, staffQueryOutParam.getReasonList().toString());
            });
            return true;
        };

    }

    /**
     * Writes the staffing reason straight into the row's result map, only when the row has no
     * error yet, so an earlier error is never overwritten.
     */
    private void setStaffReason(DataDiv dataDiv, String reason) {
        ValidateContext validatorContext = dataDiv.getValidatorContext();
        Map<String, String> validateResult = validatorContext.getValidateResult();
        if (validateResult.size() < 1) {
            // Null, empty, or the literal text "null" falls back to the generic staffing error
            // message.
            reason = !HRStringUtils.isEmpty(reason) && !"null".equals(reason) ? reason : ResManager.loadKDString("编制处理异常，请联系管理员处理。", "TransferValidatorServiceImpl_2", "hr-hdm-business");
            validateResult.put("queryStaff", reason);
        }

    }


    @Override
    public Predicate<List<DataDiv>> submitValidate(String menuFlag) {
        // Runs the combined status check on each row; the boolean each row yields is discarded and
        // the predicate always returns true.
        return dataDivs -> {
            dataDivs.forEach(temp -> getPredicate(menuFlag).test(temp));
            return true;
        };
    }

    private Predicate<DataDiv> getPredicate(String menuFlag) {
      // Chains three status checks, all reported under "auditstatus"; each one applies only to its
      // own menuFlag ("in", "out" or "apply") and returns TRUE for any other flag.
      return Validator.CUSTOMIZE.testOnCustomized("auditstatus", ResManager.loadKDString("只能提交调入审批状态为“待调入部门提交”“待调入部门重新提交”的单据。",
                "TransferValidatorServiceImpl_0", "hr-hdm-business"),
                /**
                 * 只有待调入部门提交”“待调入部门重新提交”的单据可用办理调入操作
                 */
                temp -> {
                  DynamicObject dynamicObject = temp.getDynamicObject();
                  // For the transfer-in menu, transferinstatus must equal the transferInInit or
                  // transferInReSubmit approve status.
                  if ("in".equals(menuFlag)){
                    String auditstatus = dynamicObject.getString("transferinstatus");
                    if (!(HRStringUtils.equals(auditstatus, TransferApproveStatusEnum.transferInInit.getApproveStatus())) &&
                        !HRStringUtils.equals(auditstatus,TransferApproveStatusEnum.transferInReSubmit.getApproveStatus())){
                      return Boolean.FALSE;
                    }
                    return Boolean.TRUE;
                  }
                 return Boolean.TRUE;
                })
          .and(Validator.CUSTOMIZE.testOnCustomized("auditstatus", ResManager.loadKDString("只能提交调出审批状态为“待调出部门提交”“待调出部门重新提交”的单据。",
                        "TransferSubmitValidatorServiceImpl_10", "hr-hdm-business"),
                /**
                 * 校验调出审批状态，决定单据能否办理调出操作
                 */
                        temp -> {
                  DynamicObject dynamicObject = temp.getDynamicObject();
                  // Only the transfer-out menu applies this check, reading transferoutstatus;
                  // every other flag passes.
                  if ("out".equals(menuFlag)){
                    String auditstatus = dynamicObject.getString("transferoutstatus");
                    if (!(HRStringUtils.equals(auditstatus, TransferApproveStatusEnum.transferInInit.getApproveStatus())) &&
                            !HRStringUtils.equals(auditstatus,TransferApproveStatusEnum.transferInReSubmit.getApproveStatus())){
                      return Boolean.FALSE;
                    }
                    return Boolean.TRUE;
                  }
                  return Boolean.TRUE;
                }))
                .and(Validator.CUSTOMIZE.testOnCustomized("auditstatus", ResManager.loadKDString("只能提交审批状态为“暂存”的单据。",
                        "TransferSubmitValidatorServiceImpl_11", "hr-hdm-business"),
                        /**
                         * 只有暂存”的单据可用执行提交操作
                         */
                        temp -> {
                  DynamicObject dynamicObject = temp.getDynamicObject();
                  // For the apply menu the bill's auditstatus must be "A", the status the message
                  // calls 暂存.
                  if ("apply".equals(menuFlag)) {
                    String auditstatus = dynamicObject.getString("auditstatus");
                    if (!(HRStringUtils.equals(auditstatus, "A"))) {
                      return Boolean.FALSE;
                    }
                  }
                    return Boolean.TRUE;
                }));
    }

    /**
     * desc:申请并生效提交动作校验
     */
    @Override
    public Predicate<List<DataDiv>> submitEffectValidate(String menuFlag) {
        return dataDivs -> {
            // Only the apply menu is checked, and every row whose billstatus is not "A" is
            // flagged, including rows already flagged by earlier checks.
            if ("apply".equals(menuFlag)) {
                dataDivs.stream().filter(temp -> !"A".equals(temp.getDynamicObject().getString("billstatus")))
                        .forEach(temp -> temp.getValidatorContext().setResult("billstatus",
                                ResManager.loadKDString("只可提交并生效单据状态为“暂存”的单据。",
                                        "TransferSubmitValidatorServiceImpl_12", "hr-hdm-business")));
            }
            return true;
        };
    }

    /**
     * 只处理校验通过的数据
     */
    private Function<List<DataDiv>, List<DataDiv>> getPassDataDiv(){
        // Returns a new list of the rows with an empty result map; the input list is not changed.
        return  dataDivs -> dataDivs.stream().filter(dataDiv -> dataDiv.getValidatorContext().getValidateResult().size() < 1)
                .collect(Collectors.toList());
    }

    /**
     * desc:是否重复发起，保存和提交时使用，过滤掉本单
     */
    private DynamicObject[] getTransfers(List<DynamicObject> dynamicObjects, String operateType){
        // Queries other bills for the same employments, leaving out the bills being processed by
        // their ids.
        List<Long> depIds = new ArrayList<>(dynamicObjects.size());
        List<Long> ids = new ArrayList<>(dynamicObjects.size());
        for(DynamicObject dy : dynamicObjects){
            depIds.add(dy.getLong("bdepemp.id"));
            ids.add(dy.getLong("id"));
        }
        QFilter depFilter = new QFilter("bdepemp", "in", depIds);
        QFilter idFilter = new QFilter("id" , "not in" ,ids);
        // 保存时，只查本人发起的单据
        if ("save".equals(operateType)){
            QFilter originatorFilter = new QFilter("originator", "=", TransferOriginatorEnum.MY.getOriginator());
            depFilter.and(originatorFilter);
        }
        QFilter billStatusFilter1 = new QFilter("billstatus", "in", new String[]{"A", "G", "B", "D"});
        QFilter billStatusFilter2 = new QFilter("billstatus", "=", "C");
        QFilter transferStatusFilter = new QFilter("transferstatus", "=", "4");
        // The status part is OR-ed: billstatus in A, G, B or D, or billstatus C together with
        // transferstatus 4.
        depFilter.and(idFilter).and(billStatusFilter1.or(billStatusFilter2.and(transferStatusFilter)));
        return TransferBillRepository.getInstance().query("billno,bdepemp,billstatus,originator,mid", new QFilter[]{depFilter});
    }

    private Predicate<List<DataDiv>> inProcessValidate(List<DynamicObject> dynamicObjects, String operateType){
        // Checks unflagged rows against bills already in a transfer process for the same
        // employment, with different rules for "save" and "submit"; any other operateType records
        // nothing.
        return dataDivs -> {
            List<DataDiv> passList = getPassDataDiv().apply(dataDivs);
            if (passList.size() < 1) {
                return true;
            }

            // The query uses the captured dynamicObjects; no match at all ends the check early.
            DynamicObject[] transferDys = getTransfers(dynamicObjects, operateType);
            if (transferDys == null || transferDys.length < 1) {
                return true;
            }

            Map<Long, List<DynamicObject>> transferMap = Arrays.stream(transferDys).collect(Collectors.groupingBy(temp -> temp.getLong("bdepemp.id")));
            // 本次提交的单据的员工分组，不能存在重复的单据
            passList.forEach(temp -> {
                long depId = temp.getDynamicObject().getLong("bdepemp.id");
                List<DynamicObject> repeatList = transferMap.get(depId);
                if (repeatList != null){
                    // On save any conflicting bill blocks the row, and the message cites the first
                    // one found.
                    if ("save".equals(operateType)){ // 保存
                        temp.getValidatorContext().setResult("bdepemp",
                                String.format(ResManager.loadKDString("员工已处于调动流程“%1$s）中，无法保存调动申请。",
                                        "TransferSubmitValidatorServiceImpl_19", "hr-hdm-business"),
                                        transferMap.get(depId).get(0).getString("billno")));
                    }
                    // On submit, a conflicting bill counts only if its billstatus is not "A" or it
                    // was originated by MY. Example: one "A" bill from another originator is
                    // dropped, one "B" bill from another originator remains, so the row gets the
                    // message asking to contact an administrator.
                    if ("submit".equals(operateType)){ // 提交
                        // 查询除本单外，有没有已发起的调动
                        List<DynamicObject> list = transferMap.get(depId).stream().filter(transfer -> !"A".equals(transfer.getString("billstatus"))
                                || (TransferOriginatorEnum.MY.getOriginator().equals(transfer.getString("originator")))).collect(Collectors.toList());
                        if (HRCollUtil.isNotEmpty(list)){
                            // The cited number is the mid bill's billno when mid is set, otherwise
                            // the bill's own billno.
                            String billNo = list.get(0).getDynamicObject("mid") == null ? list.get(0).getString("billno") : list.get(0).getDynamicObject("mid").getString("billno");
                            String errorMsg = String.format(ResManager.loadKDString("员工已处于调动流程“%1$s”中，无法提交调动申请，请联系管理员处理。",
                                    "TransferSubmitValidatorServiceImpl_20", "hr-hdm-business"), billNo);
                            long count = list.stream().filter(transfer -> TransferOriginatorEnum.MY.getOriginator().equals(transfer.getString("originator"))).count();
                            // If any counted bill was originated by MY, the shorter message
                            // without the administrator hint is used.
                            if (count > 0){
                                errorMsg = String.format(ResManager.loadKDString("员工已处于调动流程“%1$s”中，无法提交调动申请。",
                                        "TransferSubmitValidatorServiceImpl_15", "hr-hdm-business"), billNo);
                            }
                            temp.getValidatorContext().setResult("bdepemp", errorMsg);
                        }
                    }
                }
            });
            return true;
        };
    }

    /**
     * desc:保存时，不能存在多行员工相同的调动单据
     */
    @Override
    public Predicate<List<DataDiv>> saveInProcessValidate(List<DynamicObject> dynamicObjects) {
        return dataDivs -> {
            // Runs the shared in-process check in save mode and always returns true.
            inProcessValidate(dynamicObjects, "save").test(dataDivs);
            return true;
        };
    }

    @Override
    public Predicate<List<DataDiv>> submitInProcessValidate(List<DynamicObject> dynamicObjects) {
        return dataDivs -> {
            // Runs the shared in-process check in submit mode and always returns true.
            inProcessValidate(dynamicObjects, "submit").test(dataDivs);
            return true;
        };
    }

    /**
     * desc:校验人员是否有资质
     */
    @Override
    public Predicate<List<DataDiv>> validateLicense() {
        return dataDivs -> {
            List<DataDiv> passList = getPassDataDiv().apply(dataDivs);
            if (passList.size() < 1) {
                return true;
            }

            // Person ids are collected from every row in the list, and the license service is
            // called once for all of them.
            List<Long> personIds = dataDivs.stream().map(dataDiv -> dataDiv.getDynamicObject().getLong("person.id")).collect(Collectors.toList());
            Map<Long, Map<String, Object>> personLicenseMap = HRCertValidateServiceHelper.checkPersonLicenses(personIds);

            // A null result aborts the whole validation with a KDBizException instead of flagging
            // single rows.
            if (personLicenseMap == null) {
                throw new KDBizException(ResManager.loadKDString("许可校验异常，无法发起调动，请联系系统管理员确认许可信息。",
                        "TransferSubmitValidatorServiceImpl_16", "hr-hdm-business"));
            }

            passList.forEach(dataDiv -> {
                long personId = dataDiv.getDynamicObject().getLong("person.id");
                Map<String, Object> personMap = personLicenseMap.get(personId);

                //资质组件返回为NULL说明人员不需要校验资质
                if (personMap != null && personMap.size() > 0 && !((Boolean) personMap.get("status"))) {
                    dataDiv.getValidatorContext().setResult("license", ResManager.loadKDString("许可校验异常，无法发起调动，请联系系统管理员确认许可信息。",
                            "TransferSubmitValidatorServiceImpl_16", "hr-hdm-business"));
                }

            });
            return true;
        };
    }

    /**
     * desc:校验单据状态，保存和提交时只能处理单据状态为“暂存”和“待重新提交”的单据
     */
    @Override
    public Predicate<List<DataDiv>> saveValidateBillStatus(String operateKey) {
        return dataDivs -> {
            // Rows whose billstatus is neither "A" nor "G" are flagged with the save or submit
            // message chosen by operateKey; any other key records nothing.
            List<DataDiv> passList = getPassDataDiv().apply(dataDivs);
            if (passList.size() < 1) {
                return true;
            }

            passList.forEach(dataDiv -> {
                String billStatus = dataDiv.getDynamicObject().getString("billstatus");
                if (!"A".equals(billStatus) && !"G".equals(billStatus)) {
                    if ("save".equals(operateKey)) {
                        dataDiv.getValidatorContext().setResult("billstatus",
                                ResManager.loadKDString("只可保存单据状态为“暂存”和“待重新提交”的单据。",
                                        "TransferSubmitValidatorServiceImpl_17", "hr-hdm-business"));
                    }
                    if ("submit".equals(operateKey)) {
                        dataDiv.getValidatorContext().setResult("billstatus",
                                ResManager.loadKDString("只能提交单据状态为“暂存”和“待重新提交”的单据。",
                                        "TransferSubmitValidatorServiceImpl_18", "hr-hdm-business"));
                    }
                }
            });
            return true;
        };
    }
}
