/*
 * Applies an approved regularization bill to the personnel records, as a singleton handler for the
 * person-change template flow. The pre- and bill-property hooks copy the bill's effective date and
 * employee fields into the shared change fields. For a batch of bills, buildCustomPersonParams
 * loads each employee's current trial-period and trial-result records and their regularization
 * process. It closes both records at the effective date and registers each change as a
 * modification on the person-change info. Extension plugins may then adjust the results, and the
 * affection outcome is passed back to the person-change callback as JSON.
 */
package kd.hr.hdm.business.reg;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hdm.business.reg.domain.repository.database.RegProcessRepository;
import kd.hr.hdm.business.reg.mq.PersonChangeCallBack;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hdm.perchg.IRegChgExtendService;
import kd.sdk.hr.hpfs.business.mservice.helper.ChgRecordHelper;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.utils.RepositoryUtils;

public class RegEffectHPFSTemplateHandler extends RegBaseHPFSTemplateHandler {

    /**
     * Eager singleton; the private constructor makes getInstance the only way to obtain the
     * handler.
     */
    private static final RegEffectHPFSTemplateHandler handler = new RegEffectHPFSTemplateHandler();


    private RegEffectHPFSTemplateHandler() {
    }

    public static RegEffectHPFSTemplateHandler getInstance() {
        return handler;
    }

    @Override
    public void setPreProperty(DynamicObject bill) {
        super.setPreProperty(bill);
        //生效日期：转正日期---》生效日期
        bill.set("b_effectivedate", bill.get("effectdate"));
        bill.set("bb_e_chgtype", "1");
    }

    @Override
    public void setBillProperty(DynamicObject dy) {
        dy.set("bb_e_tid", dy.get("ermanfile.employee.id"));
        // Keeps the labour relation status as it was before the change, so it can be compared or
        // restored after the record is updated.
        dy.set("beforelaborrelstatus", dy.get("laborrelstatus"));
    }

    @Override
    protected void prePersonParamsBuilder(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill) {
        // The effective date set here is what buildCustomPersonParams later reads back through
        // getEffectivedate and writes into bsed.
        perChgBizInfoNew.setEffectivedate(bill.getDate("effectdate"));
    }

