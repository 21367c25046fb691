/*
 * Adapts transfer bills to the person-change service: it fills default before/after properties,
 * sets the change's effective date from the bill's reality date, and adds the change records for
 * managing scope, company-employee, base location and employment-job relation.
 * buildCustomPersonParams indexes the built change infos by bill id, then setCustomPersonParams
 * runs the cmpemp, location, job-relation and extension steps in that order before copying each
 * change's entity records into its person params. A current record is expired by a history copy
 * that ends one day before the reality date, and each new record starts on that date. After the
 * change runs, updateByAcffactionResult sends the transfer's fail or success callback. All callers
 * share one instance obtained through getInstance.
 */
package kd.hr.hdm.business.domain.transfer.handler;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hdm.business.common.HPFSTemplatePropertyHandler;
import kd.hr.hdm.business.domain.transfer.dto.TransferCoordinationMsgDTO;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.domain.transfer.service.ITransferCallBackService;
import kd.hr.hdm.business.domain.transfer.service.impl.TransferChgSaveParamsExtendServiceImpl;
import kd.hr.hdm.business.domain.transfer.service.impl.TransferEmpJobRelChgSaveExtendServiceImpl;
import kd.sdk.hr.common.bean.DepempBean;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hdm.business.transfer.ITransferChgSaveParamsExtendService;
import kd.sdk.hr.hdm.business.transfer.ITransferEmpJobRelChgSaveExtendService;
import kd.sdk.hr.hpfs.business.mservice.helper.ChgRecordHelper;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;
import kd.sdk.hr.hpfs.utils.ChgActionUtils;
import kd.sdk.hr.hpfs.utils.RepositoryUtils;

/**
 * @Desc 调动 人员档案变更服务中心 操作模型配置
 */
public class TransferHPFSTemplatePropertyHandler extends HPFSTemplatePropertyHandler {

    /**
     * The single shared instance; the class declares only static fields, so callers share no
     * per-call state through it.
     */
    private static final TransferHPFSTemplatePropertyHandler HANDLER = new TransferHPFSTemplatePropertyHandler();

    /**
     * Private so that getInstance is the only way to obtain the handler.
     */
    private TransferHPFSTemplatePropertyHandler() {

    }

    public static TransferHPFSTemplatePropertyHandler getInstance() {
        return HANDLER;
    }

    @Override
    public void setPreProperty(DynamicObject bill) {
        bill.set("b_ermanfile", bill.get("ermanfile"));
        bill.set("b_effectivedate", bill.get("realitydate"));
        bill.set("bb_p_chgtype", ChgModeEnum.UNCHANGED.getChgMode());
        bill.set("bb_e_chgtype", ChgModeEnum.UNCHANGED.getChgMode());
        bill.set("bb_d_chgtype", ChgModeEnum.INVALID.getChgMode());
        bill.set("ba_d_chgtype", ChgModeEnum.ADD_NEW.getChgMode());
    }

    @Override
    protected void prePersonParamsBuilder(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill) {
        // The reality date is the single date the whole change hangs on; the history and new
        // records below take their start and end dates from the same bill field.
        perChgBizInfoNew.setEffectivedate(bill.getDate("realitydate"));
    }

    @Override
    protected void updateByAcffactionResult(PerChgBizInfoNew perChgBizInfoNew, boolean affectionRecordResult) {
        LOGGER.info("updateByAcffactionResult param: {}",affectionRecordResult);
        // The transfer status is checked first, and a bill that fails it gets neither callback,
        // whatever the change result was.
        boolean pass = ITransferCallBackService.getInstance().transferStatusValidate(perChgBizInfoNew.getBillId());
        if (!pass){
            return;
        }
        if( !affectionRecordResult) {
            // A failed change only reports the bill id to the fail callback.
            ITransferCallBackService.getInstance().executeFailCallBack(perChgBizInfoNew.getBillId());
        }else {
            // 通知调动审批流状态修改为变更成功
            TransferCoordinationMsgDTO coordinationMsgDTO = new TransferCoordinationMsgDTO();
            coordinationMsgDTO.setBillId(perChgBizInfoNew.getBillId());
            // Takes the first depemp whose aDeempId is neither null nor 0. If there is none, only
            // an error is logged and the success callback is not sent.
            Optional<DepempBean> depempOptional = perChgBizInfoNew.getDepempList().stream().filter(
                    depempBean -> depempBean.getaDeempId() != null && depempBean.getaDeempId() != 0L).findFirst();
            if (depempOptional.isPresent()) {
                Long aDeempId = depempOptional.get().getaDeempId();
                coordinationMsgDTO.setNewDepEmpId(aDeempId);
                ITransferCallBackService.getInstance().executeSuccessCallBack(coordinationMsgDTO);
            } else {
                LOGGER.error("aDeempId is null");
            }
        }
    }

