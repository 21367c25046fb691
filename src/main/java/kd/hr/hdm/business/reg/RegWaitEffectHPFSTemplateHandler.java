/*
 * Handles the personnel-change side of a registration bill whose trial-period change waits to take
 * effect. It stamps the bill's effective date and tags each change with the delay action id. For
 * each bill it builds a new version of the employee's current trial-period record from the bill's
 * probation fields. buildCustomPersonParams indexes bills and current trial periods by employee,
 * records one modify change per entry, and hands the finished map to any IRegWaitChgExtendService
 * plugin. saveBatchPersonAttach saves the changes through RegNewHpfsServiceHelper, and a single
 * eager instance is shared through getInstance.
 */
package kd.hr.hdm.business.reg;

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
import kd.hr.hdm.common.reg.constants.RegActionConstants;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hdm.perchg.IRegWaitChgExtendService;
import kd.sdk.hr.hpfs.business.mservice.helper.ChgRecordHelper;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.utils.RepositoryUtils;

/**
 * @describe: 转正待生效试用期信息变动处理
 */
public class RegWaitEffectHPFSTemplateHandler extends RegBaseHPFSTemplateHandler{

    private static final RegWaitEffectHPFSTemplateHandler HANDLER = new RegWaitEffectHPFSTemplateHandler();
    /**
     * The only entity whose data is set and saved for these changes.
     */
    private static final String[] entityNumbers = {"hrpi_trialperiod"};
    private RegWaitEffectHPFSTemplateHandler() {
    }

    public static RegWaitEffectHPFSTemplateHandler getInstance(){
        return HANDLER;
    }

    @Override
    public void setPreProperty(DynamicObject bill) {
        super.setPreProperty(bill);
        // Set after super, so the current moment wins over any value the base class put there;
        // prePersonParamsBuilder copies it into the change info.
        bill.set("b_effectivedate", new Date());
    }

    @Override
    protected void prePersonParamsBuilder(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill) {
        perChgBizInfoNew.setChgActionId(RegActionConstants.REG_DELAY_ACTION_ID_NEW);
        perChgBizInfoNew.setEffectivedate(bill.getDate("b_effectivedate"));
    }

    @Override
    public void buildCustomPersonParams(List<PerChgBizInfoNew> perChgBizInfoNews, DynamicObject[] bills) {
        Set<Long> employeeIds = new HashSet<>(bills.length);
        Map<Long,DynamicObject> billMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            employeeIds.add(bill.getLong("ermanfile.employee.id"));
            billMap.put(bill.getLong("id"),bill);
        }

        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", "1");
        DynamicObject[] trialperiods = RepositoryUtils.queryDynamicObjects("hrpi_trialperiod", null, new QFilter[]{iscurrentversionFilter,employeeFilter,dataStatusFilter});
        // If an employee has more than one current, valid trial period, the first one returned is
        // kept rather than throwing on the duplicate key.
        Map<Long, DynamicObject> trialperiodMap = Arrays.stream(trialperiods).collect(Collectors.toMap(dy -> dy.getLong("employee.id"), Function.identity(), (oldV, newV) -> oldV));

        Map<Long,PerChgBizInfoNew> map = new HashMap<>(perChgBizInfoNews.size());
        perChgBizInfoNews.forEach(perChgBizInfoNew -> {
            Long billId = perChgBizInfoNew.getBillId();
            DynamicObject bill = billMap.get(billId);
            // The employee comes from the bill that the change entry points to through its bill
            // id.
            long employeeId = bill.getLong("ermanfile.employee.id");
            DynamicObject trialperiod = trialperiodMap.get(employeeId);
            DynamicObject newTrialperiod = getNewTrialperiod(perChgBizInfoNew, trialperiod, bill,perChgBizInfoNew.getEffectivedate());
            // Records the old and new trial period on the entry as a modify change.
            ChgRecordHelper.updIdsRecord("hrpi_trialperiod", trialperiod, newTrialperiod, perChgBizInfoNew, ChgModeEnum.MODIFY.getChgMode());
            setPersonParams(perChgBizInfoNew, entityNumbers);
            map.put(billId,perChgBizInfoNew);
        });

        HRPluginProxy<IRegWaitChgExtendService> hrPluginProxy;
        hrPluginProxy = HRPlugInProxyFactory.create(null, IRegWaitChgExtendService.class,
                "kd.sdk.hr.hdm.perchg.IRegWaitChgExtendService", null);

        // callReplace lets an extension plugin adjust the entries, keyed by bill id, after the
        // standard values are in place.
        hrPluginProxy.callReplace(hrPlugin -> {
            hrPlugin.setCustomPersonParamsExtend(bills,map);
            return null;
        });
    }

    @Override
    protected void saveBatchPersonAttach(List<PerChgBizInfoNew> perChgBizInfoNews) {
        RegNewHpfsServiceHelper.savePersonsAndRecordHpfsChg(perChgBizInfoNews, entityNumbers);
    }

    /**
     * Copies the bill's extended probation unit and length, postponed regular date and status onto
     * a new version of the record, valid from the effective date to MAX_DATE.
     */
    private DynamicObject getNewTrialperiod(PerChgBizInfoNew perChgBizInfoNew, DynamicObject trialperiod, DynamicObject bill, Date effectivedate){
        DynamicObject newHisDy = ChgRecordHelper.getHisDyById(perChgBizInfoNew, trialperiod, "hrpi_trialperiod");
        newHisDy.set("probationunit", bill.getString("probationunitex"));
        newHisDy.set("preregulardate", bill.getDate("postponedate"));
        newHisDy.set("probation", bill.getInt("probationex"));
        newHisDy.set("regstatus", bill.getString("regstatus"));
        newHisDy.set("bsed", effectivedate);
        newHisDy.set("bsled", MAX_DATE);
        return newHisDy;
    }

}
