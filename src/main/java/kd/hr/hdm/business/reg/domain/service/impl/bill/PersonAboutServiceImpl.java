/*
 * Links regularization bills to remote HR services: it reads employee cards, trial-period records
 * and labor-relation status, runs cross-validation against other in-flight person changes, and
 * publishes change records to a message queue. The cross-validation paths share one flow: request
 * maps are built from the bill and its employment file, the remote result rows go through
 * executeDataMap, and createCommonMsg turns each row into a warning or an error. Messages are
 * appended to lists that callers must already have placed in errorMap under the WARNING and ERROR
 * codes. Each validation method returns true when at least one blocking error was added.
 */
package kd.hr.hdm.business.reg.domain.service.impl.bill;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hdm.business.domain.transfer.service.invoke.InvokeHandler;
import kd.hr.hdm.business.domain.transfer.service.invoke.InvokeParam;
import kd.hr.hdm.business.reg.domain.service.bill.IPersonAboutService;
import kd.hr.hdm.business.reg.domain.service.bill.IRegEffectService;
import kd.hr.hdm.common.reg.constants.LabRelConstants;
import kd.hr.hdm.common.reg.constants.RegActionConstants;
import kd.hr.hdm.common.reg.constants.RegBillTypeEnum;
import kd.hr.hdm.common.reg.enums.RegBillServiceEnum;
import kd.hr.hdm.common.reg.enums.RegBillStatusEnum;
import kd.hr.hdm.common.transfer.util.ObjectUtils;
import kd.hr.hdm.common.util.HRServiceUtil;
import kd.hr.hpfs.business.domain.repository.RepositoryUtils;

import org.apache.commons.collections4.CollectionUtils;

/*
 * 自然人相关服务实现。
 */
public class PersonAboutServiceImpl implements IPersonAboutService {

    private static final Log LOGGER = LogFactory.getLog(PersonAboutServiceImpl.class);
    /**
     * The two action ids in a cross-validation result that executeDataMap sends to
     * dealQuitCrossValidate; isExistQuiting also filters on them, and every other id takes the
     * generic path.
     */
    private static final String QUIT_BUSINESS = "1020";
    private static final String QUIT_BUSINESS_NEW = "201020";
    private static final String BILLNO = "billNo";
    private static final String ACTIONNAME = "actionName";
    private static final String CROSSVALIDRES = "crossValidRes";
    /**
     * The crossValidRes values SUGGEST and FORBID select which half of the table in
     * createCommonMsg applies.
     */
    private static final String SUGGEST = "0";
    private static final String FORBID = "1";
    /**
     * Key of the notification level in a result row; WARNING and ERROR below are the only levels
     * that createCommonMsg acts on.
     */
    private static final String CROSSVALIDNOTI = "crossValidNoti";
    private static final String WARNING = "2";
    private static final String ERROR = "3";
    private static final String HRPI_TRIALPERIOD = "hrpi_trialperiod";

    @Override
    public Map<String, Object> buildPersonChangeParams(final DynamicObject erManFile) {

        // Wraps the one file id so the batch method does the work; the result is the first
        // returned map, or null when the remote call gives nothing back.
        final List<Long> argsForInterface = Collections.singletonList(erManFile.getLong("id"));
        final List<Map<String, Object>> listMaps = batchBuildPersonChangeParams(argsForInterface);
        if (HRCollUtil.isEmpty(listMaps)) {
            return null;
        }
        return listMaps.get(0);
    }

    @Override
    public List<Map<String, Object>> batchBuildPersonChangeParams(final List<Long> erManFileIds) {
        if (HRCollUtil.isEmpty(erManFileIds)) {
            return Collections.emptyList();
        }
        // A single remote call covers every id, and the returned list is passed on uncast and
        // unchecked, so its order and size are whatever hspm returns.
        final List<Map<String, Object>> listMaps = (List<Map<String, Object>>)HRMServiceHelper.invokeBizService("hr", "hspm",
                "IHSPMService", "getCardFields",
                new Object[]{erManFileIds});

        return listMaps;
    }

    @Override
    public Map<String, Object> buildRegInfo(final DynamicObject erManFile) {
        // Unlike buildPersonChangeParams, the key passed here is the file's employee id, not its
        // own id.
        final List<Map<String, Object>> listMaps = batchBuildRegInfo(Collections.singletonList(erManFile.getLong("employee.id")));
        if (HRCollUtil.isEmpty(listMaps)) {
            return null;
        }
        return listMaps.get(0);
    }

    @Override
    public List<Map<String, Object>> batchBuildRegInfo(final List<Long> employeeIds) {
        if (HRCollUtil.isEmpty(employeeIds)) {
            return Collections.emptyList();
        }
        // The middle argument is null, and the last one limits the attachments to trial-period
        // records.
        final List<Map<String, Object>> listMaps = (List<Map<String, Object>>)HRMServiceHelper.invokeBizService("hrmp", "hrpi",
                "IHRPIEmployeeService", "listBatchEmployeeAttachs", new Object[]{employeeIds, null, HRPI_TRIALPERIOD});
        return listMaps;
    }

