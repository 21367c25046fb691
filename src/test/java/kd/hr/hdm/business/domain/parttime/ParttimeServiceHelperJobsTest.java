/*
 * Drives the part-time helpers PerChgBizUtils and ParttimeServiceHelper against the in-memory
 * store. System.err is redirected to a buffer because queue messages appear there, each tagged
 * with [MQ and a queue name. The tests cover sending apply and end bills to person change, both by
 * message for older change actions and by direct write for newer ones. They also cover change
 * records, batch ending of part-time files, the result spreadsheet, the terminate check of apply
 * bills and the appointment prompt text.
 */
package kd.hr.hdm.business.domain.parttime;

import static kd.hr.hdm.business.StoreRows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hpfs.common.perchg.PerChgBizOperateType;

/** PT1 (old and new route, change record), PT2 (batch end and its spreadsheet), PT5 (apply-bill terminate check), PT10. */
class ParttimeServiceHelperJobsTest {

    private final HRBaseServiceHelper applyBills = new HRBaseServiceHelper("hdm_parttimeapplybill");
    private final HRBaseServiceHelper endBills = new HRBaseServiceHelper("hdm_parttimeendbill");
    /**
     * Holds what System.err printed during one test; each test instance gets a fresh buffer.
     */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * The stream in place before setUp, put back in tearDown so later tests print to the real
     * error stream.
     */
    private PrintStream oldErr;

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
        oldErr = System.err;
        // autoflush is on and the encoding is UTF-8, so Chinese text in messages reads back intact
        // through published().
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void tearDown() {
        System.setErr(oldErr);
    }

    private String published() {
        return err.toString(StandardCharsets.UTF_8);
    }

    /**
     * Saves an apply bill whose affaction row picks the route: false for the message route, true
     * for the direct write. The reference ids 301 to 701 reappear in the expected message fields.
     * The bill is queried back so its references come from the store.
     */
    private DynamicObject storedApplyBill(boolean newChgAction) {
        DynamicObject bill = applyBills.generateEmptyDynamicObject();
        bill.set("billno", "PT-0001");
        bill.set("affaction", row("hpfs_chgaction", "id", 1070L, "isnewchgaction", newChgAction));
        bill.set("partperson", row("hspm_ermanfile", "id", 301L));
        bill.set("person", row("hrpi_person", "id", 401L, "name", "张三"));
        bill.set("primaryemployee", row("hrpi_employee", "id", 501L));
        bill.set("primarycmpemp", row("hrpi_cmpemp", "id", 601L));
        bill.set("primarydepemp", row("hrpi_depemp", "id", 701L));
        bill.set("effectdate", new Date());
        applyBills.saveOne(bill);
        return applyBills.queryOne(bill.getPkValue());
    }

    @Test
    void pt1ApprovedBillOnTheOldRouteIsSentToPersonChangeWithItsIds() {
        DynamicObject bill = storedApplyBill(false);
        // Old route: one addnewandeffect message to hr/hpfs_perchg_queue with the bill number and
        // the old file and depemp ids, and hdm_part_perchg_queue named as the queue for results.
        PerChgBizUtils.personChangeOfPart(new DynamicObject[]{bill});
        String out = published();
        assertTrue(out.contains("[MQ hr/hpfs_perchg_queue]"), out);
        assertTrue(out.contains("\"operatetype\":\"addnewandeffect\""), out);
        assertTrue(out.contains("\"billNo\":\"PT-0001\""), out);
        assertTrue(out.contains("\"oldErfileId\":301"), out);
        assertTrue(out.contains("\"oldDepempId\":701"), out);
        assertTrue(out.contains("\"resultCallBackQueue\":\"hdm_part_perchg_queue\""), out);
    }

