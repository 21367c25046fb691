/*
 * Tests state changes of transfer bills through ITransferOperationService, and termination of
 * single bills and of batches. setUp seeds one employee; draft() saves a bill in status 0, stage
 * 0, with an originator and bhrbu 91, and batch() saves a batch header with entries linked by mid.
 * Each test calls a service method, then compares the in-memory bill, the stored bill, and console
 * output captured by printed(), where queue messages and task calls are counted as bracketed
 * lines. The batch tests also seed wf_processinstance and hbp_basedataconfig rows to steer whether
 * the process instance is abandoned and whether the shared task is ended.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import static kd.hr.hdm.business.domain.transfer.TransferTestData.BATCHES;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.bill;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.count;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.employee;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.printed;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.ref;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.save;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.stored;
import static kd.hr.hdm.business.StoreRows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.SimpleDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.domain.transfer.TransferTestData;
import kd.hr.hdm.business.domain.transfer.service.IEffectTransferService;
import kd.hr.hdm.business.domain.transfer.service.ITransferOperationService;
import kd.hr.hdm.common.transfer.enums.TransferTypeEnum;

/** TC6 bill state transitions and TC7 termination of a bill or a batch. */
class TransferOperationServiceImplTest {

    /**
     * Process-instance rows are read through this helper after a batch termination to check their
     * abandoned flag.
     */
    private static final HRBaseServiceHelper INSTANCES = new HRBaseServiceHelper("wf_processinstance");

