// Stand-in for the platform class kd.sdk.hr.hdm.perchg.IParttimeChgExtendService: extension point for part-time apply person-change params.
package kd.sdk.hr.hdm.perchg;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;

public interface IParttimeChgExtendService {

    default void setCustomPersonParamsExtend(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> paramMap) {
    }
}
