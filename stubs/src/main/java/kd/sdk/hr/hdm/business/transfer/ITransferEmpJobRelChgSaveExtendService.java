// Stand-in for the platform class kd.sdk.hr.hdm.business.transfer.ITransferEmpJobRelChgSaveExtendService: extension point for transfer job-relation records.
package kd.sdk.hr.hdm.business.transfer;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;

public interface ITransferEmpJobRelChgSaveExtendService {

    void setEmpJobRelExtend(DynamicObject[] bills, Map<Long, ? extends PerChgBizInfoNew> paramMap);
}
