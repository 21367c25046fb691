// Stand-in for the platform class kd.hr.hbp.business.openservicehelper.hrpi.HRPIPersonServiceHelper: the HR persons of users ("hrpi_person" rows by "user", their "hrpi_employee").
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRPIPersonServiceHelper {

    /** {"success": true, "data": {userId: {"user", "person", "employee"}}}. */
    public static Map<String, Object> queryPersonInfoByUserIds(List<Long> userIds) {
        Map<Long, Map<String, Object>> data = new HashMap<>();
        for (DynamicObject person : new HRBaseServiceHelper("hrpi_person").query("id,user",
                new QFilter("user", "in", userIds).toArray())) {
            DynamicObject employee = new HRBaseServiceHelper("hrpi_employee").queryOne("id",
                    new QFilter("person", "=", person.getLong("id")));
            Map<String, Object> info = new HashMap<>();
            info.put("user", person.getLong("user"));
            info.put("person", person.getLong("id"));
            info.put("employee", employee == null ? null : employee.getLong("id"));
            data.put(person.getLong("user"), info);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