    @Test
    void pt1ApprovedBillOnTheNewRouteAddsANonPrimaryRelationAndMarksTheBillPartTime() {
        DynamicObject bill = storedApplyBill(true);
        // Employment file 301 is seeded with the same person, employee, cmpemp and depemp ids the
        // bill refers to.
        row("hspm_ermanfile", "id", 301L, "person", 401L, "employee", 501L, "cmpemp", 601L, "depemp", 701L);
        bill.set("apositiontype", "1");
        bill.set("ba_d_chgtype", "0");
        bill.set("parttimestatus", "0");
        applyBills.saveOne(bill);

        PerChgBizUtils.personChangeOfPart(new DynamicObject[]{bill});

        // Exactly one relation is written: not primary, with the bill's position type and person
        // 401.
        DynamicObject[] rels = new HRBaseServiceHelper("hrpi_empposorgrel").query("", new QFilter[0]);
        assertEquals(1, rels.length);
        assertEquals("0", rels[0].getString("isprimary"));
        assertEquals("1", rels[0].getString("apositiontype"));
        assertEquals(401L, rels[0].getLong("person"));
        DynamicObject after = applyBills.queryOne(bill.getPkValue());
        assertEquals("1", after.getString("parttimestatus"));
        // The bill's adepemp must point at the new relation's depemp, and that depemp row must
        // exist.
        assertEquals(rels[0].getLong("depemp"), after.getLong("adepemp"));
        assertTrue(new HRBaseServiceHelper("hrpi_depemp").isExists(new QFilter("id", "=", after.getLong("adepemp")).toArray()));
        // The direct write prints no queue message at all.
        assertFalse(published().contains("[MQ"));
    }

    @Test
    void pt1EndBillOnTheNewRouteIsMarkedEndedWithItsPositionTypeAndEndDate() {
        // File 311 and the active relation 8301 share depemp 801, which the end bill references
        // through bdepemp.
        row("hspm_ermanfile", "id", 311L, "person", 401L, "employee", 501L, "cmpemp", 601L, "depemp", 801L);
        DynamicObject end = endBills.generateEmptyDynamicObject();
        end.set("affaction", row("hpfs_chgaction", "id", 1080L, "isnewchgaction", true));
        end.set("partfile", 311L);
        end.set("bdepemp", row("hrpi_depemp", "id", 801L, "postype", 1020L));
        row("hrpi_empposorgrel", "id", 8301L, "depemp", 801L, "businessstatus", "1");
        Date endDate = HRDateTimeUtils.addDay(new Date(), -1);
        end.set("enddate", endDate);
        end.set("effectdate", new Date());
        endBills.saveOne(end);

        PerChgBizUtils.personChangeOfEndPart(new DynamicObject[]{endBills.queryOne(end.getPkValue())});

        DynamicObject after = endBills.queryOne(end.getPkValue());
        assertTrue(after.getBoolean("isend"));
        // The bill takes the depemp's postype as beforepostype and its end date as bb_d_enddate.
        // The relation gets the end date as lastworkdate and businessstatus 2.
        assertEquals(1020L, after.getLong("beforepostype"));
        assertEquals(endDate, after.getDate("bb_d_enddate"));
        DynamicObject ended = new HRBaseServiceHelper("hrpi_empposorgrel").queryOne(8301L);
        assertEquals(endDate, ended.getDate("lastworkdate"));
        assertEquals("2", ended.getString("businessstatus"));
        assertFalse(published().contains("[MQ"));
    }

    @Test
    void pt1ChangeRecordCarriesTheOperationAndTheBill() {
        DynamicObject bill = storedApplyBill(false);
        // A change record goes to hr/hpfs_chgrecord_queue with operation addnew, person 401 and
        // the apply bill entity as source.
        PerChgBizUtils.personChangeRecord(new DynamicObject[]{bill}, PerChgBizOperateType.CHGOPERATION_ADDNEW);
        String out = published();
        assertTrue(out.contains("[MQ hr/hpfs_chgrecord_queue]"), out);
        assertTrue(out.contains("\"operation\":\"addnew\""), out);
        assertTrue(out.contains("\"billNo\":\"PT-0001\""), out);
        assertTrue(out.contains("\"personId\":401"), out);
        assertTrue(out.contains("\"billSource\":\"hdm_parttimeapplybill\""), out);
    }

