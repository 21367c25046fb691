/*
 * Checks the transfer application service against the in-memory store, using bills built by
 * TransferTestData for one employee. Quit handling must end the bills with transferstatus 0, 1 and
 * 4 and leave the finished one. Discard by id must touch only in-flight bills among the ids given.
 * The appointment-relation lookup must return a row only when exactly one relation carries the
 * dispatch number. The last test also reads the confirm-appointment-written switch from the
 * developer parameter store.
 */
package kd.hr.hdm.business.application.transfer.service.impl;

import static kd.hr.hdm.business.domain.transfer.TransferTestData.bill;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.employee;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.save;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.application.transfer.service.ITransferBillApplicationService;
import kd.hr.hdm.business.domain.transfer.TransferTestData;

/** TC8 discarding in-flight transfers of a quitting employee, TC9 appointment relation lookup. */
class TransferBillApplicationServiceTest {

    private final ITransferBillApplicationService service = ITransferBillApplicationService.getInstance();

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
        // Runs after the store is cleared, so every test starts with this employee row present.
        employee(1040L);
    }

    @Test
    void quitDiscardsEveryInFlightBillOfTheEmployee() {
        // The second argument of bill is the transferstatus code. Codes 0, 1 and 4 are expected to
        // be ended, while 2 (TRANSFER_FINISH) must stay untouched.
        long waiting = save(bill("AP-0", "0", false));
        long running = save(bill("AP-1", "1", false));
        long finished = save(bill("AP-2", "2", false));
        long toEffect = save(bill("AP-4", "4", false));
        Map<String, Object> quit = new HashMap<>();
        quit.put("employee_id", TransferTestData.EMPLOYEE);

        Map<String, Object> result = service.dealPersonQuit(quit);

        assertEquals(Boolean.TRUE, result.get("success"));
        for (long id : new long[]{waiting, running, toEffect}) {
            DynamicObject bill = stored(id);
            // 3 is TransferStatusEnum.TRANSFER_TERM. Each ended bill also gets audit and out-side
            // status F, reason id 1070 and the system-termination description.
            assertEquals("3", bill.getString("transferstatus"));
            assertEquals("F", bill.getString("auditstatus"));
            assertEquals("F", bill.getString("transferoutstatus"));
            assertEquals(1070L, bill.getLong("terminationreason"));
            assertEquals("系统自动终止", bill.getString("terminationdesc"));
        }
        assertEquals("2", stored(finished).getString("transferstatus"));

        // A message without employee_id is refused with a fixed text in the result map rather than
        // an exception.
        Map<String, Object> refused = service.dealPersonQuit(new HashMap<>());
        assertEquals(Boolean.FALSE, refused.get("success"));
        assertEquals("Transfer dealPersonQuit request param error", refused.get("msg"));
    }

    @Test
    void discardByIdTouchesOnlyTheNamedInFlightBills() {
        long named = save(bill("AP-5", "4", false));
        long other = save(bill("AP-6", "4", false));
        long done = save(bill("AP-7", "3", false));

        // done already has status 3, so it is left alone even though it is named: its
        // terminationreason stays unset. other is in flight but not named.
        service.discardTransferBills(Arrays.asList(named, done));

        assertEquals("3", stored(named).getString("transferstatus"));
        assertEquals("4", stored(other).getString("transferstatus"));
        assertNull(stored(done).get("terminationreason"));
    }

    @Test
    void appointmentRelationIsFoundOnlyWhenExactlyOneMatches() {
        HRBaseServiceHelper rels = new HRBaseServiceHelper("hrpi_appointremoverel");
        // RM-2 is saved twice, so RM-1 matches one relation, RM-2 matches two and RM-3 matches
        // none.
        for (String number : new String[]{"RM-1", "RM-2", "RM-2"}) {
            DynamicObject rel = rels.generateEmptyDynamicObject();
            rel.set("employee", TransferTestData.EMPLOYEE);
            rel.set("appointdispatchnymber", number);
            rel.set("appointtypestatus", "1");
            rel.set("empposrel", 0L);
            rel.set("businessstatus", "1");
            rel.set("company", 11L);
            rels.saveOne(rel);
        }
        assertEquals(11L, service.getAppointRemoveRelObj("RM-1", TransferTestData.EMPLOYEE).getLong("company"));
        // Two matches give null rather than either of the rows.
        assertNull(service.getAppointRemoveRelObj("RM-2", TransferTestData.EMPLOYEE));
        assertNull(service.getAppointRemoveRelObj("RM-3", TransferTestData.EMPLOYEE));

        HRBaseServiceHelper configs = new HRBaseServiceHelper("hpfs_devparamconfig");
        DynamicObject config = configs.generateEmptyDynamicObject();
        config.set("businesskey", "confirm_appointment_written");
        config.set("businessvalue", "true");
        configs.saveOne(config);
        assertTrue(service.needConfirmAppointmentWritten());
        // The same config object is saved again with 0, and the switch must then read as off.
        config.set("businessvalue", "0");
        configs.saveOne(config);
        assertFalse(service.needConfirmAppointmentWritten());
    }
}
