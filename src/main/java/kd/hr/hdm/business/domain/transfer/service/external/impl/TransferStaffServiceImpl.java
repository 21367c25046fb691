/*
 * Connects transfer bills to the hrmp/haos staffing (headcount) service: it queries staffing-usage
 * details, occupies or releases headcount in a TCC transaction, and resolves the bill field values
 * the staffing dimensions need. Both service calls first ask the IStaffTransferExtendService
 * plugin, through occupyStaffOrNot, which bills take part in occupation. They then fetch the
 * dynamic dimension list from haos and let TransferStaffVO turn each bill into request parameters.
 * queryStaffDynamicdimension, getMapFieldSet and getSelectProperties chain together to decide
 * which bill fields are loaded when old bill data is read back. Failures while occupying are
 * mapped to business exceptions whose messages depend on the remote error code.
 */
package kd.hr.hdm.business.domain.transfer.service.external.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.kdtx.common.exception.invoke.BranchBizException;
import kd.bos.kdtx.sdk.session.tcc.TCCGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hbp.common.model.org.staff.StaffUseInParam;
import kd.hr.hbp.common.model.org.staff.StaffUseParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.transfer.entity.TransferStaffVO;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.business.domain.transfer.service.external.TransferStaffService;
import kd.hr.hdm.business.domain.transfer.service.invoke.InvokeHandler;
import kd.hr.hdm.business.domain.transfer.service.invoke.InvokeParam;
import kd.hr.hdm.common.transfer.util.ObjectUtils;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;
import kd.sdk.hr.hdm.business.transfer.IStaffTransferExtendService;
import kd.sdk.hr.hpfs.business.config.repository.DevParamConfigRepository;

/**
 * 共享hrmp编制服务接口提供类
 *
 */
public class TransferStaffServiceImpl implements TransferStaffService {

    private static final Log LOGGER = LogFactory.getLog(TransferStaffServiceImpl.class);

    /**
     * Key put into a query parameter's "other" map to tell haos not to count that bill as
     * occupying headcount.
     */
    private static final String ISOCCUPYSTAFF = "isOccupyStaff";

    /**
     * Returns the remote response unchanged; the only local decision is which bills get
     * isOccupyStaff=false in their query parameter.
     */
    @Override
    public StaffResponse<StaffQueryOutParamMap> getStaffUseInfoDetail(String condition,
                                                                      List<DynamicObject> transferbills) {
        HRPluginProxy<IStaffTransferExtendService> hrPluginProxy = HRPlugInProxyFactory.create(null,
                IStaffTransferExtendService.class, "kd.sdk.hr.hdm.business.transfer.IStaffTransferExtendService", null);
        // The plugin's answer is read only from its first element, a map from bill id to whether
        // that bill should occupy headcount; an empty result leaves every bill with default
        // behaviour.
        List<Object> objects = hrPluginProxy.callReplace(hrPlugin -> hrPlugin.occupyStaffOrNot(transferbills));
        LOGGER.info("TransferStaffServiceImpl.occupyStaff={}", objects);
        Map<Long, DynamicObject> otherMap = new HashMap<>(0);
        if (objects.size() > 0) {
            Map<Long, Boolean> map = (Map<Long, Boolean>) objects.get(0);
            LOGGER.info("TransferStaffServiceImpl.map={}", map);
            // Only bills explicitly mapped to false are collected here; ids absent from the map
            // keep default occupation. Collectors.toMap throws IllegalStateException if two bills
            // share an id.
            otherMap = transferbills.stream()
                    .filter(dy -> map.containsKey(dy.getLong("id")) && !map.get(dy.getLong("id")))
                    .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        }
        // Fetched once and shared by all bills; a failure here surfaces as KDBizException before
        // any remote detail query is made.
        List<Map<String, String>> dimension = queryStaffDynamicdimension();
        List<StaffQueryInParam> staffQueryInParams = new ArrayList<>(transferbills.size());
        for (DynamicObject temp : transferbills) {
            StaffQueryInParam staffQueryInParam = new TransferStaffVO(temp).genStaffQueryInParam(condition, temp, dimension);
            // Example: plugin map {1: false, 2: true}, bills 1, 2 and 3 give isOccupyStaff=false
            // for bill 1 only; bills 2 and 3 are sent unchanged.
            if (otherMap.containsKey(temp.getLong("id"))) {
                Map<String, Object> other = staffQueryInParam.getOther();
                other.put(ISOCCUPYSTAFF, false);
            }
            staffQueryInParams.add(staffQueryInParam);
        }
        LOGGER.info("getStaffUseInfoDetail staffQueryInParams|{}", staffQueryInParams);

        // Invoked through InvokeHandler with the whole list in one call, so the response covers
        // all bills at once.
        StaffResponse<StaffQueryOutParamMap> staffQueryOutParam = (StaffResponse<StaffQueryOutParamMap>) InvokeHandler
                .getInstance()
                .invokeService(
                        new InvokeParam("hrmp", "haos", "IHAOSStaffService", "getStaffUseInfoDetail"),
                        staffQueryInParams);
        return staffQueryOutParam;
    }

