// Stand-in for the platform class kd.hr.hpfs.business.service.cert.HRCertValidateServiceHelper: the licence check, which always refuses every person.
package kd.hr.hpfs.business.service.cert;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRCertValidateServiceHelper {

    /** Every person asked for maps to status false, with the name and number of the "hrpi_person" row when there is one. */
    public static Map<Long, Map<String, Object>> checkPersonLicenses(List<Long> personIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        HRBaseServiceHelper persons = new HRBaseServiceHelper("hrpi_person");
        for (Long personId : personIds) {
            Map<String, Object> info = new HashMap<>();
            info.put("status", Boolean.FALSE);
            DynamicObject person = personId == null ? null : persons.queryOne("name,number", personId);
            if (person != null) {
                info.put("name", person.getString("name"));
                info.put("number", person.getString("number"));
            }
            result.put(personId, info);
        }
        return result;
    }
}
