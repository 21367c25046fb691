// Stand-in for the platform class kd.sdk.hr.hdm.perchg.IParttimeEndChgExtendService: extension point for part-time end person-change params.
package kd.sdk.hr.hdm.perchg;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;

public interface IParttimeEndChgExtendService {

    default void setCustomPersonParamsExtend(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> paramMap) {
    }
}
