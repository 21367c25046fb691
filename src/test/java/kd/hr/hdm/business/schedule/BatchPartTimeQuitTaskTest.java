/*
 * Tests the scheduled task that ends batch part-time bills once their employees have quit. Batches
 * are stored in hdm_batchparttime, and their entries are stored as hdm_parttimeapplybill rows
 * pointing back through mid. Each test builds batches with chosen bill, audit and entry statuses,
 * runs the task once and reloads every batch to check its statuses and termination fields.
 */
package kd.hr.hdm.business.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** PT9: the scheduled end of batch part-time bills whose employees quit. */
class BatchPartTimeQuitTaskTest {

    private final HRBaseServiceHelper batches = new HRBaseServiceHelper("hdm_batchparttime");
    private final HRBaseServiceHelper applyBills = new HRBaseServiceHelper("hdm_parttimeapplybill");

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
    }

    /**
     * The batch is saved first so that its generated id can be written into each entry's mid, and
     * the batch id is returned.
     */
    private long batch(String billstatus, String auditstatus, String... entryStatuses) {
        DynamicObject bill = batches.generateEmptyDynamicObject();
        bill.set("billstatus", billstatus);
        bill.set("auditstatus", auditstatus);
        long id = batches.saveOne(bill).getLong("id");
        for (String status : entryStatuses) {
            DynamicObject entry = applyBills.generateEmptyDynamicObject();
            entry.set("mid", id);
            entry.set("parttimestatus", status);
            applyBills.saveOne(entry);
        }
        return id;
    }

    private DynamicObject stored(long id) {
        return batches.queryOne(id);
    }

    private void runTask() {
        // RequestContext.get() here carries user id 1, the value the tests expect in termuser.
        new BatchPartTimeQuitTask().execute(RequestContext.get(), new HashMap<>());
    }

    @Test
    void pt9BatchesWhoseEmployeesAllQuitAreTerminatedWhereTheyAreStored() {
        // A batch in approval whose entries are all "-1" moves to F in both bill and audit status,
        // and gets the termination user and reason.
        long inApproval = batch("B", "B", "-1", "-1");
        runTask();
        DynamicObject bill = stored(inApproval);
        assertEquals("F", bill.getString("billstatus"));
        assertEquals("F", bill.getString("auditstatus"));
        assertEquals(1L, bill.getLong("termuser"));
        assertEquals("由于单据中兼职员工已离职， 该单据已自动终止流程。", bill.getString("termreason"));
        // the apply bills are not where batch bills go
        assertEquals(0, applyBills.query("id", new QFilter("id", "=", inApproval).toArray()).length);
    }

    @Test
    void pt9ApprovedBatchesKeepTheirStatusAndGetTheTerminationMarks() {
        // Approved batches keep billstatus C and only their audit status becomes F. A "1" entry
        // next to a "-1" does not stop termination. A draft (A) batch moves to F in both fields.
        long allQuit = batch("C", "C", "-1");
        long someAlready = batch("C", "C", "-1", "1");
        long draft = batch("A", "A", "-1");
        runTask();
        assertEquals("C", stored(allQuit).getString("billstatus"));
        assertEquals("F", stored(allQuit).getString("auditstatus"));
        assertEquals("C", stored(someAlready).getString("billstatus"));
        assertEquals("F", stored(someAlready).getString("auditstatus"));
        assertEquals("F", stored(draft).getString("billstatus"));
        assertEquals("F", stored(draft).getString("auditstatus"));
    }

    @Test
    void pt9BatchesInProcessAlreadyTerminatedOrWithoutQuitsAreLeftAlone() {
        // Each of these batches stays as it was, and termdate is not set. One has an entry in
        // status "0", two are already at audit F, and one has no "-1" entry.
        long inProcess = batch("C", "C", "-1", "0");
        long terminated = batch("C", "F", "-1", "1");
        long terminatedInApproval = batch("B", "F", "-1", "1");
        long noQuit = batch("D", "D", "1");
        runTask();
        assertEquals("C", stored(inProcess).getString("auditstatus"));
        assertNull(stored(inProcess).get("termdate"));
        assertNull(stored(terminated).get("termdate"));
        assertNull(stored(terminatedInApproval).get("termdate"));
        assertEquals("D", stored(noQuit).getString("billstatus"));
        assertNull(stored(noQuit).get("termdate"));
    }
}