    @Override
    public List<Long> buildTrailsPKs(final Long employeeId, final String entityName) {

        final QFilter filterId = new QFilter("employee", "=", employeeId);
        final QFilter filterVersion = new QFilter("iscurrentversion", "=", '1');
        final QFilter dataStatusFilter = new QFilter("datastatus", "=", '1');
        // Only rows for this employee whose iscurrentversion and datastatus both equal '1' are
        // returned, so history versions are left out.
        final DynamicObject[] ids = new HRBaseServiceHelper(entityName).query("id", new QFilter[]{filterId, filterVersion, dataStatusFilter});
        return Arrays.stream(ids).map(temp -> temp.getLong("id")).collect(Collectors.toList());
    }

    @Override
    public Map<Long, DynamicObject> queryStatusOfAlreadyReg(List<Long> actionIdList) {
        // The map must be non-null and must carry a boolean "success"; a false flag or any
        // errorMsg is treated as failure.
        final Map<String, Object> map = (Map<String, Object>)HRMServiceHelper.invokeHRService("hpfs", "IHPFSPersonChgService", "getChgRuleByActionIds", new Object[]{actionIdList});
        try {
            boolean success = (boolean) map.get("success");
            Object errorMsg = map.get("errorMsg");
            if (!success || errorMsg != null) {
                throw new KDBizException("method getChgRuleByActionIds error");
            }
            Map<Long, List<Map>> dataMap = (Map<Long, List<Map>>)map.get("data");
            Map<Long, DynamicObject> laborrelStatusMap = new HashMap<>(16);
            // Each action keeps only the first element of the first rule's "beforelaborrelstatus"
            // collection, so every rule list and collection must be non-empty.
            dataMap.forEach((k, list) -> {
                DynamicObjectCollection beforeLaborrelStatusCollection = (DynamicObjectCollection) list.get(0).get("beforelaborrelstatus");
                DynamicObject beforeLaborrelStatus = (DynamicObject) beforeLaborrelStatusCollection.get(0);
                laborrelStatusMap.put(k,beforeLaborrelStatus);
            });
            return laborrelStatusMap;
        } catch (KDBizException e) {
            LOGGER.error("method getChgRuleByActionIds result: {}",map.toString());
            throw new KDBizException("method getChgRuleByActionIds error");
        }
    }

    @Override
    public Map<Long, List<DynamicObject>> queryLaborrelstatusStatusByNewAffactions(List<Long> actionIdList) {
        LOGGER.info("getNewChgRuleByActionIds actionIdList: {}",actionIdList);
        Map<Long, List<DynamicObject>> laborrelstatusMap = new HashMap<>();
        Map<String, Object> result = (Map<String, Object>)HRMServiceHelper.invokeHRService("hpfs", "IHPFSNewChgService", "getNewChgRuleByActionIds", new Object[]{actionIdList});
        LOGGER.info("getNewChgRuleByActionIds result: {}",result);

        // A false success flag yields an empty map rather than an exception, so callers cannot
        // tell a failed call from actions that have no statuses.
        if (!(boolean)result.get("success")) {
            return laborrelstatusMap;
        }
        Map<Long, Map<String, DynamicObjectCollection>> data = (Map<Long, Map<String, DynamicObjectCollection>>)result.get("data");
        actionIdList.forEach(affactionId -> {
            // Every requested action id must be a key in data and must hold a "laborrelstatus"
            // collection; actions with an empty collection are left out of the result.
            DynamicObjectCollection laborrelstatusDys = data.get(affactionId).get("laborrelstatus");
            List<DynamicObject> laborrelstatusIds = laborrelstatusDys.stream().collect(Collectors.toList());
            if(laborrelstatusIds != null && !laborrelstatusIds.isEmpty()){
                laborrelstatusMap.put(affactionId,laborrelstatusIds);
            }
        });
        return laborrelstatusMap;
    }

    @Override
    public Map<Long, List<DynamicObject>> queryLaborrelstatusStatusByOldAffactions(List<Long> actionIdList) {
        LOGGER.info("queryLaborrelstatusStatusByOldAffactions actionIdList: {}",actionIdList);
        Map<Long, List<DynamicObject>> laborrelstatusMap = new HashMap<>();
        Map<String, Object> result = (Map<String, Object>)HRMServiceHelper.invokeHRService("hpfs", "IHPFSPersonChgService", "getChgRuleByActionIds", new Object[]{actionIdList});
        LOGGER.info("getChgRuleByActionIds result: {}",result);

        if (!(boolean)result.get("success")) {
            return laborrelstatusMap;
        }
        Map<Long, List<Map<String, DynamicObjectCollection>>> data = (Map<Long, List<Map<String, DynamicObjectCollection>>>)result.get("data");
        actionIdList.forEach(affactionId -> {
            List<Map<String, DynamicObjectCollection>> laborrelstatusList = data.get(affactionId);
            // Same shape as the method above, except each action maps to a list of rules and only
            // the first rule's "beforelaborrelstatus" collection is used.
            DynamicObjectCollection laborrelstatusDys = laborrelstatusList.get(0).get("beforelaborrelstatus");
            List<DynamicObject> laborrelstatusIds = laborrelstatusDys.stream().collect(Collectors.toList());
            if(laborrelstatusIds != null && !laborrelstatusIds.isEmpty()){
                laborrelstatusMap.put(affactionId,laborrelstatusIds);
            }
        });
        return laborrelstatusMap;
    }