    private final ITransferOperationService service = ITransferOperationService.getInstance();

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
        // Every test works on bills of this one seeded employee.
        employee(1010L);
    }

    private static DynamicObject draft(String billno, String originator) {
        // The draft starts in transfer status 0; the originator decides which statuses submit
        // sets.
        DynamicObject bill = bill(billno, "0", false);
        bill.set("originator", originator);
        bill.set("transferstage", "0");
        // bhrbu 91 is the value submit copies into bmainorg.
        bill.set("bhrbu", ref(91L, null));
        return stored(save(bill));
    }

    @Test
    void submitAdvancesTheStageAndSetsTheFirstApproveStatusOfTheOriginatorWithoutSaving() {
        DynamicObject out = draft("OP-1", "1");
        // submit changes only the object passed in, so the stored status stays 0, yet it still
        // sends one change-record message.
        String printed = printed(() -> service.submit(Collections.singletonList(out)));
        assertEquals("1", out.getString("transferstatus"));
        assertEquals("1", out.getString("transferstage"));
        assertEquals("B", out.getString("transferoutstatus"));
        assertEquals(91L, out.getLong("bmainorg.id"));
        assertEquals("0", stored(out.getLong("id")).getString("transferstatus"));
        assertEquals(1, count(printed, "[MQ hr/hpfs_chgrecord_queue]"));

        // Originator 3 makes submit throw before any status is set or any message is sent.
        DynamicObject apply = draft("OP-2", "3");
        String refused = printed(() -> assertEquals("get transfer originator error",
                assertThrows(KDBizException.class, () -> service.submit(Collections.singletonList(apply))).getMessage()));
        assertNull(apply.get("transferoutstatus"));
        assertNull(apply.get("transferinstatus"));
        assertEquals(0, count(refused, "[MQ hr/hpfs_chgrecord_queue]"));

        // submitApply takes the same bill, sets billstatus B and likewise does not save.
        service.submitApply(Collections.singletonList(apply));
        assertEquals("B", apply.getString("billstatus"));
        assertEquals("0", stored(apply.getLong("id")).getString("transferstatus"));
    }

    @Test
    void submitEffectWithdrawAndRejectAreSaved() {
        DynamicObject effect = draft("OP-3", "1");
        // Unlike submit, submitEffect saves: the stored bill has status 4 and auditstatus C.
        service.submitEffect(Collections.singletonList(effect));
        assertEquals("4", stored(effect.getLong("id")).getString("transferstatus"));
        assertEquals("C", stored(effect.getLong("id")).getString("auditstatus"));

        DynamicObject in = draft("OP-4", "2");
        // Status 1 and stage 2 are set only in memory; uncommitTransfer saves status 0,
        // transferinstatus A and stage 0, and sends a staff-queue message with operation 2.
        in.set("transferstatus", "1");
        in.set("transferstage", "2");
        String printed = printed(() -> service.uncommitTransfer(Collections.singletonList(in)));
        DynamicObject withdrawn = stored(in.getLong("id"));
        assertEquals("0", withdrawn.getString("transferstatus"));
        assertEquals("A", withdrawn.getString("transferinstatus"));
        assertEquals("0", withdrawn.getString("transferstage"));
        assertTrue(printed.contains("[MQ hr/hdm_transfer_staff_queue]") && printed.contains("\"operation\":2"));

        // The reject works on the withdrawn stored copy and saves status 1, billstatus G and
        // auditstatus A.
        service.rejectToSubmitTransfer(Collections.singletonList(withdrawn));
        DynamicObject rejected = stored(in.getLong("id"));
        assertEquals("1", rejected.getString("transferstatus"));
        assertEquals("G", rejected.getString("billstatus"));
        assertEquals("A", rejected.getString("auditstatus"));
    }

    @Test
    void terminationEndsAnOpenBillAndLeavesAFinishedOneAlone() {
        long open = save(bill("OP-5", "1", false));
        // The second bill is in status 2, and terminating it still returns true but changes
        // nothing.
        long finished = save(bill("OP-6", "2", false));
        DynamicObject form = new DynamicObject();
        // Reason and description reach handleTermination through a SimpleDataModel; the finished
        // bill is passed a null model.
        form.set("terminationreason", ref(1010L, null));
        form.set("terminationdesc", "调整");

        String printed = printed(() -> {
            Tuple<Boolean, String> result = service.handleTermination(open, new SimpleDataModel(form));
            assertTrue(result.getItem1());
            assertTrue(service.handleTermination(finished, null).getItem1());
        });

        DynamicObject ended = stored(open);
        assertEquals("3", ended.getString("transferstatus"));
        assertEquals("F", ended.getString("billstatus"));
        assertEquals("F", ended.getString("transferinstatus"));
        assertEquals(1010L, ended.getLong("terminationreason.id"));
        assertEquals("调整", ended.getString("terminationdesc"));
        // The terminating person is the current user of the RequestContext.
        assertEquals(RequestContext.get().getCurrUserId(), ended.getLong("terminationperson"));
        assertEquals("2", stored(finished).getString("transferstatus"));
        // Only the open bill sends a staff-queue message.
        assertEquals(1, count(printed, "[MQ hr/hdm_transfer_staff_queue]"));
    }

    @Test
    void batchTerminationEndsOnlyOpenBillsNotInEffectAndTheEffectJobLeavesThem() {
        // The entries are OP-B0, OP-B3 and OP-B1 in status 4; OP-BF, already discarded in status
        // 3, shares the same mid.
        long partly = batch("B", "0", "3", "1");
        DynamicObject discarded = bill("OP-BF", "3", false);
        discarded.set("mid", partly);
        discarded.set("billstatus", "F");
        discarded.set("transfereffectstatus", "0");
        save(discarded);
        // The process instance is linked to the batch by its id as businesskey, and openhrssc is
        // on, which together lead to the terminateOrDeleteTask call.
        row("wf_processinstance", "id", 9701L, "businesskey", String.valueOf(partly));
        row("hbp_basedataconfig", "openhrssc", Boolean.TRUE);
        String printed = printed(() -> service.batchHandleTermination(partly, null));
        assertTrue(INSTANCES.queryOne(9701L).getBoolean("abandoned"));
        assertEquals(1, count(printed, "[hstc terminateOrDeleteTask] entity=hdm_transferbatch billIds=[" + partly + "]"));
        DynamicObject batch = BATCHES.queryOne(partly);
        // The indexes below rely on rows coming back in save order: B0, B3, B1, then BF.
        DynamicObject[] entries = bills(partly);
        assertEquals("F", batch.getString("billstatus"));
        assertEquals("H", batch.getString("auditstatus"));
        // Entries with effect status 0 and 3 are ended, while the entry with effect status 1 keeps
        // billstatus C.
        for (int i = 0; i < 2; i++) {
            assertEquals("3", entries[i].getString("transferstatus"));
            assertEquals("F", entries[i].getString("billstatus"));
            assertEquals("F", entries[i].getString("auditstatus"));
        }
        assertEquals("C", entries[2].getString("billstatus"));
        assertEquals(2, count(printed, "[MQ hr/hpfs_chgrecord_queue]"));
        // Two change-record messages go out for the two ended entries, and none for the bill that
        // was already discarded.
        assertTrue(printed.contains("OP-B3") && !printed.contains("OP-BF"));

        // When every entry ends, the batch gets auditstatus F but keeps billstatus C, unlike the
        // partly ended batch above.
        long whole = batch("C", "0", "3");
        service.batchHandleTermination(whole, null);
        assertEquals("F", BATCHES.queryOne(whole).getString("auditstatus"));
        assertEquals("C", BATCHES.queryOne(whole).getString("billstatus"));
        // A later effect run leaves the ended entries in status 3 and never sets their effect
        // status to 1.
        IEffectTransferService.getInstance().excuteEffectTransfer();
        for (DynamicObject ended : bills(whole)) {
            assertEquals("3", ended.getString("transferstatus"));
            assertNotEquals("1", ended.getString("transfereffectstatus"));
        }
    }

    @Test
    void batchTerminationEndsTheSharedTaskOnlyWithAProcessInstanceAndTheSwitchOn() {
        long switchedOff = batch("B", "0");
        // With no openhrssc row, the instance is still abandoned but no task call is printed.
        row("wf_processinstance", "id", 9702L, "businesskey", String.valueOf(switchedOff));
        String printed = printed(() -> service.batchHandleTermination(switchedOff, null));
        assertTrue(INSTANCES.queryOne(9702L).getBoolean("abandoned"));
        assertEquals(0, count(printed, "[hstc terminateOrDeleteTask]"));

        row("hbp_basedataconfig", "openhrssc", Boolean.TRUE);
        long withoutInstance = batch("B", "0");
        // With the switch on but no instance for this batch, there is still no task call, and 9702
        // stays the only abandoned instance.
        assertEquals(0, count(printed(() -> service.batchHandleTermination(withoutInstance, null)), "[hstc terminateOrDeleteTask]"));
        assertEquals(1, INSTANCES.query("id", new QFilter("abandoned", "=", Boolean.TRUE).toArray()).length);
    }

    /** A batch bill whose entries are due bills (mid) in transfer status 4 with the given effect statuses. */
    private static long batch(String billstatus, String... effectStatuses) {
        // The header gets only billstatus; its id becomes the mid of each entry.
        DynamicObject batch = BATCHES.generateEmptyDynamicObject();
        batch.set("billstatus", billstatus);
        long id = BATCHES.saveOne(batch).getLong("id");
        for (String effectStatus : effectStatuses) {
            // Bill numbers are built from the effect status, so repeated statuses give repeated
            // numbers.
            DynamicObject entry = bill("OP-B" + effectStatus, "4", false);
            entry.set("transfertype", TransferTypeEnum.BATCH.getType());
            entry.set("mid", id);
            entry.set("billstatus", "C");
            entry.set("auditstatus", "C");
            entry.set("transfereffectstatus", effectStatus);
            save(entry);
        }
        return id;
    }

    private static DynamicObject[] bills(long batchId) {
        // Any bill saved with this mid is returned, including extra ones such as the discarded
        // bill above.
        return TransferTestData.BILLS.query("", new QFilter("mid", "=", batchId).toArray());
    }
}
