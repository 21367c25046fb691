/*
 * Creates new versions of an employee's probation record (hrpi_trialperiod) and probation result
 * (hrpi_trialperiodrst), saves them through the hrpi person service, and then publishes a person
 * change message that pairs the old and new version ids. regNewHpfsChg drives this path. It reads
 * the employee file, loads the registration process, the exam result and the current effective
 * versions, then builds copies with new ids and a new effective range. It packs the copies into
 * one saveBatch request and sends the change message only after the save reports success.
 * regNewHpfsChgAsync runs the same path on a shared cached thread pool. The static
 * savePersonsAndRecordHpfsChg saves, optionally deletes, and records changes for bills whose
 * person parameters and change entries arrive already prepared.
 */
package kd.hr.hdm.business.reg;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hdm.business.reg.domain.repository.database.RegExamResultRepository;
import kd.hr.hdm.business.reg.domain.repository.database.RegProcessRepository;
import kd.hr.hdm.common.reg.constants.RegActionConstants;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;
import kd.sdk.hr.hpfs.utils.HpfsSetSysAndEnddateUtils;
import kd.sdk.hr.hpfs.utils.RepositoryUtils;
import kd.sdk.hr.hspm.common.result.PerChgSend;

/**
 * 通过HPFS异动新增试用期管理、试用期结果
 */
public class RegNewHpfsServiceHelper {
    /**
     * 最大日期 2999-12-31
     */
    private static final Date END_DATA = DateUtils.stringToDate("2999-12-31", DatePattern.YYYY_MM_DD);
    private static final Log LOGGER = LogFactory.getLog(RegNewHpfsServiceHelper.class);
    /**
     * Single shared instance; the class keeps no per-instance state, so callers reach the instance
     * methods through getInstance.
     */
    private static final RegNewHpfsServiceHelper INSTANCE = new RegNewHpfsServiceHelper();
    /**
     * Pool bounds follow the CPU count: with 8 processors the pool has 8 core and 40 maximum
     * threads.
     */
    private static final int CORE_THREAD = Runtime.getRuntime().availableProcessors();
    private static final int MAX_THREAD = CORE_THREAD * 5;
    private static final String APPID_HR = "hr";
    /**
     * Created once when the class loads and shared by every asynchronous call.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools
        .newCachedThreadPool("RegNewHpfsServiceHelper-Thread", CORE_THREAD, MAX_THREAD, APPID_HR);

    public static RegNewHpfsServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 异步执行
     */
    public void regNewHpfsChgAsync(Long erManFileId) {
        // The caller gets no result or completion signal; anything thrown by regNewHpfsChg is not
        // caught here.
        THREAD_POOL.execute(() -> {
            LOGGER.info("regNewHpfsChgAsync execute start");
            this.regNewHpfsChg(erManFileId);
        });
    }

