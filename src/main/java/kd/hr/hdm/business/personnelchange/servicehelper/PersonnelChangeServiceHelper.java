/*
 * Static helpers for person-change rules. isQuit reads an employee's status through the external
 * person service. The labor-relation methods find which labor-relation statuses a change action
 * allows. They choose the new or old query of IPersonAboutService by the action's isnewchgaction
 * flag. The batch method first loads that flag for all ids from hpfs_chgaction, then splits the
 * ids between the two queries.
 */
package kd.hr.hdm.business.personnelchange.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.domain.transfer.service.external.PersonExternalService;
import kd.hr.hdm.business.reg.domain.service.bill.IPersonAboutService;
import kd.hr.hdm.common.reg.constants.LabRelConstants;

/**
 * 人事变动相关的公共服务：员工是否离职，变动操作允许的用工关系状态
 *
 */
public class PersonnelChangeServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(PersonnelChangeServiceHelper.class);

    /**
     * A shared helper for the change-action entity; it is used only to read id and isnewchgaction
     * in the batch lookup.
     */
    private static final HRBaseServiceHelper CHG_ACTION_HELPER = new HRBaseServiceHelper("hpfs_chgaction");

    private PersonnelChangeServiceHelper() {
    }

    /**
     * 员工是否已离职：员工的用工关系状态分类为“离职”
     *
     * @param employeeId 员工ID
     * @return 已离职返回true
     */
    public static boolean isQuit(long employeeId) {
        Map<Long, DynamicObject> statusMap = PersonExternalService.getInstance()
                .invokeGetEmployeeStatus(Collections.singletonList(employeeId));
        // A null map and a missing entry both count as not quit, so an unknown employee returns
        // false.
        DynamicObject status = statusMap == null ? null : statusMap.get(employeeId);
        if (status == null) {
            LOGGER.info("isQuit: no employee status of employee {}", employeeId);
            return false;
        }
        // Returns true only when the status category id equals LabRelConstants.QUIT.
        return LabRelConstants.QUIT.equals(status.getLong("labrelstatuscls_id"));
    }

    /**
     * 变动操作允许的用工关系状态
     *
     * @param affaction 变动操作
     * @return 用工关系状态，没有时为空列表
     */
    public static List<DynamicObject> getLaborrelstatusDyByAffaction(DynamicObject affaction) {
        if (affaction == null) {
            // A null action gives a new empty list rather than null, so callers can stream over it
            // or add to it.
            return new ArrayList<>();
        }
        long actionId = affaction.getLong("id");
        List<Long> actionIds = Collections.singletonList(actionId);
        // The flag picks which of the two queries runs. Each query takes a list of ids and returns
        // a map keyed by action id; here the list holds this single id.
        Map<Long, List<DynamicObject>> statusMap = affaction.getBoolean("isnewchgaction")
                ? IPersonAboutService.getInstance().queryLaborrelstatusStatusByNewAffactions(actionIds)
                : IPersonAboutService.getInstance().queryLaborrelstatusStatusByOldAffactions(actionIds);
        List<DynamicObject> statusList = statusMap.get(actionId);
        return statusList == null ? new ArrayList<>() : statusList;
    }

    /**
     * 变动操作允许的用工关系状态ID
     *
     * @param affaction 变动操作
     * @return 用工关系状态ID
     */
    public static List<Long> getLaborrelstatusByAffaction(DynamicObject affaction) {
        // Maps each status to its id in the same order; an empty status list gives an empty id
        // list.
        return getLaborrelstatusDyByAffaction(affaction).stream().map(status -> status.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * 多个变动操作允许的用工关系状态，按变动操作ID分组；没有状态的变动操作不在结果中
     *
     * @param affactionIds 变动操作ID
     * @return 变动操作ID -> 用工关系状态
     */
    public static Map<Long, List<DynamicObject>> getLaborrelstatusByAffactions(List<Long> affactionIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        if (affactionIds == null || affactionIds.isEmpty()) {
            return result;
        }
        List<Long> newActionIds = new ArrayList<>();
        List<Long> oldActionIds = new ArrayList<>();
        // Ids not found in hpfs_chgaction are dropped here, so they never reach the status queries
        // and never appear in the result.
        DynamicObject[] actions = CHG_ACTION_HELPER.query("id,isnewchgaction",
                new QFilter[]{new QFilter("id", "in", affactionIds)});
        for (DynamicObject action : actions) {
            if (action.getBoolean("isnewchgaction")) {
                newActionIds.add(action.getLong("id"));
            } else {
                oldActionIds.add(action.getLong("id"));
            }
        }
        // Each query runs only when its list is non-empty. The two calls get disjoint ids, and
        // putAll merges their maps into one result.
        if (!newActionIds.isEmpty()) {
            result.putAll(IPersonAboutService.getInstance().queryLaborrelstatusStatusByNewAffactions(newActionIds));
        }
        if (!oldActionIds.isEmpty()) {
            result.putAll(IPersonAboutService.getInstance().queryLaborrelstatusStatusByOldAffactions(oldActionIds));
        }
        return result;
    }
}
