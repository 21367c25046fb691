/*
 * Tests the probation service from IRegProbationService.getInstance() against the in-memory store,
 * which is cleared before each test. Bills are built as hdm_regbasebill objects, and each test
 * passes them to one group of service methods. The tests then check either the returned maps or
 * the fields the service writes back onto the bills. Only the overdue and trial-period test seeds
 * store rows, and its lookup would see stale rows if the store were not cleared.
 */
package kd.hr.hdm.business.reg.domain.service.impl.bill;

import static kd.hr.hdm.business.StoreRows.row;
import static kd.hr.hdm.business.reg.RegTestData.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hdm.business.reg.RegTestData;
import kd.hr.hdm.business.reg.domain.service.bill.IRegProbationService;
import kd.hr.hdm.common.reg.enums.PostponeAskResultUpdateSourceEnum;
import kd.hr.hdm.common.reg.enums.ProbationRemarkUpdateSourceEnum;

/**
 * Job RG9: postponement values, status and remark setters, overdue and trial-period lookup through
 * IRegProbationService.getInstance().
 */
class RegProbationServiceImplTest {

    /**
     * JUnit 5 creates a new test instance per test method by default, so this field is fetched
     * again for each test.
     */
    private final IRegProbationService service = IRegProbationService.getInstance();

    @BeforeEach
    void setUp() {
        // Clears rows saved by earlier tests, such as the hrpi_employee and hrpi_trialperiod rows
        // of the lookup test, so each lookup sees only its own data.
        HRBaseServiceHelper.clearStore();
    }

    /**
     * The values alternate field name and field value, as in bill("regcategory", 1030L, ...).
     */
    private static DynamicObject bill(Object... values) {
        return object("hdm_regbasebill", values);
    }

    /**
     * The tests pass dates as yyyy-MM-dd text.
     */
    private static Date date(String text) {
        return DynamicObject.toDate(text);
    }

    @Test
    void postponementValuesForTheForm() {
        // Category 1030 is the one the must-input check below treats as needing the postponement
        // fields. Both units are months, so the postponement adds straight on: 2024-07-01 plus 2
        // months gives 2024-09-01, and 6 + 2 gives 8 months, shown as "8个月".
        DynamicObject sameUnit = bill("regcategory", 1030L, "preactualdate", date("2024-07-01"), "entrydate", date("2024-01-01"),
                "probation", 6, "probationunit", "month", "postponeprobation", 2, "postponeprobationunit", "month");
        Map<String, Object> edit = service.getPostponeInfoOfEdit(sameUnit);
        assertTrue(HRDateTimeUtils.dayEquals(date("2024-09-01"), (Date) edit.get("postponedate")));
        assertEquals(8, edit.get("probationex"));
        assertEquals("8个月", edit.get("probationexview"));

        // With days as the postponement unit, the probation is counted in days: 2024-01-01 to
        // 2024-07-01 is 182 days in the leap year 2024, and 182 + 10 = 192. It comes back as a
        // Long (192L), unlike the Integer 8 above, and assertEquals on Object values fails if the
        // boxed type differs.
        DynamicObject otherUnit = bill("regcategory", 1030L, "preactualdate", date("2024-07-01"), "entrydate", date("2024-01-01"),
                "probation", 6, "probationunit", "month", "postponeprobation", 10, "postponeprobationunit", "day");
        Map<String, Object> days = service.getPostponeInfoOfEdit(otherUnit);
        assertEquals(192L, days.get("probationex"));
        assertEquals("day", days.get("probationunitex"));

        // The view call reads the extended probation from the bill, so the values the edit call
        // computed are stored on it first. It reports the postponement ("2个月") and the original
        // probation ("6个月") separately.
        sameUnit.set("probationex", 8);
        sameUnit.set("probationunitex", "month");
        Map<String, Object> view = service.getPostponeInfoOfView(sameUnit);
        assertEquals("2个月", view.get("postponeprobationview"));
        assertEquals("6个月", view.get("probationtext"));
        // The bill gets an ermanfile id before the unit lookup; the expected "month" is the bill's
        // own postponeprobationunit.
        sameUnit.set("ermanfile", 901L);
        assertEquals("month", service.getPostponeProbationUnit(sameUnit));
    }

    @Test
    void mustInputFieldsAndStatusSetters() {
        // A category-1030 bill with no actual date and no postponement values gets three messages
        // joined in a fixed order with no separator. A bill with nothing missing gets an empty
        // string rather than null.
        assertEquals("请填写“实际转正日期”。请填写“试用期延长”。请填写“试用期延长单位”。",
                service.getMustInputErrorMsg(bill("regcomment", 1010L, "regcategory", 1030L)));
        assertEquals("", service.getMustInputErrorMsg(bill("regcomment", 1020L, "regcategory", 1010L)));

        DynamicObject postpone = bill("regcategory", 1030L);
        DynamicObject regular = bill("regcategory", 1010L, "probationremark", "1");
        // The postponement-category bill is marked "1" and the category-1010 bill "0", whatever
        // its probationremark holds.
        service.setPostponeAskResult(new DynamicObject[]{postpone, regular}, PostponeAskResultUpdateSourceEnum.HR_SUBMIT_BILL);
        assertEquals("1", postpone.getString("postponeaskresult"));
        assertEquals("0", regular.getString("postponeaskresult"));
        // Status B with ask result "1" becomes H, while C is returned unchanged.
        assertEquals("H", service.covertRegBillStatusByPostponeAskResult("B", "1"));
        assertEquals("C", service.covertRegBillStatusByPostponeAskResult("C", "1"));
        // The regular bill's remark goes from "1" to "2"; the postponement bill, which had no
        // remark, stays null.
        service.setProbationRemark(new DynamicObject[]{regular, postpone}, ProbationRemarkUpdateSourceEnum.HR_SUBMIT_BILL);
        assertEquals("2", regular.getString("probationremark"));
        assertEquals(null, postpone.getString("probationremark"));
    }

    @Test
    void overdueAndTrialPeriodLookup() {
        // A preactualdate of yesterday counts as overdue and today does not. Non-overdue employees
        // are left out of the map rather than mapped to false, as the Map.of comparison requires.
        Map<Long, Boolean> overdue = service.getOverDue(new DynamicObject[]{
                bill("bemployee", 701L, "preactualdate", RegTestData.day(-1)),
                bill("bemployee", 702L, "preactualdate", RegTestData.day(0))});
        assertEquals(Map.of(701L, Boolean.TRUE), overdue);

        // Only person 801 gets employee and trial-period rows, so 802 is missing from the result
        // instead of mapping to null, hence size 1.
        row("hrpi_employee", "id", 701L, "person", 801L, "iscurrentversion", "1", "datastatus", "1", "islatestrecord", "1");
        row("hrpi_trialperiod", "employee", 701L, "person", 801L, "iscurrentversion", "1", "datastatus", "1",
                "regstatus", "1010");
        Map<Long, DynamicObject> trialPeriods = service.getTrailPeriodByPersonId(List.of(801L, 802L));
        assertEquals("1010", trialPeriods.get(801L).getString("regstatus"));
        assertEquals(1, trialPeriods.size());
    }
}
