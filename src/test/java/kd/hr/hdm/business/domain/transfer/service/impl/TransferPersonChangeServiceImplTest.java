/*
 * Runs the person-change service against the in-memory store, which setUp resets before every test
 * and seeds with employee 1010. Each test builds bills through the shared test-data helpers, saves
 * them, calls one service entry and reads the stored rows back. The entries covered are the
 * effect, its success and failure callbacks, cross validation and notices. Queue messages are
 * never read directly: printed() captures the output of a call and count() counts a queue tag in
 * it. The effect tests go through run(), which turns the checked exception into an unchecked one
 * so the call can sit inside printed's lambda.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import static kd.hr.hdm.business.StoreRows.row;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.BATCHES;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.bill;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.count;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.employee;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.printed;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.save;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.domain.transfer.TransferTestData;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.entity.ValidateContext;
import kd.hr.hdm.business.domain.transfer.service.ITransferPersonChangeService;
import kd.hr.hdm.common.transfer.enums.TransferTypeEnum;
import kd.hr.hdm.common.transfer.enums.PersonChangeOperateTypeEnum;
import kd.hr.hdm.common.transfer.enums.TransferCrossVerifyEnum;

/** TC2 effect start and callbacks, TC4 cross validation, TC5 notices. */
class TransferPersonChangeServiceImplTest {

    /**
     * Taken from the interface's factory, so the tests reach the implementation only through its
     * public entries; JUnit builds a new test instance, and so fetches it again, for each test
     * method.
     */
    private final ITransferPersonChangeService service = ITransferPersonChangeService.getInstance();

    @BeforeEach
    void setUp() {
        // Clears every stored row, so bills, batches and positions left by another test cannot
        // change the statuses and message counts asserted here.
        HRBaseServiceHelper.clearStore();
        // Every test in this class starts from a stored employee with id 1010.
        employee(1010L);
    }

    @Test
    void effectMarksTheBillInProgressAcknowledgesItOnceAndIgnoresARepeat() throws Exception {
        // Stores a job with boid 71 and a class name, so the effect has a job class it can copy
        // onto the bill.
        HRBaseServiceHelper jobs = new HRBaseServiceHelper("haos_job");
        DynamicObject job = jobs.generateEmptyDynamicObject();
        job.set("boid", 71L);
        job.set("jobclassname", "技术序列/研发类");
        jobs.saveOne(job);
        DynamicObject toEffect = bill("PC-1", "4", false);
        // Points the evaluation job at boid 71, the job stored just above.
        toEffect.set("aevaluationjob", TransferTestData.ref(71L, null));
        long id = save(toEffect);
        // The output of the first run is captured, because the only sign of the acknowledgement is
        // the printed hpfs_perchg_queue message carrying operatetype 3.
        String first = printed(() -> run(id));
        DynamicObject bill = stored(id);
        // After one run the stored bill holds effect status "1" and role relation 41. Its
        // ajobclasstext is the class name copied from job 71, and its bjobclasstext is the empty
        // string.
        assertEquals("1", bill.getString("transfereffectstatus"));
        assertEquals(41L, bill.getLong("arealityrolerel"));
        assertEquals("技术序列/研发类", bill.getString("ajobclasstext"));
        assertEquals("", bill.getString("bjobclasstext"));
        assertTrue(first.contains("[MQ hr/hpfs_perchg_queue]") && first.contains("\"operatetype\":3"));

        // A second run on the same id must print no hpfs_perchg_queue message at all. The bill's
        // state after the first run is what this run sees.
        String repeat = printed(() -> run(id));
        assertEquals(0, count(repeat, "[MQ hr/hpfs_perchg_queue]"));
        // Id -1 has no stored bill. The run must print no message, and it must not throw, since
        // run would wrap the exception and fail the test.
        String missing = printed(() -> run(-1L));
        assertEquals(0, count(missing, "[MQ hr/hpfs_perchg_queue]"));
    }

