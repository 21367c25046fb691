/*
 * Tests the scheduled task that terminates batch reg bills once their people have left.
 * hdm_batchreg headers are linked to hdm_regbasebill children through mid. Each test seeds headers
 * and children, runs the task once and reloads each header with load to check its statuses and
 * termination fields.
 */
package kd.hr.hdm.business.schedule;

import static kd.hr.hdm.business.StoreRows.row;
import static kd.hr.hdm.business.reg.RegTestData.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Job RG8: the scheduled termination of batch reg bills whose people have all left.
 */
class BatchRegTerminateTaskTest {

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
    }

    /**
     * Each child bill carries its own bill, audit and reg status, with mid pointing at the batch.
     */
    private static void regBill(long id, long batch, String billStatus, String auditStatus, String regStatus) {
        row("hdm_regbasebill", "id", id, "mid", batch, "billstatus", billStatus, "auditstatus", auditStatus,
                "regstatus", regStatus);
    }

    private static void run() {
        new BatchRegTerminateTask().execute(RequestContext.get(), new HashMap<>());
    }

    @Test
    void terminatesBatchesWhosePeopleAllLeft() {
        // Batch 501 is in approval and has one left child (F, 1050) next to one finished child (C,
        // 1040). It is terminated to F/F with user 1 and a reason. Approved batch 502 keeps
        // billstatus C and only its audit status becomes F.
        row("hdm_batchreg", "id", 501L, "billstatus", "B", "auditstatus", "B");
        regBill(601, 501, "F", "F", "1050");
        regBill(602, 501, "C", "C", "1040");
        row("hdm_batchreg", "id", 502L, "billstatus", "C", "auditstatus", "C");
        regBill(603, 502, "F", "F", "1050");
        run();
        DynamicObject submitted = load("hdm_batchreg", 501L);
        assertEquals("F", submitted.getString("billstatus"));
        assertEquals("F", submitted.getString("auditstatus"));
        assertEquals(1L, submitted.getLong("termuser"));
        assertEquals("由于单据中待转正人员已离职，该单据已自动终止流程。", submitted.getString("termreason"));
        DynamicObject approved = load("hdm_batchreg", 502L);
        assertEquals("C", approved.getString("billstatus"));
        assertEquals("F", approved.getString("auditstatus"));
    }

    @Test
    void leavesMixedRegularisedAndAbandonedBatches() {
        // These batches are all left alone. 501 has a child still at D/1020, and 502 has no left
        // child. 503 is already at audit F and keeps its earlier reason. 504 already has
        // billstatus F and gets no reason.
        row("hdm_batchreg", "id", 501L, "billstatus", "D", "auditstatus", "D");
        regBill(601, 501, "F", "F", "1050");
        regBill(602, 501, "D", "D", "1020");
        row("hdm_batchreg", "id", 502L, "billstatus", "C", "auditstatus", "C");
        regBill(603, 502, "C", "C", "1040");
        row("hdm_batchreg", "id", 503L, "billstatus", "C", "auditstatus", "F", "termreason", "earlier");
        regBill(604, 503, "F", "F", "1050");
        row("hdm_batchreg", "id", 504L, "billstatus", "F", "auditstatus", "B");
        regBill(605, 504, "F", "F", "1050");
        run();
        assertEquals("D", load("hdm_batchreg", 501L).getString("auditstatus"));
        assertEquals("C", load("hdm_batchreg", 502L).getString("auditstatus"));
        assertEquals("earlier", load("hdm_batchreg", 503L).getString("termreason"));
        assertNull(load("hdm_batchreg", 504L).get("termreason"));
    }
}