    @Test
    void pt1EmptyArraySendsNothing() {
        // Empty input prints no message.
        PerChgBizUtils.personChangeOfPart(new DynamicObject[0]);
        assertFalse(published().contains("[MQ"));
    }

    /**
     * A part-time file given as a map with _id keys. id is the file id, and the other ids are
     * fixed values shared by all files.
     */
    private static Map<String, Object> file(long id, long depemp) {
        Map<String, Object> file = new HashMap<>();
        file.put("id", id);
        file.put("person_id", 401L);
        file.put("employee_id", 501L);
        file.put("depemp_id", depemp);
        file.put("cmpemp_id", 601L);
        file.put("adminorg_id", 701L);
        file.put("position_id", 901L);
        return file;
    }

    @Test
    void pt2EndingYesterdayCreatesAnEffectiveEndBillAndDatesTheApplyBill() {
        // An apply bill on depemp 801, whose partenddate should receive the end date.
        DynamicObject apply = row("hdm_parttimeapplybill", "adepemp", 801L);
        Date end = HRDateTimeUtils.addDay(new Date(), -1);

        // 1080 is the change action id, and no hpfs_chgaction row is seeded for it. An end date of
        // yesterday must give one end bill in status C, already ended and effective today, and a
        // person-change message at once.
        ParttimeServiceHelper.batchEndParttime(1080L, end, Collections.singletonList(file(311L, 801L)));

        DynamicObject[] ends = endBills.query("", new QFilter[0]);
        assertEquals(1, ends.length);
        DynamicObject endBill = ends[0];
        assertEquals(801L, endBill.getLong("bdepemp"));
        assertEquals(311L, endBill.getLong("partfile"));
        assertEquals(701L, endBill.getLong("badminorg"));
        assertEquals("C", endBill.getString("billstatus"));
        assertTrue(endBill.getBoolean("isend"));
        assertTrue(HRDateTimeUtils.dayEquals(new Date(), endBill.getDate("effectdate")));
        assertTrue(HRDateTimeUtils.dayEquals(end, applyBills.queryOne(apply.getPkValue()).getDate("partenddate")));
        // an immediate end goes to person change at once
        assertTrue(published().contains("[MQ hr/hpfs_perchg_queue]"), published());
    }

    @Test
    void pt2EndingOnANewChangeActionTakesTheNewRoute() {
        // Seeding 1080 as a new change action sends the same call down the direct write: the bill
        // still ends, but no message is printed.
        row("hpfs_chgaction", "id", 1080L, "isnewchgaction", true);

        ParttimeServiceHelper.batchEndParttime(1080L, HRDateTimeUtils.addDay(new Date(), -1),
                Collections.singletonList(file(311L, 801L)));

        assertTrue(endBills.query("", new QFilter[0])[0].getBoolean("isend"));
        assertFalse(published().contains("[MQ"), published());
    }

    @Test
    void pt2FutureEndRedatesTheExistingBillOfThatDepempAndOnlyRecordsTheChange() {
        // Depemp 801 already has an end bill, so a future end re-dates that bill instead of adding
        // one. Depemp 802 gets a new bill that is not yet ended, leaving two bills in total. Only
        // a change record is sent.
        DynamicObject existing = row("hdm_parttimeendbill", "bdepemp", 801L, "billno", "PAE-1");
        Date end = HRDateTimeUtils.addDay(new Date(), 10);

        ParttimeServiceHelper.batchEndParttime(1080L, end,
                Arrays.asList(file(311L, 801L), file(312L, 802L)));

        DynamicObject[] ends = endBills.query("", new QFilter[0], "id");
        assertEquals(2, ends.length);
        DynamicObject redated = endBills.queryOne(existing.getPkValue());
        assertTrue(HRDateTimeUtils.dayEquals(end, redated.getDate("enddate")));
        // The effect date is the day after the end date: an end on the 20th takes effect on the
        // 21st.
        assertTrue(HRDateTimeUtils.dayEquals(HRDateTimeUtils.addDay(end, 1), redated.getDate("effectdate")));
        assertFalse(endBills.query("", new QFilter("bdepemp", "=", 802L).toArray())[0].getBoolean("isend"));
        String out = published();
        assertFalse(out.contains("hpfs_perchg_queue"), out);
        assertTrue(out.contains("[MQ hr/hpfs_chgrecord_queue]"), out);
    }

