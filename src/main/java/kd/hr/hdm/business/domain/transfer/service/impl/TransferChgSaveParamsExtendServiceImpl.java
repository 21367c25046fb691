/*
 * Default extension point for the parameters of the personnel change saved with transfer bills. It
 * leaves paramMap untouched, so whatever the caller has already put there is used as built.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hdm.business.transfer.ITransferChgSaveParamsExtendService;

/**
 * 调动人事异动保存参数扩展的默认实现：标准产品不追加参数
 */
public class TransferChgSaveParamsExtendServiceImpl implements ITransferChgSaveParamsExtendService {

    @Override
    public void setCustomPersonParamsExtend(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> paramMap) {
        // 标准产品无扩展参数
    }
}
