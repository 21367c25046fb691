/*
 * Reads and writes the per-employee regularization process record. One method queries an
 * employee's status. The batch method loads or creates each employee's record and saves it with
 * the new status, flags and person id.
 */
package kd.hr.hdm.business.reg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 转正流程（hdm_regprocess）服务：每个员工一条转正流程记录
 */
public class RegProcessServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(RegProcessServiceHelper.class);

    public static final HRBaseServiceHelper PROCESS_SERVICE_HELPER = new HRBaseServiceHelper("hdm_regprocess");

    private RegProcessServiceHelper() {
    }

    /**
     * 员工的转正状态
     * @param employeeId 员工ID
     * @return 转正流程上的转正状态，没有转正流程时为 null
     */
    public static String getRegStatusByEmployee(Long employeeId) {
        // Only regstatus is loaded, and the record is matched on bemployee.
        DynamicObject process = PROCESS_SERVICE_HELPER.queryOne("regstatus",
                new QFilter[]{new QFilter("bemployee", "=", employeeId)});
        return process == null ? null : process.getString("regstatus");
    }

    /**
     * 批量更新员工的转正流程：每个员工一条，没有时新建
     * @param empIds 员工ID
     * @param personIds 人员ID，与 empIds 按下标对应
     * @param isQuickSingle 是否快速转正
     * @param processStatus 转正状态
     * @param overDueMap 员工ID到逾期标识（仅包含逾期的员工）
     */
    public static void updateWhenRegBatch(List<Long> empIds, List<Long> personIds, Boolean isQuickSingle,
                                          String processStatus, Map<Long, Boolean> overDueMap) {
        // Each employee costs one query and one save, in order. personIds must be at least as long
        // as empIds, or get(i) throws.
        for (int i = 0; i < empIds.size(); i++) {
            Long empId = empIds.get(i);
            DynamicObject process = PROCESS_SERVICE_HELPER.queryOne("bemployee,person,regstatus,isquicksingle,isoverdue",
                    new QFilter[]{new QFilter("bemployee", "=", empId)});
            if (process == null) {
                // A new record gets its bemployee set only here. An existing record keeps its
                // employee, and its other fields are overwritten.
                process = PROCESS_SERVICE_HELPER.generateEmptyDynamicObject();
                process.set("bemployee", empId);
            }
            process.set("person", personIds.get(i));
            process.set("regstatus", processStatus);
            // A null isQuickSingle is saved as false.
            process.set("isquicksingle", Boolean.TRUE.equals(isQuickSingle));
            // A null map or an employee missing from it is saved as not overdue. Example: the map
            // {7: true} marks only employee 7.
            process.set("isoverdue", overDueMap != null && Boolean.TRUE.equals(overDueMap.get(empId)));
            PROCESS_SERVICE_HELPER.saveOne(process);
        }
        LOGGER.info("updateWhenRegBatch employees:{} status:{}", empIds, processStatus);
    }
}