    @Override
    public boolean doPersonCrossValidate(final DynamicObject billObj, Map<String, List<String>> errorMap, Boolean tipsWithBillNo) {
        /*
         * 调用HPFS提供的交叉校验服务，校验当前单据是否符合条件，
         * 调用失败时直接返回；调用成功时根据校验结果将提示信息放入errorMap中。
         */
        Map<String, Object> argParamsIn = this.buildRequestParams(billObj);
        final Map<String, Object> perChgResult = (Map<String, Object>) HRMServiceHelper.invokeBizService("hr", "hpfs",
                "IHPFSPersonChgService", "crossValidate", new Object[]{argParamsIn});
        // The flag starts false and is passed into executeDataMap, which ORs each row's outcome
        // into it.
        AtomicBoolean flag = new AtomicBoolean(false);
        // A failed remote call only logs and returns false, which callers read as "not blocked",
        // and errorMap is left untouched.
        if (!(boolean) perChgResult.get("success")) {
            LOGGER.error("hpfs execute failed : " + perChgResult.get("errorMsg"));
            return flag.get();
        }
        final List<Map<String, Object>> data = (List<Map<String, Object>>) perChgResult.get("data");
        return executeDataMap(errorMap, billObj, tipsWithBillNo, flag, data);
    }

    @Override
    public boolean doPersonCrossValidateForBatch(DynamicObject billObj, Map<String, List<String>> errorMap, List<Map<String, Object>> maps,
                                                 Boolean tipsWithBillNo) {
        // Reuses rows that a caller got from a batch call, with no further remote calls;
        // tipsWithBillNo chooses whether each message starts with the bill number.
        return executeDataMap(errorMap, billObj, tipsWithBillNo, new AtomicBoolean(false), maps);
    }

    @Override
    public boolean doPersonCrossValidateForBatch(DynamicObject billObj, Map<String, List<String>> errorMap, List<Map<String, Object>> maps) {
        return this.doPersonCrossValidateForBatch(billObj, errorMap, maps, Boolean.TRUE);
    }

    @Override
    public boolean isExistQuiting(DynamicObject erManFile) {
        Map<String, Object> params = new HashMap<>(  );
        params.put( "actionId", RegActionConstants.REG_ACTION_ID );
        // The id is read as a long for the trial-period lookup and as a string for the request
        // map.
        Long employeeId = erManFile.getLong("employee_id");
        params.put("personId", erManFile.getString("person_id"));
        params.put("employeeId", erManFile.getString("employee_id"));
        params.put( "managingScopeId", erManFile.getString("cmpemp_id") );
        params.put( "depEmpId", erManFile.getString("depemp_id") );
        List<Map<String, Object>> trialPeriodList = (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService",
                "listEmployeeAttachs", new Object[]{employeeId, HRPI_TRIALPERIOD});
        // Only the first trial-period record is used, and its preregulardate must be set, because
        // its epoch milliseconds become effectTime.
        Map<String, Object> trialPeriod = trialPeriodList.get(0);
        Date effectDate = (Date)trialPeriod.get("preregulardate");
        params.put( "effectTime",  effectDate.getTime());
        final Map<String, Object> perChgResult = (Map<String, Object>) HRMServiceHelper.invokeBizService("hr", "hpfs",
                "IHPFSPersonChgService", "crossValidate", new Object[]{params});
        List<Map<String, Object>> data = (List<Map<String, Object>>) perChgResult.get("data");
        // Null or empty data gives false. The success flag of the call is not read. Only action
        // "1020" or "201020" with a FORBID result counts.
        if(CollectionUtils.isNotEmpty(data)) {
            List<Map<String, Object>> filterData = data.stream().filter(item -> {
                String actionId = (String) item.get("actionId");
                String result = (String) item.get(CROSSVALIDRES);
                return (StringUtils.equals(actionId, QUIT_BUSINESS) || StringUtils.equals(actionId, QUIT_BUSINESS_NEW))
                        && StringUtils.equals(FORBID, result);
            }).collect(Collectors.toList());
            return CollectionUtils.isNotEmpty(filterData);
        }
        else {
            return false;
        }
    }

    @Override
    public void doUpdatePersonCrossData(final DynamicObject billObj, String opType) {
        /*
         * 更新人员的相关变动数据，交由消息队列处理。
         */
        final String params = this.buildMQParams(billObj, opType);
        this.sendMQ(params);
    }

