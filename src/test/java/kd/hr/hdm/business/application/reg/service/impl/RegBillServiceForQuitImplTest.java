/*
 * Exercises the regularisation quit service against the in-memory store. Each test clears the
 * store, seeds bill, process, trace or trial-period rows, and calls executePersonQuit or
 * executePersonQuitRevoke with a message map. It then reads the rows back. The quit cases cover an
 * employee with a bill in progress and one with only a probation process. The revoke case checks
 * that the post-quit state is rolled back on every row it touched.
 */
package kd.hr.hdm.business.application.reg.service.impl;

import static kd.hr.hdm.business.StoreRows.row;
import static kd.hr.hdm.business.reg.RegTestData.day;
import static kd.hr.hdm.business.reg.RegTestData.ermanfile;
import static kd.hr.hdm.business.reg.RegTestData.load;
import static kd.hr.hdm.business.reg.RegTestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hdm.business.application.reg.service.IRegBillServiceForQuit;

/**
 * Job RG7: an employee's quit and quit revoke through IRegBillServiceForQuit.getInstance().
 */
class RegBillServiceForQuitImplTest {

    /**
     * A new test instance is made for each test and setUp empties the store, so no rows carry over
     * from one test to the next.
     */
    private final IRegBillServiceForQuit service = IRegBillServiceForQuit.getInstance();

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
    }

    /**
     * The quit message used by most tests. Its contract end date is yesterday, and the first test
     * expects that date, formatted as yyyy-MM-dd, inside the termination reason. The labour
     * relation id 3040 is expected to land on the bill unchanged.
     */
    private static Map<String, Object> quit(long employee, long person) {
        Map<String, Object> message = new HashMap<>();
        message.put("employee_id", employee);
        message.put("person_id", person);
        message.put("alaborrelstatus_id", 3040L);
        message.put("depemp_id", 1901L);
        message.put("contractenddate", day(-1));
        return message;
    }

    @Test
    void quitTerminatesTheBillInProcess() {
        // The bill in progress for employee 701 and person 801, with billstatus and auditstatus D,
        // regstatus 1020 and a planned date five days ahead.
        row("hdm_regbasebill", "id", 601L, "billno", "REG-601", "bemployee", 701L, "person", 801L,
                "ermanfile", ermanfile(901, 701, 801, "张三"), "billstatus", "D", "auditstatus", "D",
                "regstatus", "1020", "preactualdate", day(5), "regbilltype", "0");
        Map<String, Object> result = service.executePersonQuit(quit(701, 801));
        assertEquals(Boolean.TRUE, result.get("success"));
        DynamicObject stored = load("hdm_regbasebill", 601L);
        assertEquals("F", stored.getString("billstatus"));
        assertEquals("F", stored.getString("auditstatus"));
        assertEquals("1050", stored.getString("regstatus"));
        // The labour relation status taken from the message's alaborrelstatus_id.
        assertEquals(3040L, stored.getLong("laborrelstatus"));
        assertEquals("该员工已成功离职（日期：" + HRDateTimeUtils.format(day(-1), "yyyy-MM-dd") + "），转正流程自动终止。",
                stored.getString("termreason"));
        // The quit must update the employee's process row and write a trace of type 1080, not only
        // change the bill.
        assertEquals("1050", rows("hdm_regprocess", "bemployee", 701L)[0].getString("regstatus"));
        assertEquals("1080", rows("hdm_regtrace", "bemployee", 701L)[0].getString("type"));
    }

    @Test
    void quitWithoutBillRejectsTheProbationProcess() {
        // No regularisation bill here: only the employment file, a probation flag on the
        // employment relation and a trial period row at 1010.
        ermanfile(901, 701, 801, "张三");
        row("hrpi_empentrel", "employee", 701L, "isprobation", Boolean.TRUE);
        row("hrpi_trialperiod", "employee", 701L, "regstatus", "1010");
        Map<String, Object> result = service.executePersonQuit(quit(701, 801));
        assertEquals(Boolean.TRUE, result.get("success"));
        DynamicObject process = rows("hdm_regprocess", "bemployee", 701L)[0];
        assertEquals("1050", process.getString("regstatus"));
        // Without a bill, the test expects the trial period result 1020 on the process row and a
        // 2010 trace.
        assertEquals(1020L, process.getLong("trialperiodrst"));
        assertEquals("2010", rows("hdm_regtrace", "bemployee", 701L)[0].getString("type"));
    }

    @Test
    void quitAndRevokeNeedTheirKeys() {
        Map<String, Object> message = quit(701, 801);
        // Dropping only depemp_id already makes the quit fail, so that key is required. The
        // failure comes back as a result map, not an exception.
        message.remove("depemp_id");
        Map<String, Object> result = service.executePersonQuit(message);
        assertEquals(Boolean.FALSE, result.get("success"));
        assertTrue(((String) result.get("msg")).startsWith("Key information missed"));
        // An empty revoke message is refused as well.
        assertEquals(Boolean.FALSE, service.executePersonQuitRevoke(new HashMap<>()).get("success"));
    }

    @Test
    void revokeReturnsTheEmployeeToWaiting() {
        // The state a quit leaves behind: bill and process at 1050, a 2010 trace beside an
        // unrelated 1030 trace, and a current, valid trial period version with result 1020.
        row("hdm_regbasebill", "id", 601L, "billno", "REG-601", "bemployee", 701L, "person", 801L,
                "billstatus", "F", "auditstatus", "F", "regstatus", "1050");
        row("hdm_regprocess", "bemployee", 701L, "person", 801L, "regstatus", "1050", "trialperiodrst", 1020L);
        row("hdm_regtrace", "bemployee", 701L, "type", "2010");
        row("hdm_regtrace", "bemployee", 701L, "type", "1030");
        row("hrpi_trialperiod", "id", 11L, "boid", 11L, "employee", 701L, "regstatus", "1050", "trialperiodrst", 1020L,
                "iscurrentversion", "1", "datastatus", "1", "businessstatus", "1");
        Map<String, Object> message = new HashMap<>();
        message.put("employee_ids", List.of(701L));
        // Revoke takes a list of employees under employee_ids instead of a single id.
        assertEquals(Boolean.TRUE, service.executePersonQuitRevoke(message).get("success"));
        assertEquals("1010", load("hdm_regbasebill", 601L).getString("regstatus"));
        DynamicObject process = rows("hdm_regprocess", "bemployee", 701L)[0];
        assertEquals("1010", process.getString("regstatus"));
        // A cleared trial period result reads back as 0.
        assertEquals(0L, process.getLong("trialperiodrst"));
        DynamicObject[] traces = rows("hdm_regtrace", "bemployee", 701L);
        // Only the 2010 trace is removed; the 1030 trace is kept.
        assertEquals(1, traces.length);
        assertEquals("1030", traces[0].getString("type"));
        DynamicObject trialPeriod = load("hrpi_trialperiod", 11L);
        assertEquals("1010", trialPeriod.getString("regstatus"));
        assertEquals(0L, trialPeriod.getLong("trialperiodrst"));
    }
}