    public void regNewHpfsChg(Long erManFileId) {
        // 获取人员信息
        Map<String, Object> ermanfile =
            (Map<String, Object>)HRMServiceHelper.invokeHRService("hspm", "IHSPMService", "getErmanfile",
                new Object[] {erManFileId});
        // The employee id from the file map filters two kinds of data: the registration
        // repositories through the field bemployee and the hrpi entities through the field
        // employee.
        Long employeeId = (Long)ermanfile.get("employee_id");
        QFilter bemployeeFilter = new QFilter("bemployee", "=", employeeId);// 员工
        // regprocess supplies the result id and the three statuses copied onto the new probation
        // version.
        DynamicObject regprocess = RegProcessRepository.getInstance().queryOriginalOne(
            "bemployee, trialperiodrst.id, examstatus,askstatus,regstatus", bemployeeFilter);
        DynamicObject regexamresult =
            RegExamResultRepository.getInstance().queryOriginalOne("bemployee, examscore", bemployeeFilter);
        // 查询试用期信息、试用期结果信息
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "=", "1");// 是否最新版本为是
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);// 员工
        QFilter dataStatusFilter = new QFilter("datastatus", "in", "1");// 当前生效
        // The three filters together select the current version that is in effect for this
        // employee, for both the probation record and its result.
        DynamicObject trialperiod = RepositoryUtils.queryDynamicObject("hrpi_trialperiod", null,
            new QFilter[] {iscurrentversionFilter, employeeFilter, dataStatusFilter});
        DynamicObject trialperiodrst = RepositoryUtils.queryDynamicObject("hrpi_trialperiodrst", null,
            new QFilter[] {iscurrentversionFilter, employeeFilter, dataStatusFilter});
        // One timestamp is shared so both new versions start from the same effective date.
        Date date = new Date();
        // A missing exam result gives a score of zero rather than null on the new probation
        // version.
        BigDecimal examscore = regexamresult == null ? new BigDecimal(0) : regexamresult.getBigDecimal("examscore");
        // 构建试用期管理newTrialperiod
        DynamicObject newTrialperiod = this.getNewTrialperiod(trialperiod, regprocess, examscore, date);
        DynamicObjectCollection trialperiods = new DynamicObjectCollection();
        trialperiods.add(newTrialperiod);
        // 构建试用期结果newTrialperiodrst
        DynamicObject newTrialperiodrst = this.getNewTrialperiodrst(trialperiodrst, regprocess, date);
        DynamicObjectCollection trialperiodrsts = new DynamicObjectCollection();
        trialperiodrsts.add(newTrialperiodrst);
        // Both one-element collections go into a single request, so both new versions are
        // submitted in one saveBatch call.
        Map<String, Object> personParam = this.buildDatasByCollection(trialperiods, trialperiodrsts);
        Map<String, Object> result = (Map<String, Object>)HRMServiceHelper
            .invokeHRMPService("hrpi", "IHRPIPersonGenericService", "saveBatch", new Object[] {personParam});
        LOGGER.info("Reg saveBatchPersonAttach result:{}", result);
        // The change message is sent only when saveBatch reports success, so it never points at
        // versions that were not stored.
        if (Boolean.TRUE.equals(result.get("success"))) {
            recordHPFSChgBySendMsg(ermanfile, trialperiod, newTrialperiod, trialperiodrst, newTrialperiodrst);
        }
    }

    /**
     * Builds the change message from the employee file map with a fixed action id. The bill number
     * and bill source get the current millis appended, so repeated runs differ: for example, file
     * number E001 at now 123 gives billNo E001123 and billSource hdm_regprocess123.
     */
    private void recordHPFSChgBySendMsg(Map<String, Object> ermanfile, DynamicObject trialperiod,
        DynamicObject newTrialperiod, DynamicObject trialperiodrst, DynamicObject newTrialperiodrst) {
        Map<String, Object> requestParam = new HashMap<>();
        long now = System.currentTimeMillis();
        requestParam.put("personId", (Long)ermanfile.get("person_id"));
        requestParam.put("employeeId", (Long)ermanfile.get("employee_id"));
        requestParam.put("cmpEmpId", (Long)ermanfile.get("cmpemp_id"));
        requestParam.put("depEmpId", (Long)ermanfile.get("depemp_id"));
        requestParam.put("actionId", RegActionConstants.REG_HALF_ACTION_ID_NEW);
        requestParam.put("billNo", (String)ermanfile.get("number") + now);
        requestParam.put("billSource", "hdm_regprocess" + now);
        // Here bsed is the send time in epoch millis, taken after the Date that was set on the new
        // versions.
        requestParam.put("bsed", now);
        // The message carries a list holding one map keyed by entity number, and each entity maps
        // to a list of before/after rows.
        List<Map<String, List<Map<String, Object>>>> dataRowList = new ArrayList<>();
        Map<String, List<Map<String, Object>>> dataRowMap = new HashMap<>();
        getDataRow("hrpi_trialperiod", trialperiod, newTrialperiod, dataRowMap);
        getDataRow("hrpi_trialperiodrst", trialperiodrst, newTrialperiodrst, dataRowMap);
        dataRowList.add(dataRowMap);
        requestParam.put("dataRow", dataRowList);
        String msg = SerializationUtils.toJsonString(requestParam);
        PerChgSend.sendMsg(msg);
    }

    /**
     * Adds one before/after pair for an entity. The boid field goes into the id keys and the row
     * id into the vid keys. The flow type is always FLOW_UNRELATED and the mode always MODIFY.
     */
    private void getDataRow(String entityName, DynamicObject oldDy, DynamicObject newDy,
        Map<String, List<Map<String, Object>>> dataRowMap) {
        Map<String, Object> dataRowEntityMap = new HashMap<>();
        List<Map<String, Object>> dataRowEntityMapList = new ArrayList<>();
        dataRowEntityMap.put("idBefore", oldDy.getLong("boid"));
        dataRowEntityMap.put("vidBefore", oldDy.getLong("id"));
        dataRowEntityMap.put("idAfter", newDy.getLong("boid"));
        dataRowEntityMap.put("vidAfter", newDy.getLong("id"));
        dataRowEntityMap.put("flowType", ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType());
        dataRowEntityMap.put("chgMode", ChgModeEnum.MODIFY.getChgMode());
        dataRowEntityMapList.add(dataRowEntityMap);
        // A second call with the same entity name replaces the earlier entry, so each entity holds
        // exactly one row here.
        dataRowMap.put(entityName, dataRowEntityMapList);
    }

    /**
     * 保存人员数据并记录异动
     */
    public static void savePersonsAndRecordHpfsChg(List<PerChgBizInfoNew> perChgBizInfoNews,
        String[] entityNumbers) {
        // Runs once over the whole list before any save, so every bill is adjusted before the
        // first bill is saved.
        HpfsSetSysAndEnddateUtils.setSysDateAndEnddate(perChgBizInfoNews);
        // One timestamp is shared as bsed by the change messages of all bills in this call.
        long now = System.currentTimeMillis();
        // Each bill is handled on its own; an exception is logged with that bill's id and the loop
        // moves on, and bills saved earlier stay saved.
        perChgBizInfoNews.forEach(perChgBizInfoNew -> {
            try {
                // 保存人员操作
                Map<String, Object> result =
                    (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonGenericService",
                        "saveBatch", new Object[] {perChgBizInfoNew.getPersonParams()});
                LOGGER.info("saveBatchPersonAttach result:{}", result);
                Map<String, Object> delPersonParams = perChgBizInfoNew.getDelPersonParams();
                // The delete runs only when delete parameters are present, and it runs whatever
                // the save reported; its result is only logged.
                if (delPersonParams != null && delPersonParams.size() > 0) {
                    // 删除人员数据
                    Object deleteBatchResult =
                        HRMServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonGenericService", "deleteBatch",
                            new Object[] {delPersonParams});
                    LOGGER.info("deleteBatchResult:{}", deleteBatchResult);
                }
                // The change is recorded only when the save reports success.
                if (Boolean.TRUE.equals(result.get("success"))) {
                    recordHpfsChg(perChgBizInfoNew, now, entityNumbers);
                }
            } catch (Exception e) {
                LOGGER.error("saveBatchPersonAttach error, billid is:{}", perChgBizInfoNew.getBillId(), e);
            }
        });
    }

    /**
     * 记录异动
     */
    private static void recordHpfsChg(PerChgBizInfoNew perChgBizInfoNew, long now, String[] entityNumbers) {
        DynamicObject bill = perChgBizInfoNew.getDy();
        Map<String, List<ChgRecordEntryDto>> entityRecordMap = perChgBizInfoNew.getEntityRecord();
        Map<String, Object> requestParam = new HashMap<>();
        requestParam.put("personId", bill.getLong("ermanfile.person.id"));
        requestParam.put("employeeId", bill.getLong("ermanfile.employee.id"));
        requestParam.put("cmpEmpId", bill.getLong("ermanfile.cmpemp.id"));
        requestParam.put("depEmpId", bill.getLong("ermanfile.depemp.id"));
        requestParam.put("actionId", perChgBizInfoNew.getChgActionId());
        requestParam.put("billNo", bill.getString("billno"));
        requestParam.put("billSource", "hdm_regbasebill");
        requestParam.put("bsed", now);
        List<Map<String, List<Map<String, Object>>>> dataRowList = new ArrayList<>();
        Map<String, List<Map<String, Object>>> dataRowMap = new HashMap<>();
        Arrays.stream(entityNumbers).forEach(entityNumber -> {
            List<Map<String, Object>> dataRowEntityMapList = new ArrayList<>();
            List<ChgRecordEntryDto> chgRecordEntryDtos = entityRecordMap.get(entityNumber);
            chgRecordEntryDtos.forEach(chgRecordEntryDto -> {
                Map<String, Object> dataRowEntityMap = new HashMap<>(16);
                dataRowEntityMap.put("idBefore", chgRecordEntryDto.getIdBefore());
                dataRowEntityMap.put("vidBefore", chgRecordEntryDto.getVidBefore());
                dataRowEntityMap.put("idAfter", chgRecordEntryDto.getIdAfter());
                dataRowEntityMap.put("vidAfter", chgRecordEntryDto.getVidAfter());
                dataRowEntityMap.put("flowType", chgRecordEntryDto.getFlowType());
                dataRowEntityMap.put("chgMode", chgRecordEntryDto.getChgMode());
                dataRowEntityMapList.add(dataRowEntityMap);
            });
            dataRowMap.put(entityNumber, dataRowEntityMapList);
        });
        dataRowList.add(dataRowMap);
        requestParam.put("dataRow", dataRowList);
        String msg = SerializationUtils.toJsonString(requestParam);
        PerChgSend.sendMsg(msg);
    }

    /**
     * The new result version gets a fresh id from the hrpi_trialperiodrst sequence and is
     * effective from date to END_DATA. probationrst takes the registration process's result id, or
     * null when no process was found.
     */
    private DynamicObject getNewTrialperiodrst(DynamicObject trialperiodrst, DynamicObject regprocess, Date date) {
        // 构建试用期结果数据
        DynamicObjectType trialperiodrstType = EntityMetadataCache.getDataEntityType("hrpi_trialperiodrst");
        DynamicObject newTrialperiodrst = (DynamicObject)trialperiodrstType.createInstance();
        // Starts from the current version's values, so any field not set below keeps its current
        // value.
        HRDynamicObjectUtils.copy(trialperiodrst, newTrialperiodrst);
        long id = ORM.create().genLongId("hrpi_trialperiodrst");
        newTrialperiodrst.set("id", id);
        newTrialperiodrst.set("probationrst", regprocess == null ? null : regprocess.getLong("trialperiodrst.id"));
        newTrialperiodrst.set("bsed", date);
        newTrialperiodrst.set("bsled", END_DATA);
        return newTrialperiodrst;
    }

    /**
     * The new probation version copies the current one, then takes a fresh id, the result id and
     * the three statuses from regprocess, and the given score. It is effective from date to
     * END_DATA. Unlike the result builder, it reads regprocess without a null check.
     */
    private DynamicObject getNewTrialperiod(DynamicObject trialperiod, DynamicObject regprocess, BigDecimal examscore,
        Date date) {
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("hrpi_trialperiod");
        DynamicObject newHisDy = (DynamicObject)dataEntityType.createInstance();
        HRDynamicObjectUtils.copy(trialperiod, newHisDy);
        long id = ORM.create().genLongId("hrpi_trialperiod");
        newHisDy.set("id", id);
        newHisDy.set("trialperiodrst", regprocess.getLong("trialperiodrst.id"));
        newHisDy.set("examstatus", regprocess.getString("examstatus"));
        newHisDy.set("askstatus", regprocess.getString("askstatus"));
        newHisDy.set("regstatus", regprocess.getString("regstatus"));
        newHisDy.set("examscore", examscore);
        newHisDy.set("bsed", date);
        newHisDy.set("bsled", END_DATA);// 最大日期
        return newHisDy;
    }

    /**
     * Each non-empty collection becomes one item of the form {hisDyns: collection}, and empty
     * collections are skipped. For example, two one-element collections produce a data list of two
     * items.
     */
    private Map<String, Object> buildDatasByCollection(DynamicObjectCollection... collections) {
        Map<String, Object> paramMap = new HashMap<>();
        List<Map<String, Object>> datas = Lists.newArrayListWithExpectedSize(collections.length);
        for (DynamicObjectCollection collection : collections) {
            if (!CollectionUtils.isEmpty(collection)) {
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(1);
                item.put("hisDyns", collection);
                datas.add(item);
            }
        }
        paramMap.put("data", datas);
        paramMap.put("caller", "hpfs");
        // Asks the service to treat the batch as all-or-nothing.
        paramMap.put("mustAllSuccess", Boolean.TRUE);
        // Each request gets a new event id from the hrpi_event sequence, so the two versions saved
        // together share one event.
        Long eventId = ORM.create().genLongId("hrpi_event");
        paramMap.put("eventId", eventId);
        return paramMap;
    }
}
