/*
 * Tests the effect job excuteEffectTransfer, both the no-argument form that picks up due bills
 * from the store and the form that takes a bill id. Each test seeds an employee, saves bills, runs
 * the job and reads the stored bills back. printed() captures console output so that queue
 * messages can be counted with count(). The cases are a bill that completes, an employee seed that
 * leads to the bill being discarded, a bill held in status 4 because required target fields are
 * missing, and repeated runs by id.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import static kd.hr.hdm.business.domain.transfer.TransferTestData.bill;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.count;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.employee;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.printed;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.save;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.domain.transfer.TransferTestData;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.entity.ValidateContext;
import kd.hr.hdm.business.domain.transfer.service.IEffectTransferService;

/** TC1: the effect job of due transfer bills. */
class EffectTransferServiceImplTest {

    @BeforeEach
    void setUp() {
        // Each test starts from an empty store, so the no-argument job only sees the bills saved
        // in that test.
        HRBaseServiceHelper.clearStore();
    }

    @Test
    void dueBillOfANewChangeActionIsWrittenIntoPersonDataAndFinished() {
        employee(1010L);
        // A status-4 bill is saved, which the job picks up without being given its id.
        long id = save(bill("DD-1", "4", true));

        IEffectTransferService.getInstance().excuteEffectTransfer();

        DynamicObject bill = stored(id);
        assertEquals("2", bill.getString("transferstatus"));
        assertEquals("2", bill.getString("transfereffectstatus"));
        assertEquals("H", bill.getString("auditstatus"));
        // The job fills arealityrolerel with 41 and leaves exactly one hrpi_depemp row for the
        // employee.
        assertEquals(41L, bill.getLong("arealityrolerel"));
        DynamicObject[] depemps = new HRBaseServiceHelper("hrpi_depemp").query("",
                new QFilter("employee", "=", TransferTestData.EMPLOYEE).toArray());
        assertEquals(1, depemps.length);
    }

    @Test
    void byIdOnlyADueBillRunsAndABillInEffectIsNotStartedAgain() {
        employee(1010L);
        DynamicObject later = bill("DD-2", "4", false);
        // A realitydate one day (86,400,000 ms) in the future makes this bill not yet due,
        // whatever its status.
        later.set("realitydate", new Date(System.currentTimeMillis() + 86_400_000L));
        long laterId = save(later);
        long dueId = save(bill("DD-3", "1", false));

        String first = printed(() -> {
            IEffectTransferService.getInstance().excuteEffectTransfer(laterId);
            IEffectTransferService.getInstance().excuteEffectTransfer(dueId);
        });
        // by id the transfer status is not looked at; the old change action is acknowledged over MQ
        assertEquals("0", stored(laterId).getString("transfereffectstatus"));
        assertEquals("1", stored(dueId).getString("transfereffectstatus"));
        // The two calls together send one message, and it carries only the due bill's number.
        assertEquals(1, count(first, "[MQ hr/hpfs_perchg_queue]"));
        assertTrue(first.contains("\"billNo\":\"DD-3\"") && !first.contains("\"billNo\":\"DD-2\""));

        // The second run by the same id sends nothing, since the first run already set the bill's
        // effect status to 1.
        String again = printed(() -> IEffectTransferService.getInstance().excuteEffectTransfer(dueId));
        assertEquals(0, count(again, "[MQ hr/hpfs_perchg_queue]"));
    }

    @Test
    void quitEmployeeStopsTheEffectAndTheBillIsDiscarded() {
        // Here the employee is seeded with 1040 instead of 1010, and the job ends the bill with
        // status 3, billstatus F and termination reason 1070.
        employee(1040L);
        long id = save(bill("DD-4", "4", true));

        IEffectTransferService.getInstance().excuteEffectTransfer();

        DynamicObject bill = stored(id);
        assertEquals("3", bill.getString("transferstatus"));
        assertEquals("F", bill.getString("billstatus"));
        assertEquals(1070L, bill.getLong("terminationreason"));
        assertEquals("0", bill.getString("transfereffectstatus"));
    }

    @Test
    void missingActualTargetFieldsKeepTheBillWaiting() {
        employee(1010L);
        DynamicObject bill = bill("DD-5", "4", true);
        // postpattern 0 with no actual target fields makes the job leave the bill in status 4.
        bill.set("postpattern", "0");
        long id = save(bill);

        IEffectTransferService.getInstance().excuteEffectTransfer();
        assertEquals("4", stored(id).getString("transferstatus"));

        DataDiv dataDiv = new DataDiv(stored(id), new ValidateContext());
        // Checked directly on the stored copy, the predicate fails and stores its message under
        // the key EffectTransferServiceImpl_7.
        assertFalse(IEffectTransferService.getInstance().validateMustInputFields().test(dataDiv));
        assertEquals("请前往“更多>信息变更”补充信息。",
                dataDiv.getValidatorContext().getValidateResult().get("EffectTransferServiceImpl_7"));
        // Even with a standard position set, clearing arealitycompany still fails the check; a
        // fresh ValidateContext keeps the earlier message from carrying over.
        bill.set("arealitystposition", TransferTestData.ref(61L, "S1"));
        bill.set("arealitycompany", null);
        dataDiv = new DataDiv(bill, new ValidateContext());
        assertFalse(IEffectTransferService.getInstance().validateMustInputFields().test(dataDiv));
    }
}