    @Test
    void pt2SpreadsheetMarksFailedFilesAndNamesThePositionMode() {
        Map<String, Object> ok = file(311L, 801L);
        ok.put("name", "张三");
        ok.put("apositiontype", "1");
        Map<String, Object> bad = file(312L, 802L);
        bad.put("apositiontype", "9");
        // File 312 is in failMap, so its row is marked failed with that text. Its unknown mode 9
        // leaves the mode column null, while mode 1 on the other row reads as 岗位.
        Map<Long, String> failMap = Collections.singletonMap(312L, "已有终止单");

        List<Map<String, Object>> rows = ParttimeServiceHelper.buildExceportInfo(failMap, Arrays.asList(ok, bad));

        assertEquals("成功", rows.get(0).get("validate.result"));
        assertEquals("岗位", rows.get(0).get("empposrel.apositiontype"));
        assertEquals("失败", rows.get(1).get("validate.result"));
        assertEquals("已有终止单", rows.get(1).get("validate.description"));
        assertEquals(null, rows.get(1).get("empposrel.apositiontype"));
        Map<String, String> heads = ParttimeServiceHelper.getExcelHeads();
        // Every row carries exactly the head keys, so each value lines up with a column.
        assertEquals(heads.keySet(), new HashSet<>(rows.get(0).keySet()));
        // The file name is trimmed and placed under /export/ with a .xlsx suffix.
        String url = ParttimeServiceHelper.getExcelUrl(" 兼职终止结果 ", rows, ParttimeServiceHelper.getExcelExportHeads(heads));
        assertEquals("/export/兼职终止结果.xlsx", url);
    }

    @Test
    void pt5ApplyBillsFailTheTerminateCheckUnlessInFlowAndInProcess() {
        // saveApply takes billstatus, then parttimestatus. The returned set holds the failures. B
        // with 0 and C with 0 pass, A and F fail, and C with parttimestatus 1 fails.
        long draft = saveApply("A", "0");
        long submitted = saveApply("B", "0");
        long already = saveApply("C", "1");
        long discarded = saveApply("F", "0");
        long approvedInProcess = saveApply("C", "0");

        assertEquals(new HashSet<>(Arrays.asList(draft, already, discarded)),
                ParttimeServiceHelper.validateTerminateFlow(new Object[]{draft, submitted, already, discarded, approvedInProcess}));
    }

    private long saveApply(String billstatus, String parttimestatus) {
        return row("hdm_parttimeapplybill", "billstatus", billstatus, "parttimestatus", parttimestatus).getLong("id");
    }

    @Test
    void pt10PromptNamesThePersonTheDispatchNumberAndTheNonBlankAppointment() {
        DynamicObject bill = applyBills.generateEmptyDynamicObject();
        bill.set("person", row("hrpi_person", "id", 401L, "name", "张三"));
        bill.set("appdispatchnum", "HR-7");
        DynamicObject appoint = new HRBaseServiceHelper("hrpi_appointremoverel").generateEmptyDynamicObject();
        appoint.set("company", row("haos_adminorg", "id", 11L, "name", "公司A"));
        appoint.set("adminorgvid", row("haos_adminorg", "id", 12L, "name", " "));
        appoint.set("positionvid", row("haos_position", "id", 13L, "name", "岗位B"));

        // The admin org with a blank name is left out, so the appointment reads company/position.
        // The prompt also quotes the person and the dispatch number.
        assertEquals("系统检测到员工“张三”已有基于发文文号“HR-7”任命信息，确认根据该任命信息进行兼职申请？\r\n任命信息：公司A/岗位B",
                ParttimeServiceHelper.getAppDispatchNumChangeTip(appoint, bill));
    }
}
