// Stand-in for the platform class kd.sdk.hr.hdm.perchg.IRegWaitChgExtendService: extension point for postponed regularisation person-change params.
package kd.sdk.hr.hdm.perchg;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;

public interface IRegWaitChgExtendService {

    default void setCustomPersonParamsExtend(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> paramMap) {
    }
}
