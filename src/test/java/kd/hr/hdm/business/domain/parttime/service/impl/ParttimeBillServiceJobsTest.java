/*
 * Tests the part-time bill services against the in-memory store and a simple form view. Covered
 * areas are quit notices that stop an employee's apply bills and the audit-pass step that creates
 * dark positions and replaces business ids. Also covered are approvers read from charge persons,
 * the withdraw pre-check, and the batch-bill delete. Each test stores bills through applyBills,
 * calls one method of IParttimeBillService or IParttimeBatchService, then reads the bills back or
 * inspects what the view recorded.
 */
package kd.hr.hdm.business.domain.parttime.service.impl;

import static kd.hr.hdm.business.StoreRows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.SimpleDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.SimpleFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hdm.business.domain.parttime.service.IParttimeBatchService;
import kd.hr.hdm.business.domain.parttime.service.IParttimeBillService;

/** PT6 (quit notice), PT7 (audit pass, approvers, withdraw check, save), PT8 (batch bill service). */
class ParttimeBillServiceJobsTest {

    /**
     * Used both to save the test bills and to read them back after a service call.
     */
    private final HRBaseServiceHelper applyBills = new HRBaseServiceHelper("hdm_parttimeapplybill");

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
    }

    /**
     * billstatus and auditstatus get the same value. The id generated by the store is returned.
     */
    private long saveApply(long employeeId, String billstatus, String parttimestatus) {
        DynamicObject bill = applyBills.generateEmptyDynamicObject();
        bill.set("primaryemployee", employeeId);
        bill.set("billstatus", billstatus);
        bill.set("auditstatus", billstatus);
        bill.set("parttimestatus", parttimestatus);
        return applyBills.saveOne(bill).getLong("id");
    }

    private DynamicObject stored(long id) {
        return applyBills.queryOne(id);
    }

    // ---- PT6 ----

    @Test
    void pt6QuitNoticeStopsTheEmployeesBillsByStatus() {
        // Employee 501 gets bills in each status, including approved bills still in process
        // (parttimestatus 0) and already in force (1). Employee 502's draft must stay untouched.
        long draft = saveApply(501L, "A", "0");
        long submitted = saveApply(501L, "B", "0");
        long approvedInProcess = saveApply(501L, "C", "0");
        long approvedAlready = saveApply(501L, "C", "1");
        long rejected = saveApply(501L, "E", "0");
        long otherEmployee = saveApply(502L, "A", "0");
        Map<String, Object> notice = new HashMap<>();
        notice.put("employee_id", 501L);
        // 1040 is the labour-relation status each stopped bill should record as blaborrelstatus.
        notice.put("alaborrelstatus_id", 1040L);

        Map<String, Object> result = IParttimeBillService.getInstance().dealQuitMessage(notice);

        assertEquals(Boolean.TRUE, result.get("success"));
        DynamicObject a = stored(draft);
        // A draft is closed outright: billstatus and auditstatus go to F, parttimestatus to -1,
        // and the notice's status 1040 is recorded.
        assertEquals("F", a.getString("billstatus"));
        assertEquals("F", a.getString("auditstatus"));
        assertEquals("-1", a.getString("parttimestatus"));
        assertEquals(1040L, a.getLong("blaborrelstatus"));
        // A submitted bill gets billstatus F but keeps parttimestatus 0.
        assertEquals("F", stored(submitted).getString("billstatus"));
        assertEquals("0", stored(submitted).getString("parttimestatus"));
        // An approved bill still in process keeps billstatus C but gets auditstatus F and
        // parttimestatus -1.
        assertEquals("-1", stored(approvedInProcess).getString("parttimestatus"));
        assertEquals("F", stored(approvedInProcess).getString("auditstatus"));
        assertEquals("C", stored(approvedInProcess).getString("billstatus"));
        // An approved bill already in force (1) and a rejected bill (E) are left as they were.
        assertEquals("1", stored(approvedAlready).getString("parttimestatus"));
        assertEquals("C", stored(approvedAlready).getString("auditstatus"));
        assertEquals("E", stored(rejected).getString("billstatus"));
        assertEquals("A", stored(otherEmployee).getString("billstatus"));
    }

    @Test
    void pt6NoticeWithoutEmployeeOrStatusIsRefusedAndChangesNothing() {
        long draft = saveApply(501L, "A", "0");
        Map<String, Object> notice = new HashMap<>();
        notice.put("alaborrelstatus_id", 1040L);
        // Without employee_id the notice is refused with "request param error". Without
        // alaborrelstatus_id it is refused too, and in neither case does the stored draft change.
        Map<String, Object> result = IParttimeBillService.getInstance().dealQuitMessage(notice);
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("request param error", result.get("msg"));
        notice.put("employee_id", 501L);
        notice.remove("alaborrelstatus_id");
        assertEquals(Boolean.FALSE, IParttimeBillService.getInstance().dealQuitMessage(notice).get("success"));
        assertEquals("A", stored(draft).getString("billstatus"));
    }

    // ---- PT7 ----

    private DynamicObject effectiveBill(long employeeId, String mode, Date effectDate) {
        // Posting mode "2" gets job 71 (boid 70). Mode "0" gets standard position 81 (boid 80)
        // whose job is 72. Any other mode gets position 91 (boid 90). The person id is employee id
        // + 1000 and the department is 61.
        DynamicObject bill = applyBills.generateEmptyDynamicObject();
        bill.set("billno", "PT-" + employeeId + mode);
        bill.set("effectdate", effectDate);
        bill.set("primaryemployee", row("hrpi_employee", "id", employeeId));
        bill.set("person", row("hrpi_person", "id", employeeId + 1000));
        bill.set("aadminorg", row("haos_adminorg", "id", 61L));
        bill.set("apositiontype", mode);
        bill.set("parttimestatus", "0");
        if ("2".equals(mode)) {
            bill.set("bjob", row("haos_job", "id", 71L, "boid", 70L));
        } else if ("0".equals(mode)) {
            bill.set("astdposition", row("haos_stdposition", "id", 81L, "boid", 80L, "job", row("haos_job", "id", 72L, "boid", 70L)));
        } else {
            bill.set("aposition", row("haos_position", "id", 91L, "boid", 90L, "job", 73L));
        }
        applyBills.saveOne(bill);
        return bill;
    }

    @Test
    void pt7AuditPassFillsDarkPositionsDropsQuitEmployeesAndStoresBusinessIds() {
        DynamicObject byJob = effectiveBill(501L, "2", new Date());
        DynamicObject byStdPosition = effectiveBill(502L, "0", new Date());
        DynamicObject quit = effectiveBill(503L, "1", new Date());
        DynamicObject future = effectiveBill(504L, "1", HRDateTimeUtils.addDay(new Date(), 5));
        // employees and their labour-relation status class (1040: quit)
        row("hrpi_employee", "id", 501L, "labrelstatuscls", 1010L);
        row("hrpi_employee", "id", 502L, "labrelstatuscls", 1010L);
        // Only 503 is in class 1040; its laborrelstatus 3005 is what its dropped bill should
        // record.
        row("hrpi_employee", "id", 503L, "labrelstatuscls", 1040L, "laborrelstatus", 3005L);
        row("hrpi_employee", "id", 504L, "labrelstatuscls", 1010L);

        DynamicObject[] effective = IParttimeBillService.getInstance()
                .auditPassEvent(new DynamicObject[]{byJob, byStdPosition, quit, future});

        // Only bills effective today of employees outside class 1040 come back. 503 is dropped for
        // its class and 504 because its effect date is five days ahead.
        assertEquals(Arrays.asList(byJob, byStdPosition), Arrays.asList(effective));
        DynamicObject[] darkPositions = new HRBaseServiceHelper("haos_position")
                .query("", new QFilter("isdark", "=", Boolean.TRUE).toArray(), "id");
        // One dark position is created per returned bill, matched to the bills in their order.
        assertEquals(2, darkPositions.length);
        DynamicObject job = stored(byJob.getLong("id"));
        assertEquals(darkPositions[0].getLong("id"), job.getLong("aposition"));
        // The job bill stores boid 70 of its job. The standard-position bill stores boid 80 of its
        // standard position and id 72 of that position's job.
        assertEquals(70L, job.getLong("bjob"));
        DynamicObject std = stored(byStdPosition.getLong("id"));
        assertEquals(darkPositions[1].getLong("id"), std.getLong("aposition"));
        assertEquals(80L, std.getLong("astdposition"));
        assertEquals(72L, std.getLong("bjob"));
        DynamicObject quitBill = stored(quit.getLong("id"));
        // The quit bill is stopped with 503's laborrelstatus 3005 and keeps position 91. The
        // future bill also keeps 91, so neither gets a dark position.
        assertEquals("-1", quitBill.getString("parttimestatus"));
        assertEquals(3005L, quitBill.getLong("blaborrelstatus"));
        assertEquals(91L, quitBill.getLong("aposition"));
        assertEquals(91L, stored(future.getLong("id")).getLong("aposition"));
    }

    @Test
    void pt7JobBillTakesTheJobVersionOfItsEffectDate() {
        DynamicObject bill = applyBills.generateEmptyDynamicObject();
        bill.set("apositiontype", "2");
        bill.set("effectdate", HRDateTimeUtils.addDay(new Date(), -1));
        bill.set("bjob", row("haos_job", "id", 902L, "boid", 900L));

        IParttimeBillService.getInstance().changeBoIdToVId(bill);

        // With an effect date of yesterday, the job id 902 stays instead of being replaced by boid
        // 900.
        assertEquals(902L, bill.getLong("bjob"));
    }

    @Test
    void pt7FailedDarkPositionAnswerLeavesTheBillsPositionsAlone() {
        DynamicObject bill = effectiveBill(501L, "2", new Date());
        Map<String, Object> failed = new HashMap<>();
        failed.put("code", 500);
        failed.put("ErrMsg", "no position");
        IParttimeBillService.getInstance().fillTheDarkPosition(new DynamicObject[]{bill}, failed);
        // A code of 500 in the answer leaves aposition unset.
        assertNull(bill.get("aposition"));
        List<Map<String, Object>> requests = IParttimeBillService.getInstance().createReqList(new DynamicObject[]{bill});
        // The request carries the job's boid 70, department 61 and person id 1501, that is
        // employee 501 + 1000.
        assertEquals(70L, requests.get(0).get("job"));
        assertEquals(61L, requests.get(0).get("org"));
        assertEquals(1501L, requests.get(0).get("user"));
    }

    @Test
    void pt7ApproversComeFromTheOrgsChargePersons() {
        HRBaseServiceHelper charges = new HRBaseServiceHelper("hrpi_chargeperson");
        DynamicObject charge = charges.generateEmptyDynamicObject();
        charge.set("adminorg", 61L);
        charge.set("person", 401L);
        charges.saveOne(charge);

        // Charge person 401 of org 61 comes back keyed by org and as a flat list. Org 62 has none,
        // and an empty input gives an empty result.
        assertEquals(Collections.singletonMap(61L, Collections.singletonList(401L)),
                IParttimeBillService.getInstance().invokeGetSuperiorByRole(Collections.singletonList(61L)));
        assertEquals(Collections.singletonList(401L),
                IParttimeBillService.getInstance().getOrgChargers(Collections.singletonList(61L)));
        assertTrue(IParttimeBillService.getInstance().getOrgChargers(Collections.singletonList(62L)).isEmpty());
        assertTrue(IParttimeBillService.getInstance().getLeaderByRuleFromHRPI(Collections.emptyList()).isEmpty());
    }

    /**
     * Binds an empty plugin to the view, so errors, confirmations and invoked operations land
     * where the test can read them.
     */
    private static AbstractFormPlugin pluginOn(SimpleFormView view) {
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);
        return plugin;
    }

    private SimpleFormView view() {
        return new SimpleFormView(new SimpleDataModel(applyBills.generateEmptyDynamicObject()), new FormShowParameter());
    }

    @Test
    void pt7WithdrawOfADraftIsRefusedNamingItsStatus() {
        SimpleFormView view = view();
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate("unsubmit"));
        // Status A is refused: the operation is cancelled and the error names the current status.
        IParttimeBillService.getInstance().beforeValidateUnSubmit(pluginOn(view), args, "A");
        assertTrue(args.isCancel());
        assertEquals("只能撤销单据状态为“已提交”“审批中”的单据，当前单据为“暂存”，不能撤销。", view.getErrorNotifications().get(0));
    }

    @Test
    void pt7WithdrawOfASubmittedBillAsksOnceThenGoesOn() {
        SimpleFormView view = view();
        FormOperate operate = new FormOperate("unsubmit");
        BeforeDoOperationEventArgs first = new BeforeDoOperationEventArgs(operate);
        // Status B cancels the first call and asks for one confirmation.
        IParttimeBillService.getInstance().beforeValidateUnSubmit(pluginOn(view), first, "B");
        assertTrue(first.isCancel());
        assertEquals(1, view.getConfirmations().size());

        // With afterconfirm set on the shared operate, the second call, here with status D, is not
        // cancelled. It adds no confirmation and no error.
        operate.getOption().setVariableValue("afterconfirm", "true");
        BeforeDoOperationEventArgs second = new BeforeDoOperationEventArgs(operate);
        IParttimeBillService.getInstance().beforeValidateUnSubmit(pluginOn(view), second, "D");
        assertFalse(second.isCancel());
        assertEquals(1, view.getConfirmations().size());
        assertTrue(view.getErrorNotifications().isEmpty());
    }

    // ---- PT8 ----

    @Test
    void pt8DeleteOfABatchBillInvokesTheDeleteOperation() {
        SimpleFormView view = view();
        IParttimeBatchService.getInstance().beforeValidateDelete(pluginOn(view),
                new BeforeDoOperationEventArgs(new FormOperate("delete")), "B");
        // For a batch bill in status B, the pre-check invokes the delete operation through the
        // view exactly once.
        assertEquals(Collections.singletonList("delete"), view.getInvokedOperations());
    }
}