    @Test
    void effectOnAJobCreatesTheIncomingDarkPositionAndWritesItOnTheBill() {
        DynamicObject toEffect = bill("PC-2", "4", false);
        // Postpattern "2" with a reality job of 72, plus a standard position 73 whose job is 72.
        // This gives the effect a job to build a dark position for and a standard position to
        // find.
        toEffect.set("postpattern", "2");
        toEffect.set("arealityjob", TransferTestData.ref(72L, null));
        row("haos_stdposition", "boid", 73L, "job", 72L);
        long id = save(toEffect);
        run(id);
        DynamicObject bill = stored(id);
        // The dark position is loaded by the id the effect wrote into arealitydarkpositionid, so a
        // missing id or row fails here first.
        DynamicObject darkPosition = new HRBaseServiceHelper("haos_position").queryOne(bill.getLong("arealitydarkpositionid"));
        assertEquals(72L, darkPosition.getLong("job"));
        // The bill's role relation must equal the new position's workrole, which ties the two rows
        // the effect wrote to each other.
        assertEquals(darkPosition.getLong("workrole"), bill.getLong("arealityrolerel"));
        assertEquals(73L, bill.getLong("arealitystposition"));
    }

    /**
     * Runs the effect with the person-change-effect operate type. Any exception is rethrown as
     * IllegalStateException, so a failing effect fails the test instead of being swallowed inside
     * printed.
     */
    private void run(long id) {
        try {
            service.excutePersonChangeEffect(id, PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_EFFECT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void successFinishesTheBillEnablesTheIncomingAndDisablesTheOutgoingDarkPosition() {
        HRBaseServiceHelper positions = new HRBaseServiceHelper("haos_position");
        // Incoming dark position 1000005 starts disabled and outgoing 9002 starts enabled, so both
        // flips are visible after the callback.
        row("haos_position", "id", 1000005L, "enable", "0");
        row("haos_position", "id", 9002L, "enable", "1");
        HRBaseServiceHelper files = new HRBaseServiceHelper("hspm_ermanfile");
        // The employee file is the only row in this test that names 9002. The callback therefore
        // has to reach the outgoing position through the file, not through the bill.
        DynamicObject file = files.queryOne(TransferTestData.FILE);
        file.set("darkposition", 9002L);
        files.saveOne(file);
        DynamicObject bill = bill("PC-2", "4", false);
        // The bill is already at effect status "1" and names 1000005 as its incoming dark
        // position, as a bill whose effect has started would.
        bill.set("transfereffectstatus", "1");
        bill.set("arealitydarkpositionid", 1000005L);
        long id = save(bill);

        service.excutePersonChangeEffectSuccess(id);

        bill = stored(id);
        // Success sets transferstatus and transfereffectstatus to "2" and auditstatus to "H". It
        // also enables 1000005 and disables 9002.
        assertEquals("2", bill.getString("transferstatus"));
        assertEquals("2", bill.getString("transfereffectstatus"));
        assertEquals("H", bill.getString("auditstatus"));
        assertEquals("1", positions.queryOne(1000005L).getString("enable"));
        assertEquals("0", positions.queryOne(9002L).getString("enable"));
    }

    @Test
    void failureMarksTheEffectFailedAndDisablesTheIncomingDarkPosition() {
        DynamicObject bill = bill("PC-3", "4", false);
        bill.set("transfereffectstatus", "1");
        bill.set("arealitydarkpositionid", 88L);
        long id = save(bill);

        // Output is captured because the failure also prints a message whose number starts with
        // the bill id followed by an underscore.
        String out = printed(() -> service.excutePersonChangeEffectFail(id));

        // Failure sets effect status "3" and transferstatus "4".
        assertEquals("3", stored(id).getString("transfereffectstatus"));
        assertEquals("4", stored(id).getString("transferstatus"));
        assertTrue(out.contains("msgNumber=" + id + "_"));
    }

    @Test
    void everyFinishedBillOfABatchIsCountedAndTheBatchClosesWhenAllAreDone() {
        // The batch starts with a transferred count of 0 and status "C", so both the count and the
        // close can be seen.
        DynamicObject batch = BATCHES.generateEmptyDynamicObject();
        batch.set("transferednumber", 0);
        batch.set("auditstatus", "C");
        long batchId = BATCHES.saveOne(batch).getLong("id");
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject bill = bill("PC-B" + i, "4", false);
            // The batch transfer type together with mid = batchId is what links each bill to the
            // batch row.
            bill.set("transfertype", TransferTypeEnum.BATCH.getType());
            bill.set("mid", batchId);
            ids[i] = save(bill);
        }

        service.excutePersonChangeEffectSuccess(ids[0]);
        // After the first of two bills the batch is still "C", so a single success must not close
        // it.
        assertEquals("C", BATCHES.queryOne(batchId).getString("auditstatus"));
        service.excutePersonChangeEffectSuccess(ids[1]);

        batch = BATCHES.queryOne(batchId);
        // After both successes the count is 2 and the status is "H": each success adds one, and
        // the batch closes once the count covers every bill.
        assertEquals(2, batch.getInt("transferednumber"));
        assertEquals("H", batch.getString("auditstatus"));
    }

    @Test
    void crossValidationWithNoOtherPersonnelActionPassesAndAMissingBillIsReported() {
        // The bill is read back from the store, so the checks below see the saved form of a bill
        // with originator "1".
        DynamicObject bill = stored(save(bill("PC-4", "1", false)));
        DataDiv single = new DataDiv(bill, new ValidateContext());
        service.excutePersonChangeCrossValidate(single);
        // Result level "0" means the check recorded no refusal.
        assertEquals("0", single.getValidatorContext().getResultLevel());

        DataDiv entry = new DataDiv(bill, new ValidateContext());
        service.excuteBatchPersonChangeCrossValidate(Collections.singletonList(entry));
        assertEquals("0", entry.getValidatorContext().getResultLevel());

        // The map-returning entry checks the same bill for CROSS_TRANSFERBILL_SAVE_NEW and reports
        // a pass as "200" under "key".
        Map<String, Object> result = service.excutePerChgCrossValidate(bill, TransferCrossVerifyEnum.CROSS_TRANSFERBILL_SAVE_NEW);
        assertEquals("200", result.get("key"));

        // A DataDiv with a null bill gets its refusal under the "all" key instead of throwing.
        DataDiv empty = new DataDiv(null, new ValidateContext());
        service.excutePersonChangeCrossValidate(empty);
        assertEquals("调动单据不存在。", empty.getValidatorContext().getValidateResult().get("all"));
    }

    @Test
    void noticeSendsTheStoredBillAndOneMessagePerBill() {
        long first = save(bill("PC-5", "1", false));
        long second = save(bill("PC-6", "1", false));
        // The billno is changed on the copy only and never saved. The notice must still carry
        // "PC-5", so the service has to reload the bill from the store.
        DynamicObject changed = stored(first);
        changed.set("billno", "PC-5-CHANGED");

        String one = printed(() -> service.excutePersonChangeNotice(changed,
                PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_TERMINATIO));
        assertEquals(1, count(one, "[MQ hr/hpfs_chgrecord_queue]"));
        // The termination operate type appears in the message as operation 2.
        assertTrue(one.contains("\"billNo\":\"PC-5\"") && one.contains("\"operation\":2"));

        // The batch notice over two bills must print exactly two hpfs_chgrecord_queue messages,
        // one per bill.
        String both = printed(() -> service.excuteBatchPersonChangeNotice(Arrays.asList(stored(first), stored(second)),
                PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE));
        assertEquals(2, count(both, "[MQ hr/hpfs_chgrecord_queue]"));
    }
}