    @Override
    public void buildCustomPersonParams(List<PerChgBizInfoNew> perChgBizInfoNews, DynamicObject[] bills) {

        // Sized by the bill count; several bills for one employee collapse to one id in the set,
        // while billMap keeps every bill by its own id.
        Set<Long> employeeIds = new HashSet<>(bills.length);
        Map<Long, DynamicObject> billMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            employeeIds.add(bill.getLong("ermanfile.employee.id"));
            billMap.put(bill.getLong("id"), bill);
        }
        // 当前版本
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "=", "1");
        // 匹配人员
        QFilter idFilter = new QFilter("employee", "in", employeeIds);
        // 有效数据
        QFilter dataStatusFilter = new QFilter("datastatus", "in", "1");

        // 试用期
        DynamicObject[] trialperiods = RepositoryUtils.queryDynamicObjects("hrpi_trialperiod", null, new QFilter[]{iscurrentversionFilter, idFilter, dataStatusFilter});
        // If an employee has more than one current valid trial-period row, the merge keeps the
        // first one returned and drops the rest.
        Map<Long, DynamicObject> trialperiodMap = Arrays.stream(trialperiods).collect(Collectors.toMap(dy -> dy.getLong("employee.id"), Function.identity(), (oldV, newV) -> oldV));

        // 转正申请试用期结果
        DynamicObject[] regprocessArray = RegProcessRepository.getInstance().queryOriginalArray("bemployee, trialperiodrst.id, examstatus,askstatus,regstatus",
                new QFilter("bemployee", "in",employeeIds).toArray());
        // Maps employee id to the trial-result id held on that employee's regularization process;
        // with several processes per employee, the first one queried wins.
        Map<Long, Long> regprocessMap = Arrays.stream(regprocessArray).collect(Collectors.toMap(dy -> dy.getLong("bemployee"), dy -> dy.getLong("trialperiodrst.id"), (oldV, newV) -> oldV));

        // 试用期评估转正结果
        DynamicObject[] trialperiodrstArray = RepositoryUtils.queryDynamicObjects("hrpi_trialperiodrst", null, new QFilter[]{iscurrentversionFilter, idFilter, dataStatusFilter});
        // Uses the same three filters as the trial-period query, so only current-version, valid
        // trial-result rows of the batch's employees are considered.
        Map<Long, DynamicObject> trialperiodrstMap = Arrays.stream(trialperiodrstArray).collect(Collectors.toMap(dy -> dy.getLong("employee.id"), Function.identity(), (oldV, newV) -> oldV));

        // Collects the finished change info by bill id; this map, together with the bills, is what
        // extension plugins receive.
        Map<Long, PerChgBizInfoNew> map = new HashMap<>(perChgBizInfoNews.size());

        perChgBizInfoNews.forEach(perChgBizInfoNew -> {
            Long billId = perChgBizInfoNew.getBillId();
            DynamicObject bill = billMap.get(billId);
            long employeeId = bill.getLong("ermanfile.employee.id");

            // 获取历史数据，设置完结期字段
            DynamicObject trialperiod = trialperiodMap.get(employeeId);
            // The process's trial-result id is passed into both new records, so the trial period
            // and its result point to the same outcome.
            DynamicObject newTrialperiod = getNewTrialperiod(perChgBizInfoNew, trialperiod, bill, regprocessMap.get(employeeId), perChgBizInfoNew.getEffectivedate());
            // Registers the old and new trial-period rows as a MODIFY change on this person-change
            // info; the trial result gets the same treatment just below.
            ChgRecordHelper.updIdsRecord("hrpi_trialperiod", trialperiod, newTrialperiod, perChgBizInfoNew, ChgModeEnum.MODIFY.getChgMode());

            DynamicObject trialperiodrst = trialperiodrstMap.get(employeeId);
            DynamicObject newTrialperiodrst = getNewTrialperiodrst(perChgBizInfoNew, trialperiodrst, bill, regprocessMap.get(employeeId),perChgBizInfoNew.getEffectivedate());
            ChgRecordHelper.updIdsRecord("hrpi_trialperiodrst", trialperiodrst, newTrialperiodrst, perChgBizInfoNew, ChgModeEnum.MODIFY.getChgMode());
            // entityNumbers and setPersonParams are inherited members, applied after both record
            // changes have been registered.
            setPersonParams(perChgBizInfoNew, entityNumbers);
            map.put(billId, perChgBizInfoNew);
        });

        // Looks up extension plugins implementing IRegChgExtendService by their interface name.
        HRPluginProxy<IRegChgExtendService> hrPluginProxy = HRPlugInProxyFactory.create(null, IRegChgExtendService.class, "kd.sdk.hr.hdm.perchg.IRegChgExtendService", null);
        // Each plugin gets the original bill array and the bill-id-keyed map, so it can read bill
        // fields and change the prepared person-change info before it is used.
        hrPluginProxy.callReplace(plugin -> {
            plugin.setCustomPersonParamsExtend(bills, map);
            return null;
        });
    }

    /**
     * Builds the new version of the trial-result record from the history copy. The system end date
     * is set to the bill's effective date and the end date to one day before it. The
     * business-effective range runs from the change's effective date to MAX_DATE.
     */
    private DynamicObject getNewTrialperiodrst(PerChgBizInfoNew perChgBizInfoNew, DynamicObject trialperiodrst, DynamicObject bill, Long trialperiodrstId, Date effectivedate) {
        DynamicObject newTrialperiodrst = ChgRecordHelper.getHisDyById(perChgBizInfoNew, trialperiodrst, "hrpi_trialperiodrst");
        Date effectdate = bill.getDate("effectdate");
        newTrialperiodrst.set("sysenddate", effectdate);
        newTrialperiodrst.set("probationrst",trialperiodrstId);
        // One day earlier than the effective date, so the closed period ends on the day before the
        // new status takes effect.
        newTrialperiodrst.set("enddate", HRDateTimeUtils.addDay(effectdate, -1));
        newTrialperiodrst.set("bsed",effectivedate);
        newTrialperiodrst.set("bsled", MAX_DATE);

        return newTrialperiodrst;
    }

    /**
     * Builds the new version of the trial-period record. It stores the actual regularization date,
     * the linked trial-result id, the bill number and the bill's regularization status. Its dates
     * follow the same pattern as the trial result: end date one day before the effective date, and
     * validity open until MAX_DATE.
     */
    private DynamicObject getNewTrialperiod(PerChgBizInfoNew perChgBizInfoNew, DynamicObject trialperiod, DynamicObject bill,Long trialperiodrstId,Date effectivedate) {
        // probationunit is logged before and after the history copy so that any change in it
        // caused by the copy shows up in the log.
        LOGGER.info("trialperiod probationunit original is:{}", trialperiod.get("probationunit"));
        DynamicObject newHisDy = ChgRecordHelper.getHisDyById(perChgBizInfoNew, trialperiod, "hrpi_trialperiod");
        Date effectdate = bill.getDate("effectdate");
        newHisDy.set("realregulardate", effectdate);
        newHisDy.set("trialperiodrst",trialperiodrstId);
        newHisDy.set("sysenddate", effectdate);
        newHisDy.set("number", bill.getString("billno"));
        newHisDy.set("regstatus", bill.getString("regstatus"));
        newHisDy.set("enddate", HRDateTimeUtils.addDay(effectdate, -1));
        LOGGER.info("trialperiod probationunit new is:{}", newHisDy.get("probationunit"));
        newHisDy.set("bsed",effectivedate);
        newHisDy.set("bsled", MAX_DATE);

        return newHisDy;
    }

    @Override
    protected void updateByAcffactionResult(PerChgBizInfoNew perChgBizInfoNew, boolean affectionRecordResult) {
        LOGGER.info("updateByAcffactionResult:{},billid={}", affectionRecordResult, perChgBizInfoNew.getBillId());
        JSONObject chgResult = new JSONObject();
        chgResult.put("success", affectionRecordResult);
        chgResult.put("billId", perChgBizInfoNew.getBillId());
        chgResult.put("billSource", perChgBizInfoNew.getBillSource());
        chgResult.put("recordId", perChgBizInfoNew.getChgRecordId());
        chgResult.put("msgSynActionId", perChgBizInfoNew.getChgActionId());
        new PersonChangeCallBack().dealWithMessage(chgResult);
    }
}