    private String buildMQParams(final DynamicObject billObj, String opType) {
        final Map<String, Object> reqMap = new HashMap<>();
        // The map is serialized to JSON for hpfs_chgrecord_queue; opType comes from the caller,
        // for example "1040" from syncHPFSAfterTerminate.
        reqMap.put("operation", opType);
        reqMap.put("actionId", billObj.getLong("affaction.id"));
        reqMap.put("personId", billObj.getString("person.id"));
        reqMap.put("employeeId", billObj.getString("bemployee.id"));
        // Each message costs one remote getErmanfile call, and a missing cmpemp_id or depemp_id is
        // sent as the string "null" by String.valueOf.
        Map<String, Object> erManFileMap = (Map<String, Object>)HRMServiceHelper.invokeHRService("hspm",
                "IHSPMService", "getErmanfile", new Object[]{billObj.getLong("ermanfile.id")});
        reqMap.put("managingScopeId", String.valueOf(erManFileMap.get("cmpemp_id")));
        reqMap.put("depEmpId", String.valueOf(erManFileMap.get("depemp_id")));
        // 这里要加是来自哪里的变动单，也就是区分是来自单据的还是来自导入的或者其他
        reqMap.put("billId", String.valueOf(billObj.getPkValue()));
        reqMap.put("billNo", billObj.getString("billno"));
        reqMap.put("appId", "hdm");
        reqMap.put("billSource", "hdm_regbasebill");
        Date effectDate = billObj.getDate("effectdate");
        Date preActDate = billObj.getDate("preactualdate");
        // 优先取生效日期，如果没有就取预计生效日期
        reqMap.put("bsed", (effectDate != null)?effectDate.getTime():preActDate.getTime());
        return JSONObject.toJSONString(reqMap);
    }

    private void sendMQ(String params) {
        // A new publisher is created for each message and closed in finally, so it is released
        // even when publish throws.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("hr", "hpfs_chgrecord_queue");
        try {
            pub.publish(params);
        } finally {
            pub.close();
        }
    }

    @Override
    public void doUpdatePersonCrossData(final DynamicObject[] billObj, String opType) {
        /*
         * 批量执行，将集合中的每一条数据都推送到消息队列处理
         */
        Arrays.stream(billObj).forEach(temp -> this.doUpdatePersonCrossData(temp, opType));
    }

    @Override
    public void doUpdatePersonCrossData(final List<DynamicObject> billObj, String opType) {
        billObj.forEach(temp -> this.doUpdatePersonCrossData(temp, opType));
    }

    @Override
    public boolean doValidatePersonQuitAlready(final DynamicObject billObj, Map<String, List<String>> errorMap, Boolean tipsWithBillNo) {
        /*
         * 查询雇员当前的劳动关系状态，不是试用状态时追加错误提示，并返回不允许继续操作。
         */
        long empId = billObj.getLong("bemployee.id");
        // The returned map must contain this employee's id; otherwise validateLabStatus receives
        // null.
        final Map<Long, DynamicObject> labStatusByEmpId = this.getLabStatusByEmpId(Collections.singletonList(empId));
        return this.validateLabStatus(billObj, errorMap, labStatusByEmpId.get(empId), tipsWithBillNo);
    }