    @Override
    public void saveEntryFields(DynamicObject[] dys) {
        // The rows are written together in a single batch call through the transfer bill
        // repository.
        TransferBillRepository.getInstance().batchSave(dys);
    }

    /**
     * Transfer bills need no extra bill properties here, so the method does nothing.
     */
    @Override
    public void setBillProperty(DynamicObject dy) {

    }

    @Override
    public void buildCustomPersonParams(List<PerChgBizInfoNew> perChgBizInfoNews, DynamicObject[] bills) {
        // A single failed change info aborts the whole batch with its error message before any
        // custom record is built. A repeated bill id keeps the later entry in the map.
        Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap = Maps.newHashMapWithExpectedSize(perChgBizInfoNews.size());
        for (PerChgBizInfoNew perChgBizInfoNew : perChgBizInfoNews) {
            if (!perChgBizInfoNew.isSuccess()) {
                throw new KDBizException(perChgBizInfoNew.getErrMsg());
            }
            perChgBizInfoNewMap.put(perChgBizInfoNew.getBillId(), perChgBizInfoNew);
        }
        setCustomPersonParams(bills, perChgBizInfoNewMap);
    }
    /**
     * 设置自定义人员参数
     *
     * @param bills
     * @param perChgBizInfoNewMap
     */
    private void setCustomPersonParams(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // Order matters: cmpemp, location and job-relation records must exist before the extension
        // hook sees them, and setPersonParams runs last because it copies whatever entity records
        // the earlier steps added.
        setCmpEmp(bills, perChgBizInfoNewMap);
        setBaseLocation(bills, perChgBizInfoNewMap);
        setEmpJobRel(bills, perChgBizInfoNewMap);
        setCustomPersonParamsExtend(bills, perChgBizInfoNewMap);
        perChgBizInfoNewMap.values().forEach( this::setPersonParams);
    }

    /**
     * 扩展设置变更保存参数
     *
     * @param bills
     * @param perChgBizInfoNewMap
     */
    private void setCustomPersonParamsExtend(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // The call goes through a plugin proxy whose default implementation is
        // TransferChgSaveParamsExtendServiceImpl; it receives the same bills and map and may add
        // to them. The empty string returned by the lambda is not used.
        PluginProxy<ITransferChgSaveParamsExtendService> pluginProxy = PluginProxy.create(
                new TransferChgSaveParamsExtendServiceImpl(), ITransferChgSaveParamsExtendService.class,
                "kd.sdk.hr.hdm.business.transfer.ITransferChgSaveParamsExtendService", null);
        pluginProxy.callReplaceIfPresent(service -> {
            service.setCustomPersonParamsExtend(bills, perChgBizInfoNewMap);
            return "";
        });
    }

    private void setCmpEmp(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        Map<Long, DynamicObject> todoMap = Maps.newHashMapWithExpectedSize(bills.length);
        List<Long> cmpEmpIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Only bills whose managing scope changes are handled. For example, before 10 and
            // after 20 adds the bill, while before 10 and after 10 skips it, so no cmpemp or
            // managing scope records are built for it.
            if (bill.getLong("bmanagescope.id") != bill.getLong("amanagescope.id")) {
                todoMap.put(bill.getLong("id"), bill);
                cmpEmpIds.add(bill.getLong("ermanfile.cmpemp.id"));
            }
        }

        // One query per entity covers all selected bills, and both maps are keyed by cmpemp id so
        // the loop can look up each bill's current rows.
        Map<Long, DynamicObject> managingScopeMap = this.listManagingScope(cmpEmpIds);
        Map<Long, DynamicObject> cmpEmpMap = this.listCmpEmp(cmpEmpIds);

        // Action types are loaded for every change info in the batch, not only the selected bills.
        List<Long> chgActionIds = perChgBizInfoNewMap.values().stream().map(PerChgBizInfoNew::getChgActionId).collect(Collectors.toList());
        Map<Long, DynamicObject> actionTypeMap = ChgActionUtils.getChgCategoryActionType(chgActionIds);

