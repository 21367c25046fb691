// Stand-in for the platform class kd.hr.hbp.common.model.org.staff.StaffQueryOutParam: whether staffing allows an employment, and why not.
package kd.hr.hbp.common.model.org.staff;

import java.util.ArrayList;
import java.util.List;

public class StaffQueryOutParam {

    private boolean allow = true;

    private List<String> reasonList = new ArrayList<>();

    public boolean isAllow() {
        return allow;
    }

    /** Staffing does not allow the employment, for that reason. */
    public void refuse(String reason) {
        allow = false;
        reasonList.add(reason);
    }

    public List<String> getReasonList() {
        return reasonList;
    }

    @Override
    public String toString() {
        return "StaffQueryOutParam{allow=" + allow + ", reasonList=" + reasonList + "}";
    }
}
