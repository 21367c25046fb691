// Stand-in for the platform class kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap: staffing query results by key.
package kd.hr.hbp.common.model.org.staff;

import java.util.HashMap;

public class StaffQueryOutParamMap extends HashMap<String, StaffQueryOutParam> {

    private static final long serialVersionUID = 1L;
}