        for (Map.Entry<Long, DynamicObject> entry : todoMap.entrySet()) {
            DynamicObject bill = entry.getValue();
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            long cmpEmpId = bill.getLong("ermanfile.cmpemp.id");
            DynamicObject managingScope = managingScopeMap.get(cmpEmpId);
            DynamicObject cmpEmp = cmpEmpMap.get(cmpEmpId);

            // Without a current managing scope, nothing is expired and only the new managing scope
            // and cmpemp records below are added.
            if (managingScope != null) {
                // 失效当前管理范围
                DynamicObject hisManagingScope = this.expireManagingScope(perChgBizInfoNew, bill, managingScope);
                ChgRecordHelper.updIdsRecord("hrpi_managingscope", managingScope, hisManagingScope,
                        perChgBizInfoNew, ChgModeEnum.INVALID.getChgMode());

                // 失效当前经营实体
                DynamicObject hisCmpEmp = this.expireCmpEmp(perChgBizInfoNew, bill, cmpEmp);
                ChgRecordHelper.updIdsRecord("hrpi_cmpemp", cmpEmp, hisCmpEmp,
                        perChgBizInfoNew, ChgModeEnum.INVALID.getChgMode());
            }

            // The new managing scope must be built first, because it carries the freshly generated
            // cmpemp id that createCmpEmp takes as the new cmpemp's own id, which links the two
            // records.
            DynamicObject newManagingScope = this.createManagingScope(perChgBizInfoNew, bill, actionTypeMap);
            DynamicObject newCmpEmp = this.createCmpEmp(perChgBizInfoNew, newManagingScope, bill);
            ChgRecordHelper.addChgIdRecord("hrpi_managingscope", perChgBizInfoNew, newManagingScope.getLong("id"), ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), newManagingScope);
            ChgRecordHelper.addChgIdRecord("hrpi_cmpemp", perChgBizInfoNew, newCmpEmp.getLong("id"), ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), newCmpEmp);
            // 将新经营实体回填到相关实体的新增记录
            LOGGER.info("newCmpEmp:{}", perChgBizInfoNew.getEntityRecord().get("hrpi_cmpemp"));
            // Points the first newly added record of each entity in CMPEMP_PARAM_ENTITY_NUMBERS at
            // the new cmpemp.
            Map<String, List<ChgRecordEntryDto>> entityRecordMap = perChgBizInfoNew.getEntityRecord();
            this.updateCmpEmp(newCmpEmp, entityRecordMap);
        }
    }

    private void setPersonParams(PerChgBizInfoNew perChgBizInfoNew) {
        // The list under "data" in the person params is appended to in place.
        List<Map<String, Object>> data = (List<Map<String, Object>>) perChgBizInfoNew.getPersonParams().get("data");
        Map<String, List<ChgRecordEntryDto>> entityRecordMap = perChgBizInfoNew.getEntityRecord();
        // For each entity in CUSTOM_PARAM_ENTITY_NUMBERS that has records, one map is appended
        // whose "hisDyns" holds the data objects of all its records in record order. Entities
        // without records add nothing, so the list grows by zero to four entries, in the array's
        // order.
        Arrays.stream(CUSTOM_PARAM_ENTITY_NUMBERS).forEach(entityNumber -> {
            List<ChgRecordEntryDto> chgRecordEntryList = entityRecordMap.get(entityNumber);
            if (HRCollUtil.isNotEmpty(chgRecordEntryList)) {
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(chgRecordEntryList.size());
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                DynamicObjectCollection dynamicObjects = new DynamicObjectCollection(dataEntityType, null);
                chgRecordEntryList.forEach(chgRecordEntry -> dynamicObjects.add(chgRecordEntry.getDataDy()));
                map.put("hisDyns", dynamicObjects);
                data.add(map);
            }
        });

    }

    private void updateCmpEmp(DynamicObject newCmpEmp, Map<String, List<ChgRecordEntryDto>> entityRecordMap) {
        Arrays.stream(CMPEMP_PARAM_ENTITY_NUMBERS).forEach(entityName-> {
            // Only the first record with ADD_NEW mode is changed; records in other modes and any
            // later ADD_NEW records keep their cmpemp.
            List<ChgRecordEntryDto> chgRecordEntryDTOs = entityRecordMap.get(entityName);
            Optional<ChgRecordEntryDto> optional = chgRecordEntryDTOs.stream().filter(chgRecordEntryDTO ->
                    ChgModeEnum.ADD_NEW.getChgMode().equals(chgRecordEntryDTO.getChgMode())).findFirst();
            optional.ifPresent(chgRecordEntryDto -> chgRecordEntryDto.getDataDy().set("cmpemp", newCmpEmp));
        });
    }

    private DynamicObject expireCmpEmp(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill,
                                       DynamicObject cmpEmp) {
        // A cmpemp history copy also gets lastworkdate set to the reality date, just as the
        // managing scope copy below does.
        DynamicObject newHisDy = this.createNewHisDy(perChgBizInfoNew, bill, cmpEmp, "hrpi_cmpemp");
        newHisDy.set("lastworkdate", bill.getDate("realitydate"));
        return newHisDy;
    }

    private DynamicObject expireManagingScope(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill,
                                              DynamicObject managingScope) {
        DynamicObject newHisDy = this.createNewHisDy(perChgBizInfoNew, bill, managingScope, "hrpi_managingscope");
        newHisDy.set("lastworkdate", bill.getDate("realitydate"));
        return newHisDy;
    }

    /**
     * 创建失效的历史记录（失效当前版本）
     *
     * @param perChgBizInfoNew
     * @param bill
     * @param currentDy
     * @param entityNumber
     * @return
     */
    private DynamicObject createNewHisDy(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill, DynamicObject currentDy,
                                         String entityNumber) {
        // The history copy returned by ChgRecordHelper is closed at the reality date: sysenddate
        // is that date and enddate the day before. For a reality date on the 10th, the old version
        // ends on the 9th and the new version made by createDynamicObject starts on the 10th, so
        // they do not overlap. businessstatus "2" keeps the copy out of later listEmployeeAttach
        // queries, which ask for "1".
        DynamicObject newHisDy = ChgRecordHelper.getHisDyById(perChgBizInfoNew, currentDy, entityNumber);
        newHisDy.set("bsled", MAX_DATE);
        newHisDy.set("businessstatus", "2");
        newHisDy.set("sysenddate", bill.getDate("realitydate"));
        // 数据截至日期改为实际生效日期-1天
        newHisDy.set("enddate", HRDateTimeUtils.addDay(bill.getDate("realitydate"), -1L));
        return newHisDy;
    }

    private DynamicObject expireLocation(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill,
                                         DynamicObject location) {
        // Unlike the cmpemp and managing scope copies, location and job-relation history copies
        // get no lastworkdate.
        return this.createNewHisDy(perChgBizInfoNew, bill, location, "hrpi_baselocation");
    }

    public DynamicObject expireEmpJobRel(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill,
                                         DynamicObject empJobRel) {
        return this.createNewHisDy(perChgBizInfoNew, bill, empJobRel, "hrpi_empjobrel");
    }

    private DynamicObject createDynamicObject(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill, String entityNum) {
        // Shared base of every new record: person comes from the bill, and employee comes from
        // bemployee. The record starts on the reality date, stays open to MAX_DATE, and has
        // businessstatus and datastatus "1", the same values listEmployeeAttach filters on.
        DynamicObject dataEntity = ChgRecordHelper.createDynamicObject(perChgBizInfoNew, entityNum);
        dataEntity.set("person", bill.getDynamicObject("person"));
        dataEntity.set("employee", bill.getDynamicObject("bemployee"));
        dataEntity.set("startdate", bill.getDate("realitydate"));
        dataEntity.set("bsed", bill.getDate("realitydate"));
        dataEntity.set("bsled", MAX_DATE);
        dataEntity.set("enddate", MAX_DATE);
        dataEntity.set("businessstatus", "1");
        dataEntity.set("initstatus", "2");
        dataEntity.set("datastatus", "1");
        return dataEntity;
    }

    private DynamicObject createManagingScope(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill,
                                              Map<Long, DynamicObject> actionTypeMap) {
        DynamicObject managingScope = createDynamicObject(perChgBizInfoNew, bill, "hrpi_managingscope");
        // variationtype is looked up by the bill's affaction id; it stays unset when the map is
        // null or empty, and becomes null when that id is not a key.
        if (actionTypeMap != null && !actionTypeMap.isEmpty()) {
            managingScope.set("variationtype", actionTypeMap.get(bill.getLong("affaction.id")));
        }

        // 值替换新增参数
        managingScope.set("managingscope", bill.getDynamicObject("amanagescope"));
        managingScope.set("workplace", bill.getDynamicObject("arealitybaselocation"));
        // Allocates an hrpi_cmpemp id up front so the cmpemp built afterwards can take it as its
        // own id.
        managingScope.set("cmpemp_id", ORM.create().genLongId("hrpi_cmpemp"));
        managingScope.set("isprimaryscope", '1');
        // An open lastworkdate marks the new managing scope as not yet ended.
        managingScope.set("lastworkdate", MAX_DATE);
        return managingScope;
    }

    private DynamicObject createLocation(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill) {
        DynamicObject location = createDynamicObject(perChgBizInfoNew, bill, "hrpi_baselocation");
        // 值替换新增参数
        location.set("location", bill.getDynamicObject("arealitybaselocation"));
        return location;
    }

    public DynamicObject createEmpJobRel(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill,
                                          Map<Long, DynamicObject> actionTypeMap) {
        // Fills the new job relation from the bill's a-prefixed fields; variationtype follows the
        // same lookup rule as in createManagingScope.
        DynamicObject empJobRel = createDynamicObject(perChgBizInfoNew, bill, "hrpi_empjobrel");
        empJobRel.set("adminorg", bill.get("arealityorg"));
        empJobRel.set("jobclass", bill.get("ajobclass"));
        empJobRel.set("joblevel", bill.get("ajoblevel"));
        empJobRel.set("jobscm", bill.get("ajobscm"));
        empJobRel.set("hrbu", bill.get("ajoborg"));
        empJobRel.set("jobseq", bill.get("ajobseq"));
        empJobRel.set("jobgradescm", bill.get("ajobgradescm"));
        empJobRel.set("jobgrade", bill.get("ajobgrade"));
        empJobRel.set("jobfamily", bill.get("ajobfamily"));
        if (actionTypeMap != null && !actionTypeMap.isEmpty()) {
            empJobRel.set("variationtype", actionTypeMap.get(bill.getLong("affaction.id")));
        }

        // 值替换新增参数
        empJobRel.set("joblevelscm", bill.get("ajoblevelscm"));
        empJobRel.set("company", bill.get("arealitycompany"));
        empJobRel.set("position", bill.get("arealityposition"));
        empJobRel.set("job", bill.get("aevaluationjob"));
        return empJobRel;
    }

    private DynamicObject createCmpEmp(PerChgBizInfoNew perChgBizInfoNew, DynamicObject managingScope, DynamicObject bill) {
        DynamicObject cmpEmp = createDynamicObject(perChgBizInfoNew, bill, "hrpi_cmpemp");
        // Reuses the id generated in createManagingScope and copies that record's managingscope,
        // which is the bill's amanagescope.
        cmpEmp.set("id", managingScope.getLong("cmpemp_id"));
        cmpEmp.set("managingscope", managingScope.getDynamicObject("managingscope"));
        // 默认设置为主管理范围
        cmpEmp.set("isprimaryscope",  '1');
        cmpEmp.set("company", bill.getDynamicObject("arealitycompany"));
        return cmpEmp;
    }

    /**
     * 任职地更新
     *
     * @param bills
     * @param perChgBizInfoNewMap
     */
    private void setBaseLocation(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        Map<Long, DynamicObject> todoMap = Maps.newHashMapWithExpectedSize(bills.length);
        List<Long> employeeIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // 任职地未变化时删除任职地变更记录
            if (bill.getLong("bbaselocation.id") == bill.getLong("arealitybaselocation.id")) {
                PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
                ChgRecordHelper.deleteEntityRecord(perChgBizInfoNew, "hrpi_baselocation");
                continue;
            }
            todoMap.put(bill.getLong("id"), bill);
            // Current locations are looked up by the bill's bemployee id, which is also the
            // employee set on the new records.
            employeeIds.add(bill.getLong("bemployee.id"));
        }
        // A single query covers every bill whose location changes; an employee with no current
        // location gets only the new record.
        Map<Long, DynamicObject> locationMap = this.listLocation(employeeIds);
        for (Map.Entry<Long, DynamicObject> entry : todoMap.entrySet()) {
            DynamicObject bill = entry.getValue();
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            long employeeId = bill.getLong("bemployee.id");
            DynamicObject location = locationMap.get(employeeId);
            if (location != null) {
                DynamicObject hisLocation = this.expireLocation(perChgBizInfoNew, bill, location);
                ChgRecordHelper.updIdsRecord("hrpi_baselocation", location, hisLocation, perChgBizInfoNew, ChgModeEnum.INVALID.getChgMode());
            }
            DynamicObject newLocation = this.createLocation(perChgBizInfoNew, bill);
            ChgRecordHelper.addChgIdRecord("hrpi_baselocation", perChgBizInfoNew, newLocation.getLong("id"), ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), newLocation);
        }
    }

    private void setEmpJobRel(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // Job-relation records are built only through this plugin proxy, whose default
        // implementation is TransferEmpJobRelChgSaveExtendServiceImpl; it gets the same bills and
        // change infos as the other steps.
        PluginProxy<ITransferEmpJobRelChgSaveExtendService> pluginProxy = PluginProxy.create(
                new TransferEmpJobRelChgSaveExtendServiceImpl(), ITransferEmpJobRelChgSaveExtendService.class,
                "kd.sdk.hr.hdm.business.transfer.ITransferEmpJobRelChgSaveExtendService", null);
        pluginProxy.callReplaceIfPresent(service -> {
            service.setEmpJobRelExtend(bills, perChgBizInfoNewMap);
            return "";
        });
    }

    public  Map<Long, DynamicObject> listEmpJobRel(List<Long> employeeIds) {
        // Maps current job relations by employee id; when one employee has several, the merge
        // function keeps the last one returned. An empty result gives a new empty map.
        QFilter qFilters = new QFilter("employee", "in", employeeIds);
        DynamicObject[] dynamicObjects = this.listEmployeeAttach("hrpi_empjobrel", qFilters);
        if (dynamicObjects == null || dynamicObjects.length < 1) {
            return new HashMap<>();
        }
        return Arrays.stream(dynamicObjects).collect(
                Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy, (o, n) -> n));
    }

    private Map<Long, DynamicObject> listCmpEmp(List<Long> cmpEmpIdList) {
        // Keyed by cmpemp id; the same last-one-wins merge and empty-map result apply as in
        // listEmpJobRel.
        QFilter qFilters = new QFilter("id", "in", cmpEmpIdList);
        DynamicObject[] dynamicObjects = this.listEmployeeAttach("hrpi_cmpemp", qFilters);
        if (dynamicObjects == null || dynamicObjects.length < 1) {
            return new HashMap<>();
        }
        return Arrays.stream(dynamicObjects).collect(
                Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (o, n) -> n));
    }

    private Map<Long, DynamicObject> listManagingScope(List<Long> cmpEmpIdList) {
        // Keyed by the managing scope's cmpemp id, which is how setCmpEmp looks up each bill's
        // current scope.
        QFilter qFilters = new QFilter("cmpemp", "in", cmpEmpIdList);
        DynamicObject[] dynamicObjects = this.listEmployeeAttach("hrpi_managingscope", qFilters);
        if (dynamicObjects == null || dynamicObjects.length < 1) {
            return new HashMap<>();
        }
        return Arrays.stream(dynamicObjects).collect(
                Collectors.toMap(dy -> dy.getLong("cmpemp.id"), dy -> dy, (o, n) -> n));
    }

    private Map<Long, DynamicObject> listLocation(List<Long> employeeIds) {
        // Keyed by employee id, which setBaseLocation matches against bemployee.
        QFilter qFilters = new QFilter("employee", "in", employeeIds);
        DynamicObject[] dynamicObjects = this.listEmployeeAttach("hrpi_baselocation", qFilters);
        if (dynamicObjects == null || dynamicObjects.length < 1) {
            return new HashMap<>();
        }
        return Arrays.stream(dynamicObjects).collect(
                Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy, (o, n) -> n));
    }

    private DynamicObject[] listEmployeeAttach(String entityName, QFilter qFilters) {
        // Narrows every lookup to current-version rows whose businessstatus and datastatus are
        // "1", so history copies written with businessstatus "2" are not returned.
        qFilters.and(new QFilter("iscurrentversion", "=", "1"))
                .and(new QFilter("businessstatus", "=", "1"))
                .and(new QFilter("datastatus", "=", "1"));
        return RepositoryUtils.queryDynamicObjects(entityName, null, new QFilter[]{qFilters});
    }

    /**
     * The order of this array sets the order of the "hisDyns" entries that setPersonParams
     * appends.
     */
    private static final String[] CUSTOM_PARAM_ENTITY_NUMBERS = {"hrpi_cmpemp", "hrpi_managingscope", "hrpi_baselocation", "hrpi_empjobrel"};
    /**
     * Entities whose newly added record is pointed at the new cmpemp by updateCmpEmp.
     */
    private static final String[] CMPEMP_PARAM_ENTITY_NUMBERS = {"hspm_ermanfile", "hrpi_depemp", "hrpi_empposorgrel", "hrpi_emporgrelall"};


}
