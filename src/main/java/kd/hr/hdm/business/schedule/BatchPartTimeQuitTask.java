/*
 * A scheduled job that ends batch part-time bills once the employees in their entries have left.
 * It loads the bills in statuses A, B, C, D or G, then their entry rows by "mid", and groups each
 * bill's entries by "parttimestatus". A bill whose entries are all "-1", or which has some "-1"
 * and no "0", gets terminated audit fields. Some of these bills are also closed and have their
 * workflow abandoned. Changed bills are gathered in one list and saved in a single update at the
 * end.
 */
package kd.hr.hdm.business.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeBatchRepository;
import kd.hr.hdm.business.domain.service.hssc.IHSSCService;
import kd.hr.hdm.business.repository.ParttimeApplyRepository;

/**
 * @Description 定时任务：根据单据中兼职员工的离职情况，更新单据的流程状态
 */
public class BatchPartTimeQuitTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(BatchPartTimeQuitTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Any exception is logged and swallowed, so the run does not fail. Because the save
        // happens only at the end, an exception before it leaves every bill unchanged.
        try {
            dealBatchPartTimeBills();
        } catch (Exception exception) {
            logger.error("BatchPartTimeQuitTask exception:", exception);
        }
    }

    private void dealBatchPartTimeBills() {
        QFilter filter = new QFilter("billstatus", "in", new String[] {"A", "B", "C", "D", "G"});
        DynamicObject[] batchParttimeBills =
            ParttimeBatchRepository.getInstance().query(
                "id, billno,billstatus, auditstatus, modifytime,termuser, termdate, termreason", filter.toArray());
        // The bills are keyed by id so each group of entries can find its parent bill. If an id
        // appears twice, the later row is kept.
        Map<Long, DynamicObject> batchPartTimeBillMap = Arrays.stream(batchParttimeBills)
                .collect(
                        Collectors.toMap(dy -> (dy.getLong("id")), Function.identity(), (oldV, newV) -> newV));
        // The capacity is the number of bills, which is the most this run can update, since each
        // bill is visited at most once.
        List<DynamicObject> updatebatchPartTimeBills = new ArrayList<>(batchParttimeBills.length);

        QFilter qFilter = new QFilter("mid", "in", batchPartTimeBillMap.keySet());
        DynamicObject[] entryBills = ParttimeApplyRepository.getInstance().query(
                "id, mid, billno, parttimestatus, auditstatus, billstatus,modifytime", qFilter.toArray(), null);
        // A bill with no entry rows never becomes a key here, so it is never touched.
        Map<Long, List<DynamicObject>> entryBillMap = Arrays.stream(entryBills)
                .collect(Collectors.groupingBy((entry) -> (entry.getLong("mid"))));
        // One timestamp is shared by every bill changed in this run.
        Date date = new Date();
        entryBillMap.forEach((mid, entrys) -> {
            DynamicObject batchPartTimeBill = batchPartTimeBillMap.get(mid);
            String billstatus = batchPartTimeBill.getString("billstatus");
            // 单据中员工的流程状态分组
            Map<String, List<DynamicObject>> entryMap = entrys.stream()
                    .collect(Collectors.groupingBy((entry) -> (entry.getString("parttimestatus"))));
            // Entries {"-1","-1"} give a map {"-1": 2 rows} of size 1 and take this branch, while
            // {"-1","1"} has size 2 and falls through to the next check.
            if (entryMap.size() == 1 && entryMap.containsKey("-1")) {
                // 说明单据下所有兼职员工离职
                if (!"C".equals(billstatus)) {
                    batchPartTimeBill.set("billstatus", "F");
                    setAuditStatus(batchPartTimeBill, date, updatebatchPartTimeBills);
                    if (!"A".equals(billstatus)) {
                        abandonWorkFlow(batchPartTimeBill);
                    }
                } else if ("C".equals(batchPartTimeBill.getString("auditstatus"))) {
                    setAuditStatus(batchPartTimeBill, date, updatebatchPartTimeBills);
                }
            } else if (!entryMap.containsKey("0") && entryMap.containsKey("-1")) {
                // This return ends the work for this bill only; the forEach moves on to the next
                // one.
                if ("F".equals(batchPartTimeBill.getString("auditstatus"))) {
                    // 已终止的单据无需重复处理
                    return;
                }
                setAuditStatus(batchPartTimeBill, date, updatebatchPartTimeBills);
            }
        });
        // The update runs even when the list is empty.
        ParttimeBatchRepository.getInstance().update(updatebatchPartTimeBills.toArray(new DynamicObject[0]));
    }

    private void abandonWorkFlow(DynamicObject batchPartTimeBill) {
        String billId = batchPartTimeBill.getString("id");
        // A null or zero instance id means the bill has no workflow, so nothing is terminated.
        Long instanceId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(billId);
        if (Objects.isNull(instanceId) || instanceId.equals(0L)) {
            return;
        }
        // The shared-service task and the workflow are ended outside any surrounding transaction.
        // A failure here is only logged, and the bill still ends up in the update list, because
        // setAuditStatus was called first.
        try (TXHandle txHandle = TX.notSupported()) {
            logger.info("PartBill terminate work flow , instanceid : [{}]", instanceId);
            IHSSCService.getInstance().terminateSSCTask(batchPartTimeBill);
            WorkflowServiceHelper.abandon(instanceId);
        } catch (Exception exception) {
            logger.error("batchparttime terminate exception:", exception);
        }
    }

    private void setAuditStatus(DynamicObject batchPartTimeBill, Date date,
            List<DynamicObject> updatebatchPartTimeBills) {
        batchPartTimeBill.set("auditstatus", "F");
        batchPartTimeBill.set("modifytime", date);
        batchPartTimeBill.set("termreason", ResManager.loadKDString("由于单据中兼职员工已离职， 该单据已自动终止流程。", "BatchPartTimeQuitTask_0", "hr-hdm-business",new Object[0]));
        // The terminating user is set to the fixed id 1, and the localized reason is the same for
        // every bill.
        batchPartTimeBill.set("termuser", 1L);
        batchPartTimeBill.set("termdate", date);
        updatebatchPartTimeBills.add(batchPartTimeBill);
    }

}
