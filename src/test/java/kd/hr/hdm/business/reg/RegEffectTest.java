/*
 * Checks how approved or postponed regularisation bills, and a re-sync of the probation process,
 * rewrite the employee's trial-period data as new versions. Setup seeds employee 701 and person
 * 801 with a current trial period (id and boid 11), a current trial-period result (12) and a
 * process row whose trialperiodrst 31 and statuses the tests expect to see copied. bill() builds
 * bill 601 with an employee file and a change action flagged isnewchgaction. current() finds the
 * version each call wrote last by picking the row marked iscurrentversion.
 */
package kd.hr.hdm.business.reg;

import static kd.hr.hdm.business.StoreRows.row;
import static kd.hr.hdm.business.reg.RegTestData.day;
import static kd.hr.hdm.business.reg.RegTestData.ermanfile;
import static kd.hr.hdm.business.reg.RegTestData.load;
import static kd.hr.hdm.business.reg.RegTestData.object;
import static kd.hr.hdm.business.reg.RegTestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hdm.business.mq.sender.RegMQHelper;
import kd.hr.hdm.business.reg.domain.service.bill.IRegBillService;
import kd.hr.hdm.business.reg.domain.service.bill.IRegEffectService;

/**
 * Jobs RG4 (an approved result into person data) and RG5 (re-sync of the probation process), on
 * the new change-action route that writes the trial-period versions into the store.
 */
class RegEffectTest {

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
        row("hrpi_employee", "id", 701L, "person", 801L, "labrelstatuscls", 1020L, "name", "试用");
        row("hrpi_trialperiod", "id", 11L, "boid", 11L, "employee", 701L, "person", 801L, "iscurrentversion", "1",
                "datastatus", "1", "regstatus", "1020", "probation", 6, "probationunit", "month");
        row("hrpi_trialperiodrst", "id", 12L, "boid", 12L, "employee", 701L, "person", 801L, "iscurrentversion", "1",
                "datastatus", "1");
        // Status 1030, examstatus "2" and trialperiodrst 31 here are the values the re-sync test
        // expects to find in person data.
        row("hdm_regprocess", "id", 21L, "bemployee", 701L, "person", 801L, "regstatus", "1030",
                "trialperiodrst", 31L, "examstatus", "2", "askstatus", "1");
    }

    /**
     * The extra arguments are name/value pairs set after the base values, so they override them;
     * an odd count fails with an index error.
     */
    private static DynamicObject bill(String regStatus, Object... more) {
        DynamicObject bill = row("hdm_regbasebill", "id", 601L, "billno", "REG-601", "bemployee", 701L, "person", 801L,
                "ermanfile", ermanfile(901, 701, 801, "张三"), "regstatus", regStatus, "effectdate", day(0),
                "preactualdate", day(0), "affaction", object("hpfs_chgaction", "id", 4001L, "isnewchgaction", true));
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        return bill;
    }

    private static DynamicObject current(String entity) {
        // Returns the first current version in id order, since rows sorts by "id", or null when no
        // version is current.
        return Arrays.stream(rows(entity, "employee", 701L)).filter(row -> row.getBoolean("iscurrentversion"))
                .findFirst().orElse(null);
    }

    @Test
    void regularisedBillWritesNewTrialPeriodVersions() {
        DynamicObject regBill = bill("1040");
        // Audit pass writes a new version with a new id but the same boid 11, and the old row
        // stops being current.
        IRegBillService.getInstance().updatePersonCrossDataByAuditPass(List.of(regBill));
        DynamicObject trialPeriod = current("hrpi_trialperiod");
        assertTrue(trialPeriod.getLong("id") != 11L);
        assertEquals(11L, trialPeriod.getLong("boid"));
        assertEquals("1040", trialPeriod.getString("regstatus"));
        // The version number is copied from the bill's billno.
        assertEquals("REG-601", trialPeriod.getString("number"));
        assertEquals(31L, trialPeriod.getLong("trialperiodrst"));
        // The trial period ends one day before the effect date: effectdate day(0) gives enddate
        // day(-1).
        assertTrue(HRDateTimeUtils.dayEquals(day(-1), trialPeriod.getDate("enddate")));
        assertFalse(load("hrpi_trialperiod", 11L).getBoolean("iscurrentversion"));
        // The result version's probationrst comes from the process row's trialperiodrst 31.
        assertEquals(31L, current("hrpi_trialperiodrst").getLong("probationrst"));
        // the receipt of the change records the regularisation on the trace
        assertEquals("1070", rows("hdm_regtrace", "bemployee", 701L)[0].getString("type"));
        // The stored bill's syncstatus ends as "-1".
        assertEquals("-1", load("hdm_regbasebill", 601L).getString("syncstatus"));
    }

    @Test
    void postponedBillWritesTheExtendedProbation() {
        // Postponing asks for 9 months, replacing the current 6, with a postpone date 90 days
        // ahead.
        DynamicObject regBill = bill("1010", "probationex", 9, "probationunitex", "month", "postponedate", day(90));
        IRegEffectService.getInstance().delayReg(List.of(regBill));
        DynamicObject trialPeriod = current("hrpi_trialperiod");
        // probation and probationunit are taken from probationex and probationunitex.
        assertEquals(9, trialPeriod.getInt("probation"));
        assertEquals("month", trialPeriod.getString("probationunit"));
        assertEquals("1010", trialPeriod.getString("regstatus"));
        assertNotNull(trialPeriod.getDate("bsed"));
    }

    @Test
    void processResyncCopiesTheProcessIntoPersonData() {
        // This config row switches the re-sync to the route tested here; the exam result supplies
        // the score 88.5.
        row("hpfs_devparamconfig", "businesskey", "hdm_reg_hpfs_new", "businessvalue", "1");
        row("hdm_regexamresult", "bemployee", 701L, "examscore", new java.math.BigDecimal("88.5"));
        // File 901 links employee 701 and person 801, and the re-sync is called with that file id.
        ermanfile(901, 701, 801, "张三");
        RegMQHelper.getInstance().syncProcessStatus(901L, true, true);
        DynamicObject trialPeriod = current("hrpi_trialperiod");
        assertEquals("1030", trialPeriod.getString("regstatus"));
        assertEquals("2", trialPeriod.getString("examstatus"));
        // compareTo ignores scale, so 88.5 matches however many places the stored value keeps.
        assertEquals(0, new java.math.BigDecimal("88.5").compareTo(trialPeriod.getBigDecimal("examscore")));
        assertEquals(31L, current("hrpi_trialperiodrst").getLong("probationrst"));
    }

    @Test
    void emptyInputsDoNothing() {
        // Empty arrays and lists are accepted without error and leave the trial period at 1020.
        IRegEffectService.getInstance().updateReg(new DynamicObject[0]);
        IRegEffectService.getInstance().delayReg(List.of());
        assertEquals("1020", current("hrpi_trialperiod").getString("regstatus"));
    }
}
