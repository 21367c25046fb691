// Stand-in for the platform class kd.sdk.hr.hdm.business.transfer.IStaffTransferExtendService: extension point for staffing of transfers.
package kd.sdk.hr.hdm.business.transfer;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.org.staff.StaffUseParam;

public interface IStaffTransferExtendService {

    /** Bill id to whether it occupies staff; null leaves the decision to the module. */
    default Map<Long, Boolean> occupyStaffOrNot(List<DynamicObject> bills) {
        return null;
    }

    default void setStaffUseParamExtend(StaffUseParam staffUseParam, List<DynamicObject> bills,
            Map<Long, DynamicObject> oldBills) {
    }
}
