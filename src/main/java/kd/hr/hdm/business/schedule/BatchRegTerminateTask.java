/*
 * A scheduled job that abandons batch confirmation bills once their confirmation rows are
 * finished. It loads batch bills in five statuses, then their child rows by "mid". A batch
 * qualifies when every child's regstatus is REJECT_REG or ALREADY_REGED and at least one
 * REJECT_REG child is also ABANDONED. Qualifying batches get ABANDONED audit status and
 * termination fields. Their billstatus is abandoned and their workflow terminated unless they are
 * already approved. All changes are saved in one update.
 */
package kd.hr.hdm.business.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hdm.business.reg.domain.service.bill.IBatchRegBillService;
import kd.hr.hdm.business.reg.domain.service.bill.IRegBillService;
import kd.hr.hdm.common.reg.enums.RegBillStatusEnum;
import kd.hr.hdm.common.reg.enums.RegBusinessStatusEnum;
import kd.hr.hdm.common.reg.enums.RegNewAuditStatusEnum;

/**
 * 批量转正终止任务
 */
public class BatchRegTerminateTask extends AbstractTask {

    private static final String BATCH_REG_SELECT_PROPERTIES = "billstatus,auditstatus,termuser,termdate,termreason";

    private static final String REG_SELECT_PROPERTIES = "mid,billstatus,auditstatus,regstatus";

    private static final String[] billStatusArr = {RegBillStatusEnum.TEMPSTORAGE.getCode(),
            RegBillStatusEnum.ALREADYSUBMIT.getCode(),RegBillStatusEnum.APPROVING.getCode(),
            RegBillStatusEnum.WAITRESUBMIT.getCode(),RegBillStatusEnum.APPROVEPASSED.getCode()};

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        QFilter billStatusFilter = new QFilter("billstatus", "in", billStatusArr);
        DynamicObject[] batchRegs = IBatchRegBillService.getInstance().query(BATCH_REG_SELECT_PROPERTIES, new QFilter[]{billStatusFilter});
        // Returning early means the "mid" filter below is never built from an empty id list.
        if (batchRegs == null || batchRegs.length < 1) {
            return;
        }
        List<Long> idList = Arrays.stream(batchRegs)
                .map(batchReg -> batchReg.getLong("id"))
                .collect(Collectors.toList());
        QFilter midFilter = new QFilter("mid", "in", idList);
        DynamicObject[] regBills = IRegBillService.getInstance().query(REG_SELECT_PROPERTIES, new QFilter[]{midFilter});
        // Any child whose status is neither of the two final ones marks its batch as not
        // updatable. A null regstatus also counts, because it matches neither code.
        Map<Long, Boolean> notUpdateMap = Arrays.stream(regBills)
                .filter(regBill -> !RegBusinessStatusEnum.REJECT_REG.getCode().equals(regBill.getString("regstatus"))
                        && !RegBusinessStatusEnum.ALREADY_REGED.getCode().equals(regBill.getString("regstatus")))
                .collect(Collectors.toMap(regBill -> regBill.getLong("mid"), regBill -> Boolean.TRUE, (o, n) -> n));
        // For example, children [REJECT_REG/ABANDONED, ALREADY_REGED] put the batch in updateMap.
        // Children [REJECT_REG/ABANDONED, any other status] leave it out, because that batch is in
        // notUpdateMap.
        Map<Long, Boolean> updateMap = Arrays.stream(regBills)
                .filter(regBill -> notUpdateMap.get(regBill.getLong("mid")) == null)
                .filter(regBill -> RegBusinessStatusEnum.REJECT_REG.getCode().equals(regBill.getString("regstatus"))
                        && (RegNewAuditStatusEnum.ABANDONED.getCode().equals(regBill.getString("auditstatus"))))
                .collect(Collectors.toMap(regBill -> regBill.getLong("mid"), regBill -> Boolean.TRUE, (o, n) -> n));
        List<DynamicObject> updateBatchRegList = new ArrayList<>();
        for (DynamicObject batchReg : batchRegs) {
            long id = batchReg.getLong("id");
            String auditStatus = batchReg.getString("auditstatus");

            // Batches whose auditstatus is already ABANDONED are skipped, so a later run does not
            // rewrite their termination date.
            if (updateMap.get(id) != null && !RegNewAuditStatusEnum.ABANDONED.getCode().equals(auditStatus)) {
                batchReg.set("auditstatus", RegNewAuditStatusEnum.ABANDONED.getCode());
                String billStatus = batchReg.getString("billstatus");
                // An APPROVEPASSED batch keeps its billstatus and its workflow. Only its audit and
                // termination fields change.
                if (!RegBillStatusEnum.APPROVEPASSED.getCode().equals(billStatus)) {
                    batchReg.set("billstatus", RegBillStatusEnum.ABANDONED.getCode());
                    // The workflow is terminated with the already modified object. An exception
                    // here is not caught, so it stops the run before any batch is saved.
                    IRegBillService.getInstance().terminateWorkFlow(batchReg);
                }
                batchReg.set("termuser", 1L);
                batchReg.set("termdate", new Date());
                batchReg.set("termreason", ResManager.loadKDString("由于单据中待转正人员已离职，该单据已自动终止流程。", "BatchRegTerminateTask_0", "hr-hdm-business", new Object[0]));
                updateBatchRegList.add(batchReg);
            }
        }
        // The save is skipped when no batch qualified in this run.
        if (updateBatchRegList.size() > 0) {
            IBatchRegBillService.getInstance()
                    .update(updateBatchRegList.toArray(updateBatchRegList.toArray(new DynamicObject[0])));
        }
    }


}
