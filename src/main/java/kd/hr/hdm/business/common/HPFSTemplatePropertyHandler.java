/*
 * Drives the writing of bill results into person records, while subclasses fill bill fields, entry
 * fields and custom parameters through abstract hooks. saveHPFSEffectMessage prepares each bill
 * and saves entry fields for the whole batch. It then builds one PerChgBizInfoNew per bill and
 * saves each person change in its own new transaction, followed by charge-person handling and the
 * updateByAcffactionResult hook. saveHPFSEffectMessageAsync runs the same sequence on a static
 * thread pool that all subclasses share.
 */
package kd.hr.hdm.business.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.transfer.handler.TransferHPFSTemplatePropertyHandler;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.common.bean.PersonBean;
import kd.sdk.hr.hpfs.business.config.repository.DevParamConfigRepository;
import kd.sdk.hr.hpfs.business.service.impl.PerSaveSuccessService;
import kd.sdk.hr.hpfs.utils.HpfsSetSysAndEnddateUtils;
import kd.sdk.hr.hpfs.utils.PerChgNewBillUtils;
import kd.sdk.hr.hpfs.utils.PersonParamsBuilder;

/**
 * @desc 分布式记录属性处理
 */
public abstract class HPFSTemplatePropertyHandler {

    protected static final Log LOGGER = LogFactory.getLog(HPFSTemplatePropertyHandler.class);
    /**
     * Far-future end date, parsed once at class load, for subclasses to use.
     */
    protected static final Date MAX_DATE = DateUtils.stringToDate("2999-12-31",DatePattern.YYYY_MM_DD);
    /**
     * Pool size follows the CPU count: with 8 processors the pool keeps 8 threads and grows to at
     * most 40.
     */
    private static final int CORE_THREAD = Runtime.getRuntime().availableProcessors();
    private static final int MAX_THREAD = CORE_THREAD * 5;
    private static final String APPID_HR = "hr";
    private static final ThreadPool THREAD_POOL = ThreadPools
            .newCachedThreadPool("HPFSTemplatePropertyHandler-Thread", CORE_THREAD, MAX_THREAD, APPID_HR);

    public void saveHPFSEffectMessage(DynamicObject[] bills) {
        // resetBills returns its input by default; subclasses can replace or filter the array, and
        // every later step uses the returned array.
        DynamicObject[] dys = resetBills(bills);
        LOGGER.info("start HPFSTemplatePropertyHandler");
        Arrays.stream(dys).forEach(bill -> {
            // Per-bill errors are logged and swallowed so the other bills are still prepared; a
            // failed bill stays in the array and still goes through the batch steps below.
            try {
                setPreProperty(bill);
                PerChgNewBillUtils.setEntryAndBillFields(bill);
                setBillProperty(bill);
                PerChgNewBillUtils.setEntryFields(bill);
            } catch (Exception exception) {
                LOGGER.error("saveHPFSEffectMessage error billid is {} , error:", bill.getString("id"), exception);
            }
        });
        // Batch steps start only after every bill is prepared: entry fields are saved, person
        // parameters are built, then persons are saved.
        saveEntryFields(dys);
        List<PerChgBizInfoNew> perChgBizInfoNews = buildPersonParams(dys);
        saveBatchPersonAttach(perChgBizInfoNews);
    }

    public void saveHPFSEffectMessageAsync(DynamicObject[] bills) {
        // 在线程池中异步保存，记录调用方traceId便于追踪
        final String traceId = RequestContext.get().getTraceId();
        THREAD_POOL.execute(() -> {
            LOGGER.info("saveHPFSEffectMessageAsync execute start, traceid is {}", traceId);
            saveHPFSEffectMessage(bills);
            LOGGER.info("saveHPFSEffectMessageAsync execute end, traceid is {}", traceId);
        });
    }

    protected DynamicObject[] resetBills(DynamicObject[] bills) {
        return bills;
    }


    /**
     * First per-bill hook, called before the shared entry-and-bill field utility.
     */
    public abstract void setPreProperty(DynamicObject bill);