    /**
     * Builds one StaffUseParam for all selected bills and submits it as a TCC Try branch; any
     * exception raised along the way is converted by dealStaffException, which always throws, so
     * the method either completes the Try or ends with KDBizException.
     */
    @Override
    public void occupyStaff(List<DynamicObject> transferBills, boolean isUpdate) throws KDBizException {
        // Null or empty input returns without calling the plugin or haos.
        if (CollectionUtils.isEmpty(transferBills)) {
            return;
        }
        try {
            List<DynamicObject> occupyTransferBills;
            HRPluginProxy<IStaffTransferExtendService> hrPluginProxy = HRPlugInProxyFactory.create(null,
                    IStaffTransferExtendService.class, "kd.sdk.hr.hdm.business.transfer.IStaffTransferExtendService", null);
            //调用占编前判断是否需要将数据传给hrmp
            List<Object> objects = hrPluginProxy.callReplace(hrPlugin -> hrPlugin.occupyStaffOrNot(transferBills));
            LOGGER.info("TransferStaffServiceImpl.occupyStaff={}", objects);
            if (objects.size() > 0) {
                Map<Long, Boolean> map = (Map<Long, Boolean>) objects.get(0);
                LOGGER.info("TransferStaffServiceImpl.map={}", map);
                // Opposite filter to getStaffUseInfoDetail: a bill is kept unless the plugin maps
                // its id to false, so with map {1: false} bill 1 is dropped and every other bill
                // is occupied.
                occupyTransferBills = transferBills.stream()
                        .filter(dy -> !map.containsKey(dy.getLong("id")) || map.get(dy.getLong("id")))
                        .collect(Collectors.toList());
            } else {
                occupyTransferBills = transferBills;
            }
            StaffUseParam staffUseParam = new StaffUseParam();
            List<StaffUseInParam> staffUseInParams = new ArrayList<>(occupyTransferBills.size());
            staffUseParam.setStaffUseInParamList(staffUseInParams);
            // Ids of the kept bills, used to reload their stored versions for the "old" side of an
            // update.
            List<Long> transferBillIds = occupyTransferBills.stream().map(temp -> {
                return (Long) temp.getLong("id");
            }).collect(Collectors.toList());

            // Reads the stored bills with only the dimension and admin-org fields plus the fixed
            // query fields, so the old parameters reflect what was saved before this change.
            DynamicObject[] oldTransferBills = ITransferBillService.getInstance()
                    .query(getSelectProperties(), (new QFilter("id", "in", transferBillIds)).toArray());
            Map<Long, DynamicObject> oldTransferBillMap = new HashMap();
            // A null or empty query result leaves the map empty, which makes every bill take the
            // new-only branch below.
            if (oldTransferBills != null && oldTransferBills.length > 0) {
                Arrays.stream(oldTransferBills).forEach((oldBill) -> {
                    oldTransferBillMap.put(oldBill.getLong("id"), oldBill);
                });
            }
            // Dimensions are loaded once here rather than once per bill inside the loop.
            List<Map<String, String>> dimension = this.queryStaffDynamicdimension();
            occupyTransferBills.forEach((newBill) -> {
                TransferStaffVO transferStaffVO = new TransferStaffVO(newBill);
                LOGGER.info("TransferStaffServiceImpl before build param,newBill:{},", newBill);
                // Each generator returns a function that appends to the shared staffUseParam;
                // andThen fixes the order as transfer-in before transfer-out for the new bill.
                Function<StaffUseParam, StaffUseParam> staffUseParamFunction = transferStaffVO.
                        genNewTransferInStaffParam(newBill, isUpdate, dimension).
                        andThen(transferStaffVO.genNewTransferOutStaffParam(newBill, isUpdate));

                DynamicObject oldBill = oldTransferBillMap.get(newBill.getLong("id"));
                // On update with a stored version present, the old bill's in and out parameters
                // are appended after the new ones in the same pass; otherwise only the new bill
                // contributes.
                if (isUpdate && oldBill != null) {
                    LOGGER.info("TransferStaffServiceImpl before build param,oldBill:{},", oldBill);
                    staffUseParamFunction
                            .andThen(transferStaffVO.genOldTransferInStaffParam(oldBill, isUpdate, dimension))
                            .andThen(transferStaffVO.genOldTransferOutStaffParam(oldBill, isUpdate))
                            .apply(staffUseParam);
                } else {
                    staffUseParamFunction.apply(staffUseParam);
                }

            });

            HRPluginProxy<IStaffTransferExtendService> paramPluginProxy = HRPlugInProxyFactory.create(null,
                    IStaffTransferExtendService.class, "kd.sdk.hr.hdm.business.transfer.IStaffTransferExtendService", null);
            // Gives the plugin a last chance to edit the finished parameter, with the kept bills
            // and their stored versions; its return value is ignored.
            paramPluginProxy.callReplace(hrPlugin -> {
                hrPlugin.setStaffUseParamExtend(staffUseParam, occupyTransferBills, oldTransferBillMap);
                return null;
            });
            LOGGER.info("TransferStaffServiceImpl start invoke tcc param :{}", staffUseParam.toString());
            // Registers the occupation as a TCC Try branch against the haos IHAOSStaffUseService,
            // recorded on the hrb.hdm route; remote failures arrive as exceptions caught below.
            TCCGlobalSession.Try("hdm_IHAOSStaffUseService", "hrmp", "haos", "IHAOSStaffUseService", staffUseParam, (String) null, DBRoute.of("hrb.hdm"));
            LOGGER.info("TransferStaffServiceImpl end invoke tcc");
        } catch (Exception exception) {
            // Never returns normally: each path in dealStaffException ends in a thrown exception.
            this.dealStaffException(exception);
        }
    }

