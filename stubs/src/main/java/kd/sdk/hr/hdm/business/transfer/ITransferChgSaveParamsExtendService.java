// Stand-in for the platform class kd.sdk.hr.hdm.business.transfer.ITransferChgSaveParamsExtendService: extension point for transfer person-change params.
package kd.sdk.hr.hdm.business.transfer;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;

public interface ITransferChgSaveParamsExtendService {

    default void setCustomPersonParamsExtend(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> paramMap) {
    }
}