    /**
     * 创建人员信息
     *
     * @param perChgBizInfoNews 人员传参业务DTO
     */
    protected void saveBatchPersonAttach(List<PerChgBizInfoNew> perChgBizInfoNews) {
        // System and end dates are set on the whole list before any save starts.
        HpfsSetSysAndEnddateUtils.setSysDateAndEnddate(perChgBizInfoNews);
        perChgBizInfoNews.forEach(perChgBizInfoNew -> {
            boolean success = false;
            // Each bill gets its own new transaction, so a failure rolls back only that bill's
            // person save, deletion and charge-person changes.
            TXHandle txHandle = TX.requiresNew();
            try {
                // 创建人员
                Map<String, Object> result = (Map<String, Object>) HRMServiceHelper
                        .invokeHRMPService("hrpi", "IHRPIPersonGenericService", "saveBatch",
                                new Object[]{perChgBizInfoNew.getPersonParams()});
                LOGGER.info("saveBatchPersonAttach result:{}", result);
                Map<String, Object> delPersonParams = perChgBizInfoNew.getDelPersonParams();
                // Deletion runs whenever delete parameters are present, before the save result is
                // checked.
                if (delPersonParams != null && delPersonParams.size() > 0) {
                    Object deleteBatchResult = HRMServiceHelper
                            .invokeBizService("hrmp","hrpi", "IHRPIPersonGenericService", "deleteBatch",
                                    new Object[]{delPersonParams});
                    LOGGER.info("deleteBatchResult:{}", deleteBatchResult);
                }
                // The saveBatch result must hold a boolean under "success"; if it is missing,
                // unboxing throws and this bill's transaction is rolled back.
                success = (boolean) result.get("success");
                if (success) {
                    setChargePerson(perChgBizInfoNew);
                }
                // Runs whatever the success value is, as long as nothing threw before it.
                new PerSaveSuccessService().doIfPerSaveSuccessOperate(perChgBizInfoNew, result);
            } catch (Exception e) {
                txHandle.markRollback();
                LOGGER.error("saveBatchPersonAttach error, billid is:{}", perChgBizInfoNew.getBillId(), e);
            } finally {
                txHandle.close();
            }
            try {
                // Called after the transaction is closed, with success still false if the save
                // threw, so subclasses can record the outcome of rolled-back bills too.
                updateByAcffactionResult(perChgBizInfoNew, success);
            } catch (Exception e) {
                LOGGER.error("updateByAffactionResult error, billid is:{}", perChgBizInfoNew.getBillId(), e);
            }
        });
    }
    /**
     * A new charge-person record is added only when no existing record was updated for this move.
     */
    private void setChargePerson(PerChgBizInfoNew perChgBizInfoNew) {
        Boolean flag = isCancelChargeInfAndUpdateDepForCharge(perChgBizInfoNew);
        LOGGER.info("HPFSTemplatePropertyHandler#setChargePerson.flag={}",flag);
        if (flag){
            return;
        }
        // 新增负责人信息
        new PersonParamsBuilder().setChargePersonByPerChgNew(perChgBizInfoNew);
    }
    /**
     * 根据影响登记结果更新相关内容
     *
     * @param perChgBizInfoNew 人员传参业务DTO
     */
    protected void updateByAcffactionResult(PerChgBizInfoNew perChgBizInfoNew, boolean affectionRecordResult) {
    }

    /**
     * 判断是否无需新增负责人，并更新已有负责人信息的任职经历
     *
     * @param perChgBizInfoNew 人员传参业务DTO
     *
     * @return Boolean
     */
    private Boolean isCancelChargeInfAndUpdateDepForCharge(PerChgBizInfoNew perChgBizInfoNew) {
        try {
            // Only transfer handlers check existing charge records; for every other subclass this
            // returns false, so a new charge-person record is added.
            if (this instanceof TransferHPFSTemplatePropertyHandler) {
                Long orgId = perChgBizInfoNew.getDy().getLong("borg.id");
                Date now = new Date();
                // Fetches the charge persons of the target organization (borg) as of now, keyed by
                // organization id.
                Map<Long, List<Map<String, Object>>> result = (Map<Long, List<Map<String, Object>>>) HRMServiceHelper
                        .invokeHRMPService("hrpi", "IHRPIChargeService", "queryChargePersonByOrgId",
                                new Object[]{Collections.singletonList(orgId), now});
                LOGGER.info("saveBatchPersonAttach result:{}", result);
                Long aOrgId = perChgBizInfoNew.getDy().getLong("aorg.id");
                Long bOrgId = perChgBizInfoNew.getDy().getLong("borg.id");
                LOGGER.info("HPFSTemplatePropertyHandler#isCancelChargeInf.aOrgId={}, bOrgId={}", aOrgId, bOrgId);
                // Only the first person in the list is matched.
                Long personId = ((PersonBean) perChgBizInfoNew.getPersonList().get(0)).getaPersonId();
                LOGGER.info("HPFSTemplatePropertyHandler#isCancelChargeInf.personId={}", personId);

                List<Map<String, Object>> chargeList = result.get(bOrgId);
                Long bDepempId = perChgBizInfoNew.getDy().getLong("bb_d_tid");
                // Without a target department-employee id there is nothing to match, so a new
                // charge person will be added.
                if (Objects.isNull(bDepempId) || 0 == bDepempId) {
                    LOGGER.info("HPFSTemplatePropertyHandler#isCancelChargeInf.dont get bDepempId");
                    return false;
                }
                Long changeType = 1040L;
                Long finalBDepempId = bDepempId;
                // Keeps records for the same person that have change source id 1040, a depemp
                // equal to the target department-employee id and a datastatus of "1".
                List<Map<String, Object>> chargeInfoList = chargeList.stream()
                        .filter(map -> personId.equals((Long) map.get("person")))
                        .filter(map -> changeType.equals((Long) map.get("changesource.id"))).filter(
                                map -> finalBDepempId.equals((Long) map.get(
                                        "depemp"))).filter(map -> HRStringUtils.equals("1", map.get("datastatus")))
                        .collect(Collectors.toList());
                // Existing records are reused only when the source and target organizations are
                // the same. For example, aorg and borg both 100 with one match of id 55 updates
                // record 55 and returns true; aorg 100 and borg 200 returns false.
                boolean updateFlag = aOrgId.equals(bOrgId) && chargeInfoList.size() > 0;
                LOGGER.info("HPFSTemplatePropertyHandler#isCancelChargeInf.updateFlag={}", updateFlag);
                if (updateFlag) {
                    for (int i = 0; i < chargeInfoList.size(); i++) {
                        new PersonParamsBuilder()
                                .updateDepEmpIdByPerChgNew(perChgBizInfoNew, (Long) chargeInfoList.get(i).get("id"));
                    }
                }
                return  updateFlag;
            }
            return false;

        } catch (Exception ex) {
            // Any failure falls back to false, so a new charge person is added.
            LOGGER.error("HPFSTemplatePropertyHandler#isCancelChargeInf error!", ex);
            return false;
        }
    }