    /**
     * Asks haos for the dimension definitions configured for hdm_transferbasebill; each map
     * carries at least a "mapfield" entry read by getMapFieldSet.
     */
    @Override
    public List<Map<String, String>> queryStaffDynamicdimension() throws KDBizException {
        // Default message, replaced by the first remote error text when one is returned.
        String errorMsg = ResManager.loadKDString("查询维度异常，请联系编制管理员处理。", "TransferStaffServiceImpl_3", "hr-hdm-business", new Object[0]);
        try {
            StaffResponse<List<Map<String, String>>> result = (StaffResponse<List<Map<String, String>>>) HRMServiceHelper
                    .invokeHRMPService("haos", "IHAOSStaffService", "queryStaffDynamicdimension", new Object[]{"hdm_transferbasebill"});
            LOGGER.info("queryStaffDynamicdimension end,result|{}", result);
            if (!result.isSuccess()) {
                List<String> errorList = result.getErrorMsg();
                if (errorList != null && !errorList.isEmpty()) {
                    errorMsg = errorList.get(0);
                }
                // This throw is caught by the catch below, which logs it and throws a new
                // KDBizException with the same errorMsg, so the remote text still reaches the
                // caller.
                throw new KDBizException(errorMsg);
            }
            return (List) result.getData();
        } catch (Exception e) {
            LOGGER.error("queryStaffDynamicdimension error", e);
            // Any other failure, such as a null result, also ends here with the default message.
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * 获取单据指定字段的值，包括各字段类型处理
     */
    @Override
    public Object getDimensionValue(String mapField, DynamicObject bill) {
        LOGGER.info("TransferStaffServiceImpl.getDimensionValue start mapField:{}", mapField);
        // Only the first segment of a dotted path is checked against the bill, so
        // "adminorg.number" passes if the bill has an "adminorg" property; a null or empty
        // mapField returns null.
        if (!HRStringUtils.isEmpty(mapField) && bill.containsProperty(mapField.split("\\.")[0])) {
            Object value = null;
            try {
                // An invalid deeper path throws ORMDesignException, which is logged and treated as
                // a null value.
                value = bill.get(mapField);
            } catch (ORMDesignException exception) {
                LOGGER.error("TransferStaffServiceImpl.getDimensionValue invalid mapField", exception);
            }
            LOGGER.info("TransferStaffServiceImpl.getDimensionValue mapField:{},value:{}", mapField, value);
            if (value == null) {
                return null;
            } else if (value instanceof DynamicObject) {
                // A base-data reference is reduced to its id.
                return ((DynamicObject) value).get("id");
            } else if (value instanceof MulBasedataDynamicObjectCollection) {
                // A multi-select base-data field becomes a list of the referenced ids read from
                // each entry's fbasedataid.
                return ((MulBasedataDynamicObjectCollection) value).stream()
                        .map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            } else {
                return value;
            }
        }
        LOGGER.info("TransferStaffServiceImpl.getDimensionValue invalid mapField:{}", mapField);
        return null;
    }


    /**
     * Returns the bill's value under key unless the staff_adminorg config names another field;
     * that field is read from the bill, or else from the stored bill, and the key value is the
     * fallback.
     */
    @Override
    public long getRealOrgTeamId(String key, DynamicObject transferBill) {
        // Looked up on every call; a missing config or empty businessvalue means no override.
        DynamicObject adminKeyDy = DevParamConfigRepository.queryConfigByBusinessKey("staff_adminorg");
        Long realAdminOrg = (Long) transferBill.getLong(key);
        LOGGER.info("TransferStaffServiceImpl.getRealOrgTeamId start,base adminorg={}", realAdminOrg);
        if (adminKeyDy == null || HRStringUtils.isEmpty(adminKeyDy.getString("businessvalue"))) {
            LOGGER.info("TransferStaffServiceImpl.getRealOrgTeamId end,not set staff_adminorg,realAdminOrg={}", realAdminOrg);
            return realAdminOrg;
        } else {
            String adminkey = adminKeyDy.getString("businessvalue");
            DynamicObject dy;
            // Example: businessvalue "realorg" with a filled realorg field on the bill returns
            // realorg.id without any database query.
            if (transferBill.containsProperty(adminkey) && !ObjectUtils.isEmpty(transferBill.get(adminkey))) {
                realAdminOrg = (Long) transferBill.getLong(adminkey + ".id");
            } else {
                // The passed bill may have been loaded without that field, so the stored bill is
                // queried for just that field by the bill id.
                dy = TransferBillRepository.getInstance().queryOne(adminkey, (Long) transferBill.getLong("id"));
                if (dy != null && dy.containsProperty(adminkey) && !ObjectUtils.isEmpty(dy.get(adminkey))) {
                    realAdminOrg = (Long) dy.getLong(adminkey + ".id");
                }
            }
            LOGGER.info("TransferStaffServiceImpl.getRealOrgTeamId end,realAdminOrg={}", realAdminOrg);
            return realAdminOrg;
        }

    }

    /**
     * Collects every dimension's mapfield plus the configured admin-org field; a HashSet removes
     * duplicates, such as a dimension mapping the same field as the config.
     */
    @Override
    public Set<String> getMapFieldSet() {
        List<Map<String, String>> dimension = queryStaffDynamicdimension();
        Set<String> mapFieldSet = new HashSet<>(16);
        // queryStaffDynamicdimension throws on failure, so only a successful but empty or null
        // list reaches the skip here.
        if (dimension != null && !dimension.isEmpty()) {
            dimension.forEach(item -> {
                mapFieldSet.add(item.get("mapfield"));
            });
        }
        DynamicObject adminKeyDy = DevParamConfigRepository.queryConfigByBusinessKey("staff_adminorg");
        if (adminKeyDy != null && HRStringUtils.isNotEmpty(adminKeyDy.getString("businessvalue"))) {
            mapFieldSet.add(adminKeyDy.getString("businessvalue"));
        }
        return mapFieldSet;
    }

    /**
     * Builds the selector for reloading bills in occupyStaff.
     */
    @Override
    public String getSelectProperties() {
        Set<String> selectProperties = getMapFieldSet();
        if (selectProperties.isEmpty()) {
            return TransferPageHelperUtil.QUERYFIELD;
        }
        // Example: fields {a, b} give "a,b," followed by QUERYFIELD; the order of a and b follows
        // HashSet iteration and is not fixed.
        return String.join(",", selectProperties) + "," + TransferPageHelperUtil.QUERYFIELD;
    }

    /**
     * Matches the exact exception class, not subclasses; KDBizException and TCCTryException are
     * unwrapped to the remote KDBizException error code, and every other type gets the generic
     * occupation-failure message.
     */
    private void dealStaffException(Exception exception) {
        LOGGER.error("TransferStaffServiceImpl.dealStaffException stacktrace :", exception);
        Class<? extends Exception> aClass = exception.getClass();
        KdtxException kdtxException;
        // A plain KDBizException without a KdtxException cause is rethrown as it is.
        if (aClass.equals(KDBizException.class)) {
            if (!(exception.getCause() instanceof KdtxException)) {
                throw (KDBizException) exception;
            }
            // KDBizException wrapping a KdtxException
            kdtxException = (KdtxException) exception.getCause();
            // If the transaction exception was not caused by a remote KDBizException, no error
            // code is available and the generic message is used.
            if (!KDBizException.class.equals(kdtxException.getCause().getClass())) {
                throw new KDBizException(ResManager.loadKDString("占编异常，请联系编制管理员。", "TransferStaffServiceImpl_0", "hr-hdm-business", new Object[0]));
            } else {
                KDBizException bizException = (KDBizException) kdtxException.getCause();
                ErrorCode errorCode = bizException.getErrorCode();
                String code = errorCode.getCode();
                this.throwExceptionByCode(exception, code);
            }
        } else if (aClass.equals(TCCTryException.class)) {
            // A Try failure is expected to nest as TCCTryException, then KdtxException, then
            // BranchBizException, then the remote KDBizException carrying the code.
            kdtxException = (KdtxException) exception.getCause();
            BranchBizException branchBizException = (BranchBizException) kdtxException.getCause();
            if (!KDBizException.class.equals(branchBizException.getCause().getClass())) {
                throw new KDBizException(ResManager.loadKDString("占编异常，请联系编制管理员。", "TransferStaffServiceImpl_0", "hr-hdm-business", new Object[0]));
            } else {
                KDBizException kdBizException = (KDBizException) branchBizException.getCause();
                String errorCode = kdBizException.getErrorCode().getCode();
                this.throwExceptionByCode(exception, errorCode);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("占编异常，请联系编制管理员。", "TransferStaffServiceImpl_0", "hr-hdm-business", new Object[0]));
        }

    }

    /**
     * Always throws, keeping the original exception as cause: overStaffing gives the "staffing
     * full" message, wrongParams the parameter-error message, and any other code the general
     * call-error message, each under the received code.
     */
    private void throwExceptionByCode(Exception exception, String errorCode) {
        if (!HRStringUtils.equals(errorCode, "hrmp.haos.overStaffing")) {
            if (HRStringUtils.equals(errorCode, "hrmp.haos.wrongParams")) {
                throw new KDBizException(exception, new ErrorCode(errorCode, ResManager.loadKDString("编制调用参数异常，请联系管理员处理。", "TransferStaffServiceImpl_2", "hr-hdm-business", new Object[0])), new Object[0]);
            } else {
                throw new KDBizException(exception, new ErrorCode(errorCode, ResManager.loadKDString("编制调用异常，请联系管理员处理。", "TransferStaffServiceImpl_4", "hr-hdm-business", new Object[0])), new Object[0]);
            }
        } else {
            throw new KDBizException(exception, new ErrorCode(errorCode, ResManager.loadKDString("编制已满，请联系编制管理员处理。", "TransferStaffServiceImpl_1", "hr-hdm-business", new Object[0])), new Object[0]);
        }
    }
}
