/*
 * Provides the check that decides whether a transfer bill may be terminated, as a Predicate on one
 * DataDiv.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.service.ITransferTerminalValidatorService;

public class TransferTerminalServiceImpl implements ITransferTerminalValidatorService {
    @Override
    public Predicate<DataDiv> terminalValidate(final String transferStatus,final String transferEffectStatus) {
        // Both statuses are captured when the predicate is built rather than read from the
        // DataDiv, so one predicate gives the same answer for every item. A failure records the
        // message under terminalvalidate. Example: transferStatus "4" with effect status "1"
        // fails.
        return dataDiv->{
            // 调动中，或待生效且不在同步中的单据可终止
            if(HRStringUtils.equals(transferStatus,"1")||
                (HRStringUtils.equals(transferStatus,"4")&&
                    !HRStringUtils.equals(transferEffectStatus, "1"))){
                return true;
            }
            dataDiv.getValidatorContext().
                setResult("terminalvalidate",
                    ResManager.loadKDString("只能终止调动状态为“调动中”“待生效”且同步结果不为“同步中”的单据。",
                        "TransferTerminalServiceImpl_0", "hr-hdm-business"));
            return false;
        };
    }
}