    /**
     * 人员传参业务数据
     *
     * @param bills 单据
     *
     * @return List<PerChgBizInfoNew>
     */
    private List<PerChgBizInfoNew> buildPersonParams(DynamicObject[] bills) {
        // 必填人员传参数据
        List<PerChgBizInfoNew> perChgBizInfoNews = personParamsBuilder(bills);

        // 构建各单据自定义传值数据
        buildCustomPersonParams(perChgBizInfoNews, bills);

        return perChgBizInfoNews;
    }

    /**
     * 构建必填人员传参数据
     *
     * @param bills 单据
     *
     * @return List<PerChgBizInfoNew> 必填人员传参数据
     */
    private List<PerChgBizInfoNew> personParamsBuilder(DynamicObject[] bills) {
        // Each entry gets bill id, number, source entity name and the action id from affaction.id;
        // the single builder then validates and completes the whole list at once.
        PersonParamsBuilder builder = new PersonParamsBuilder();
        List<PerChgBizInfoNew> allPerList = new ArrayList<>();
        Arrays.stream(bills).forEach(bill -> {
            PerChgBizInfoNew perChgBizInfoNew = new PerChgBizInfoNew();
            perChgBizInfoNew.setBillId(bill.getLong("id"));
            perChgBizInfoNew.setBillNo(bill.getString("billno"));
            perChgBizInfoNew.setBillSource(bill.getDataEntityType().getName());
            perChgBizInfoNew.setChgActionId(bill.getLong("affaction.id"));
            prePersonParamsBuilder(perChgBizInfoNew,bill);
            allPerList.add(perChgBizInfoNew);
        });
        builder.validParamsAndBuildParams(allPerList);
        return allPerList;
    }

    /**
     * Empty by default; subclasses add fields to each entry here before the list is validated.
     */
    protected void prePersonParamsBuilder(PerChgBizInfoNew perChgBizInfoNew,DynamicObject bill) {
    }

    /**
     * Called once with all bills, after every bill has been prepared.
     */
    public abstract void saveEntryFields(DynamicObject[] bills);

    /**
     * Called per bill, between the two shared field utilities.
     */
    public abstract void setBillProperty(DynamicObject bill);


    /**
     * Called after the required parameters are built and validated; the list holds one entry per
     * bill, in the same order as the array.
     */
    public abstract void buildCustomPersonParams(List<PerChgBizInfoNew> perChgBizInfoNews, DynamicObject[] bills);




    /**
     * Returns false when no config record exists for the key; otherwise returns the record's
     * businessvalue.
     */
    public static boolean isNewChgAction(String devConfigKey) {
        DynamicObject dynamicObject = DevParamConfigRepository.queryConfigByBusinessKey(devConfigKey);
        boolean isNewChgAction = false;
        if (dynamicObject != null) {
            isNewChgAction = dynamicObject.getBoolean("businessvalue");
        }
        return isNewChgAction;
    }
}