    @Override
    public Map<Long, DynamicObject> getLabStatusByEmpId(List<Long> empIds) {
        final Map<Long, DynamicObject> empIdsWithLabStatus = (Map<Long, DynamicObject>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService", "getEmployeeStatus",
                new Object[]{empIds});
        // A null or empty remote result throws a business exception with a localized message
        // instead of returning an empty map.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(empIdsWithLabStatus)) {
            throw new KDBizException(
                    ResManager.loadKDString( "获取人员数据失败，请联系管理员。", "PersonAboutServiceImpl_6", "hr-hdm-business", new Object[0] ));
        }
        return empIdsWithLabStatus;
    }

    @Override
    public boolean validateLabStatus(DynamicObject billObj, Map<String, List<String>> errorMap, DynamicObject labStatus, Boolean tipsWithBillNo) {
        // Any class id other than PROBATION blocks the bill, and the status name is put into the
        // message.
        Long labStatusClsId = (Long) labStatus.get("labrelstatuscls_id");
        if (!LabRelConstants.PROBATION.equals(labStatusClsId)) {
            final List<String> errorMsgList = errorMap.get(RegBillServiceEnum.ERROR.getCode());
            String errorMsg;
            // tipsWithBillNo is unboxed, so it must not be null; getBillno reads the number from
            // an entry row or from a bill header.
            if(tipsWithBillNo){
                errorMsg = String.format(
                        ResManager.loadKDString("%1$s：该员工%2$s，导致无法继续发起转正申请。", "PersonAboutServiceImpl_7", "hr-hdm-business",
                                new Object[0]), getBillno(billObj), labStatus.getString("name"));
            }else {
                errorMsg = String.format(
                        ResManager.loadKDString("该员工%1$s，导致无法继续发起转正申请。", "PersonAboutServiceImpl_8", "hr-hdm-business",
                                new Object[0]),labStatus.getString("name"));
            }
            // For EMP bill types this message replaces whichever one the branch above chose, so
            // the bill-number prefix is dropped.
            if(RegBillTypeEnum.EMP.getStatus().equals(billObj.getString("regbilltype"))) {
                // 针对雇员转正提示信息修改，新增情形
                errorMsg = String.format(
                        ResManager.loadKDString("%1$s，导致无法继续发起转正申请。", "PersonAboutServiceImpl_9", "hr-hdm-business",
                                new Object[0]), labStatus.getString("name"));
            }
            // errorMap must already hold a list under the ERROR code; the put only stores the same
            // list again.
            errorMsgList.add(errorMsg);
            errorMap.put(RegBillServiceEnum.ERROR.getCode(), errorMsgList);
            return true;
        }
        return false;
    }

    @Override
    public void syncHPFSAfterTerminate(DynamicObject billObj) {
        try {
            // The queue message goes first; if publishing throws, updateReg is skipped, and any
            // exception is only logged, never passed on to the caller.
            doUpdatePersonCrossData(billObj, "1040");
            IRegEffectService.getInstance().updateReg(billObj);
        }
        catch (Exception exception) {
            LOGGER.error("syncHPFSAfterTerminate occur exception : " + exception);
        }
    }

    @Override
    public List<Map<String, Object>> getQuitEffectTime(List<Long> erManFiles) {
        // Makes the same getCardFields call as batchBuildPersonChangeParams, through
        // invokeHRService instead of invokeBizService.
        return (List<Map<String, Object>>) HRMServiceHelper.invokeHRService("hspm", "IHSPMService", "getCardFields",
                new Object[]{erManFiles});
    }

    @Override
    public List<Long> getIdsOfQuitAlready(Map<Long, DynamicObject> labStatusByEmpId) {
        List<Long> list = new ArrayList<>();
        // Collects the employee ids whose status class equals QUIT, in the map's own iteration
        // order; every value must be non-null.
        Iterator ite = labStatusByEmpId.entrySet().iterator();
        while(ite.hasNext()){
            Map.Entry entry = (Map.Entry) ite.next();
            Long key = (Long) entry.getKey();
            DynamicObject value = (DynamicObject) entry.getValue();
            Long labStatusClsId = (Long) value.get("labrelstatuscls_id");
            if (LabRelConstants.QUIT.equals(labStatusClsId)) {
                list.add(key);
            }
        }
        return list;
    }

    @Override
    public Map<String,Object> doPersonCrossValidateBatch(List<DynamicObject> dynamicObjects) {
        LOGGER.info("==doPersonCrossValidateBatch start===");
        long startTime = System.currentTimeMillis();
        // One bulk getErmanfile call serves every bill, and the raw crossValidateBatch result is
        // returned without going through executeDataMap.
        List<Map<String, Object>> params = this.buildRequestParams(dynamicObjects);
        LOGGER.info("PersonAboutServiceImpl.doPersonCrossValidateBatch build params,cost {}",(System.currentTimeMillis() - startTime));
        LOGGER.info("==doPersonCrossValidateBatch start===");
        return (Map<String,Object>) HRMServiceHelper.invokeBizService("hr", "hpfs",
                "IHPFSPersonChgService", "crossValidateBatch", new Object[]{params});
    }

    @Override
    public Map<String, Object> doPersonCrossValidateBatchForRegAppImport(List<DynamicObject> dynamicObjects) {
        List<Map<String, Object>> params = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects){
            Map<String, Object> paramsMap = new HashMap<>(8);
            // Person ids are read straight from each bill's loaded ermanfile reference, so no
            // remote file lookup is made; the reference must be non-null.
            DynamicObject erManFile = dynamicObject.getDynamicObject("ermanfile");
            paramsMap.put("actionId", dynamicObject.getString("affaction.id"));
            paramsMap.put("effectTime", getBusinessEffectTime(dynamicObject));
            paramsMap.put("personId", String.valueOf(erManFile.get("person_id")));
            paramsMap.put("employeeId", String.valueOf(erManFile.get("employee_id")));
            paramsMap.put("managingScopeId", String.valueOf(erManFile.get("cmpemp_id")));
            paramsMap.put("depEmpId", String.valueOf(erManFile.get("depemp_id")));
            params.add(paramsMap);
        }
        return (Map<String,Object>) HRMServiceHelper.invokeBizService("hr", "hpfs",
                "IHPFSPersonChgService", "crossValidateBatch", new Object[]{params});
    }

    private boolean executeDataMap(Map<String, List<String>> errorMap, DynamicObject billObj, Boolean tipsWithBillNo,
                                    AtomicBoolean flag, List<Map<String, Object>> data) {
        // A null list is treated as empty. Each row must carry a non-null actionId, since a switch
        // on a null String throws.
        CollectionUtils.emptyIfNull(data).forEach(validateResult -> {
            final String actionId = (String) validateResult.get("actionId");
            switch (actionId) {
                case QUIT_BUSINESS:
                case QUIT_BUSINESS_NEW:
                    // The handler runs before the OR, so its messages are still added once the
                    // flag is true. For example, rows (FORBID, ERROR) then (SUGGEST, WARNING) add
                    // one error and one warning, and the flag stays true.
                    flag.set(this.dealQuitCrossValidate(errorMap, validateResult, billObj, tipsWithBillNo) || flag.get());
                    break;
                default:
                    flag.set(this.dealWithOtherCrossValidate(errorMap, validateResult, billObj, tipsWithBillNo) || flag.get());
                    break;
            }
        });
        return flag.get();
    }

    private boolean dealWithOtherCrossValidate(Map<String, List<String>> returnMap, Map<String, Object> validateResult, DynamicObject billObj,
                                               Boolean tipsWithBillNo) {
        /*
         * 处理存在进行中的其他业务时的提示信息，
         * 取返回结果中的单据编号和业务名称添加到前台提示中。
         */
        final String billNo = (String) validateResult.get(BILLNO);
        final String actionName = (String) validateResult.get(ACTIONNAME);
        String msg_13;
        String msg_02;
        if(tipsWithBillNo){
            msg_13 = String.format(ResManager.loadKDString("%1$s：检测到“%2$s”已有进行中的“%3$s”，单据编号为“%4$s”，不可发起转正。",
                    "PersonAboutServiceImpl_0", "hr-hdm-business", new Object[0]), getBillno(billObj),
                    billObj.getString("ermanfile.name"), actionName, billNo);
            msg_02 = String.format(ResManager.loadKDString("%1$s：检测到“%2$s”已有进行中的“%3$s”，单据编号为“%4$s”，是否继续发起转正？",
                    "PersonAboutServiceImpl_13", "hr-hdm-business", new Object[0]), getBillno(billObj),
                    billObj.getString("ermanfile.name"), actionName, billNo);
        }else{
            msg_13 = String.format(ResManager.loadKDString("检测到“%1$s”已有进行中的“%2$s”，单据编号为“%3$s”，不可发起转正。",
                    "PersonAboutServiceImpl_1", "hr-hdm-business", new Object[0]), billObj.getString("ermanfile.name"), actionName, billNo);
            msg_02 = String.format(ResManager.loadKDString("检测到“%1$s”已有进行中的“%2$s”，单据编号为“%3$s”，是否继续发起转正？",
                    "PersonAboutServiceImpl_14", "hr-hdm-business", new Object[0]), billObj.getString("ermanfile.name"), actionName, billNo);
        }
        // msg_02 is the continue-or-not warning and msg_13 is the blocking error; createCommonMsg
        // picks between them.
        return createCommonMsg(returnMap, validateResult, msg_02, msg_13);
    }

    private boolean dealQuitCrossValidate(Map<String, List<String>> returnMap, Map<String, Object> validateResult,
                                                     DynamicObject billObj, Boolean tipsWithBillNo) {
        /*
         * 处理存在离职业务时的提示信息，
         * 取返回结果中离职单据的编号添加到前台提示中。
         */

        final String billNoOfQuit = (String) validateResult.get(BILLNO);
        String msg_13;
        String msg_02;

        if(tipsWithBillNo){
            msg_13 = String.format(ResManager.loadKDString("%1$s：检测到“%2$s”在试用期内已发生离职事务，单据编号为“%3$s”，不可发起转正。",
                    "PersonAboutServiceImpl_2", "hr-hdm-business", new Object[0]), getBillno(billObj),
                    billObj.getString("ermanfile.name"), billNoOfQuit);
            msg_02 = String.format(ResManager.loadKDString("%1$s：检测到“%2$s”在试用期间外已发生离职事务，单据编号为“%3$s”，是否继续发起转正？",
                    "PersonAboutServiceImpl_3", "hr-hdm-business", new Object[0]), getBillno(billObj),
                    billObj.getString("ermanfile.name"), billNoOfQuit);
        }else {
            msg_13 = String.format(ResManager.loadKDString("检测到“%1$s”在试用期内已发生离职事务，单据编号为“%2$s”，不可发起转正。",
                    "PersonAboutServiceImpl_4", "hr-hdm-business", new Object[0]), billObj.getString("ermanfile.name"), billNoOfQuit);
            msg_02 = String.format(ResManager.loadKDString("检测到“%1$s”在试用期间外已发生离职事务，单据编号为“%2$s”，是否继续发起转正？",
                    "PersonAboutServiceImpl_5", "hr-hdm-business", new Object[0]), billObj.getString("ermanfile.name"), billNoOfQuit);
        }

        return createCommonMsg(returnMap, validateResult, msg_02, msg_13);
    }

    private boolean createCommonMsg(Map<String, List<String>> returnMap, Map<String, Object> validateResult,
                                    String msg0, String msg1) {
        /*
         * 公共错误消息提示信息  msg0对应SUGGEST, msg1对应ERROR
         */
        boolean flag = false;
        // Both fields must be non-empty. Of the four defined pairs, (SUGGEST, WARNING) adds msg0
        // as a warning and (FORBID, ERROR) adds msg1 as an error and returns true; the two mixed
        // pairs are only logged.
        final String crossValidateRes =(String) validateResult.get(CROSSVALIDRES);
        final String crossValidNot = (String) validateResult.get(CROSSVALIDNOTI);
        //判断hpfs是否返回值正确
        if (!StringUtils.isEmpty(crossValidateRes) && !StringUtils.isEmpty(crossValidNot)) {
            // The lists are read from the caller's map, so a matching case fails if the list for
            // its code is missing.
            final List<String> warningMsgList = returnMap.get(RegBillServiceEnum.WARNING.getCode());
            final List<String> errorMsgList = returnMap.get(RegBillServiceEnum.ERROR.getCode());
            if (SUGGEST.equals(crossValidateRes)) {
                if (WARNING.equals(crossValidNot)) {
                    warningMsgList.add(msg0);
                } else if (ERROR.equals(crossValidNot)) {
                    LOGGER.error("invalidate code of hpfs , kd.hr.hdm.business.reg.domain.service.impl.bill.PersonAboutServiceImpl.executeReturnMap");
                }
            } else if (FORBID.equals(crossValidateRes)) {
                if (WARNING.equals(crossValidNot)) {
                    LOGGER.error("invalidate code of hpfs , kd.hr.hdm.business.reg.domain.service.impl.bill.PersonAboutServiceImpl.executeReturnMap");
                } else if (ERROR.equals(crossValidNot)) {
                    errorMsgList.add(msg1);
                    flag = true;
                }
            }
            // Putting the same list objects back changes nothing when they were already present.
            returnMap.put(RegBillServiceEnum.WARNING.getCode(), warningMsgList);
            returnMap.put(RegBillServiceEnum.ERROR.getCode(), errorMsgList);
            return flag;
        } else {
            // A row with an empty result or notification field adds no message and does not block.
            LOGGER.error("kd.hr.hdm.business.reg.domain.service.impl.bill.PersonAboutServiceImpl.createCommonMsg hpfs return the wrong msg : " + JSONObject.toJSONString(validateResult));
            return false;
        }
    }

    private Map<String, Object> buildRequestParams(final DynamicObject billObj) {

        Map<String, Object> params = new HashMap<>();
        params.put("actionId", billObj.getString("affaction.id"));
        params.put("effectTime", getBusinessEffectTime(billObj));
        // Unlike the batch overload, this one makes one remote getErmanfile call per bill, and it
        // reads underscore keys from the returned map.
        Map<String, Object> erManFileMap = (Map<String, Object>)HRMServiceHelper.invokeHRService("hspm",
                "IHSPMService", "getErmanfile", new Object[]{billObj.getLong("ermanfile.id")});

        params.put("personId", String.valueOf(erManFileMap.get("person_id")));
        params.put("employeeId", String.valueOf(erManFileMap.get("employee_id")));
        params.put( "managingScopeId", String.valueOf(erManFileMap.get("cmpemp_id")) );
        params.put( "depEmpId", String.valueOf(erManFileMap.get("depemp_id")));
        return params;
    }

    private List<Map<String, Object>> buildRequestParams(final List<DynamicObject> dynamicObjects) {

        // The file ids of all bills go into one listErManFilesByPkIds call, and the results are
        // indexed by id for the per-bill lookups below.
        List<Object> ids = dynamicObjects.stream().map(item -> item.get("ermanfile.id")).collect(Collectors.toList());
        DynamicObject[] dys = (DynamicObject[]) InvokeHandler.getInstance().invokeService(new InvokeParam("hr", "hspm",
                "IHSPMService", "listErManFilesByPkIds"), ids);
        // Collectors.toMap throws IllegalStateException if two returned files share an id.
        final Map<Long, DynamicObject> ermanfileMap = Arrays.stream(dys).collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
        List<Map<String, Object>> params = dynamicObjects.stream().map(item -> {
            Map<String, Object> params_sec = new HashMap<>(  );
            params_sec.put( "actionId", item.getString( "affaction.id"));
            params_sec.put( "effectTime", getBusinessEffectTime(item));
            // The lookup key is the bill's raw ermanfile.id value, so it must match the Long keys;
            // a miss leaves dy null.
            DynamicObject dy = ermanfileMap.get(item.get("ermanfile.id"));
            params_sec.put("personId", String.valueOf(dy.get("person.id")));
            params_sec.put("employeeId", String.valueOf(dy.get("employee.id")));
            params_sec.put("managingScopeId", String.valueOf(dy.get("cmpemp.id")));
            params_sec.put("depEmpId", String.valueOf(dy.get("depemp.id")));
            return params_sec;
        }).collect(Collectors.toList());
        return params;
    }

    private long getBusinessEffectTime(DynamicObject billObj) {
        // A null or empty bill gives 0 instead of throwing.
        if (ObjectUtils.isEmpty(billObj)) {
            return 0L;
        }
        // 转正申请单据上有预计生效日期,实际生效日期字段,所以需做判断
        return ObjectUtils.isEmpty(billObj.getDate("effectdate")) ? billObj.getDate("preactualdate").getTime() : billObj.getDate("effectdate").getTime();
    }

    private String getBillno(final DynamicObject regbill){
        String thisBillNo;
        // The type name decides the field: rows of the "entryentity" type hold the number in
        // ebillno, and any other object uses billno.
        if ("entryentity".equals(regbill.getDynamicObjectType().toString())) {
            thisBillNo = regbill.getString("ebillno");
        } else {
            thisBillNo = regbill.getString("billno");
        }
        return thisBillNo;
    }

    @Override
    public DynamicObject[] queryTrialPeriodByEmployeeId(List<Long> employeeIds) {
        // Current-version, active and business-status conditions are added before the query, and a
        // null field list loads every field.
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        this.setDefaultFilter(employeeFilter);
        return RepositoryUtils.queryDynamicObjects(HRPI_TRIALPERIOD, null, new QFilter[]{employeeFilter});
    }

    @Override
    public DynamicObject[] queryTrialPeriodRstByEmployeeId(List<Long> employeeIds) {
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        this.setDefaultFilter(employeeFilter);
        return RepositoryUtils.queryDynamicObjects("hrpi_trialperiodrst", null, new QFilter[]{employeeFilter});
    }

    private void setDefaultFilter(QFilter qFilter) {
        // Each condition compares against the string "1", where buildTrailsPKs uses the char '1'.
        qFilter.and(new QFilter("iscurrentversion", "=", "1")).and(new QFilter("datastatus", "=", "1")).and(new QFilter("businessstatus", "=", "1"));
    }

    @Override
    public void reviseVersionBatch(List<DynamicObject> dynamicObjects) {
        List<Map<String, Object>> datas = new ArrayList<>();
        // Each object gets its own map holding a one-element hisDyns collection, so the remote
        // side receives one version entry per object.
        dynamicObjects.forEach(dy -> {
            Map<String, Object> personGenericDataEntityMap = new HashMap<>(16);
            DynamicObjectCollection hisDyns = new DynamicObjectCollection();
            hisDyns.add(dy);
            personGenericDataEntityMap.put("hisDyns", hisDyns);
            datas.add(personGenericDataEntityMap);
        });
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("data", datas);
        paramMap.put("caller", "hdm");
        // mustAllSuccess asks the remote side to treat the batch as all-or-nothing; its result is
        // only logged, so failures are not reported to the caller.
        paramMap.put("mustAllSuccess", true);
        LOGGER.info("IHRPIPersonGenericService reviseVersionBatch param:{}", paramMap);
        Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIPersonGenericService", "reviseVersionBatch", new Object[]{paramMap});
        LOGGER.info("IHRPIPersonGenericService reviseVersionBatch result:{}", result);
    }

    @Override
    public void discardBatch(Map<String, List<Long>> map) {
        List<Map<String, Object>> datas = new ArrayList<>();
        // One entry is made per entity number, carrying all of its ids; as with
        // reviseVersionBatch, the result is only logged.
        map.forEach((entityNumber,idList) -> {
            Map<String, Object> dataEntityMap = new HashMap<>(16);
            dataEntityMap.put("entityNumber", entityNumber);
            dataEntityMap.put("boIdList", idList);
            datas.add(dataEntityMap);
        });
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("data", datas);
        paramMap.put("caller", "hdm");
        LOGGER.info("IHRPIPersonGenericService discardBatch param:{}", paramMap);
        Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIPersonGenericService", "discardBatch", new Object[]{paramMap});
        LOGGER.info("IHRPIPersonGenericService discardBatch result:{}", result);
    }

    @Override
    public boolean validateErmanFile(DynamicObject bill, Map<String, List<String>> errorMap) {
        // Only bills in TEMPSTORAGE status are checked; any other status passes at once.
        if(!RegBillStatusEnum.TEMPSTORAGE.getCode().equals(bill.getString("billstatus"))){
            return false;
        }
        long personId = bill.getLong("person_id");
        long ermanFileId = bill.getLong("ermanfile_id");
        DynamicObject currentErmanFile = HRServiceUtil.getPrimaryErmanFile(personId);
        List<String> errorMsgList = errorMap.get(RegBillServiceEnum.ERROR.getCode());
        // The bill passes only when a primary file exists and its id equals the bill's file id.
        // For example, a bill file id of 100 against a primary id of 200, or no primary file at
        // all, adds the error and returns true.
        if (currentErmanFile != null && ermanFileId == currentErmanFile.getLong("id")) {
            return false;
        }
        errorMsgList.add(ResManager.loadKDString("该员工的任职信息已变化，请重新发起转正申请。", "PersonAboutServiceImpl_15", "hr-hdm-business",
                new Object[0]));
        errorMap.put(RegBillServiceEnum.ERROR.getCode(), errorMsgList);
        return true;
    }
}
