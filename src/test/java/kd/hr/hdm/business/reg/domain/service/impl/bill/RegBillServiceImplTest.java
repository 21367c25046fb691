/*
 * Drives the regularisation bill service through submit, approval outcomes, rejection, send-back,
 * termination, form guards, lookups and effect-date checks. Each test clears the store, seeds
 * employees with RegTestData.employee, and builds bills with bill(), which also saves an employee
 * file whose id is the employee id plus 200 (901 for employee 701). The service updates the bill
 * in place and writes process and trace rows, which processStatus and rows read back. Tests that
 * set a file's enddate load file 901 directly, so they depend on that id rule.
 */
package kd.hr.hdm.business.reg.domain.service.impl.bill;

import static kd.hr.hdm.business.StoreRows.row;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.count;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.printed;
import static kd.hr.hdm.business.reg.RegTestData.day;
import static kd.hr.hdm.business.reg.RegTestData.employee;
import static kd.hr.hdm.business.reg.RegTestData.ermanfile;
import static kd.hr.hdm.business.reg.RegTestData.load;
import static kd.hr.hdm.business.reg.RegTestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.SimpleFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.reg.domain.service.bill.IPersonAboutService;
import kd.hr.hdm.business.reg.domain.service.bill.IRegBillService;
import kd.hr.hdm.common.reg.enums.RegBillServiceEnum;

/**
 * Jobs RG3 (workflow of a reg bill), RG6 (termination, guards, lock) and RG15 (query methods)
 * through IRegBillService.getInstance().
 */
class RegBillServiceImplTest {

    /**
     * The service singleton is shared; its state comes from the store, which is reset before each
     * test.
     */
    private final IRegBillService service = IRegBillService.getInstance();

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
    }

    /**
     * Test pairs are appended after the base pairs, so they override defaults such as regcategory
     * 1010; dates are preactualdate ten days ahead and entrydate 170 days back.
     */
    private DynamicObject bill(long id, long employee, long person, Object... more) {
        Object[] base = {"id", id, "billno", "REG-" + id, "bemployee", employee, "person", person,
                "ermanfile", ermanfile(employee + 200, employee, person, "员工" + employee),
                "preactualdate", day(10), "entrydate", day(-170), "regcategory", 1010L};
        Object[] all = new Object[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return row("hdm_regbasebill", all);
    }

    /**
     * Gives the status of the first process row for the employee, or null when none exists.
     */
    private static String processStatus(long employee) {
        DynamicObject[] process = rows("hdm_regprocess", "bemployee", employee);
        return process.length == 0 ? null : process[0].getString("regstatus");
    }

    @Test
    void submitThenApproveRegularisesTheEmployee() {
        employee(701, 801, 1020, "试用");
        DynamicObject regBill = bill(601, 701, 801, "billstatus", "A", "regcomment", 1010L, "regcategory", 1010L,
                "effectdate", day(0), "affaction", 4001L);
        // The change rule for action 4001 names before-status 3001, which approval copies into the
        // bill's laborrelstatus.
        row("hpfs_chgrule", "chgaction", 4001L, "beforelaborrelstatus", List.of(row("hbss_laborrelstatus", "id", 3001L)));
        // Submitting sets bill and process to 1020 and records a 1030 trace.
        service.executeSubmit(new DynamicObject[]{regBill});
        assertEquals("1020", regBill.getString("regstatus"));
        assertEquals("1020", processStatus(701));
        DynamicObject[] traces = rows("hdm_regtrace", "bemployee", 701L);
        assertEquals("1030", traces[0].getString("type"));

        // Comment 1010 with effectdate today makes approval finish the bill as "C" and regularise
        // it to 1040.
        service.executeAuditPassed(regBill);
        assertEquals("C", regBill.getString("billstatus"));
        assertEquals("1040", regBill.getString("regstatus"));
        assertEquals("1040", processStatus(701));
        assertEquals(3001L, regBill.getLong("laborrelstatus.id"));
    }

    @Test
    void traceRecordsThePersonOfTheBill() {
        employee(701, 801, 1020, "试用");
        DynamicObject regBill = bill(601, 701, 801, "billstatus", "A");
        service.executeSubmit(new DynamicObject[]{regBill});
        DynamicObject trace = rows("hdm_regtrace", "bemployee", 701L)[0];
        // The trace takes its person from the bill, 801.
        assertEquals(801L, trace.getLong("person"));
    }

    @Test
    void approvalOutcomesByCommentAndCategory() {
        employee(701, 801, 1020, "试用");
        employee(702, 802, 1020, "试用");
        // Comment 1020 postpones under category 1030 (status 1010, trace 1060) and rejects under
        // category 1010 (status 1050).
        DynamicObject postpone = bill(601, 701, 801, "billstatus", "D", "regcomment", 1020L, "regcategory", 1030L);
        DynamicObject reject = bill(602, 702, 802, "billstatus", "D", "regcomment", 1020L, "regcategory", 1010L);
        service.executeAuditPassed(new DynamicObject[]{postpone, reject});
        assertEquals("1010", postpone.getString("regstatus"));
        assertEquals("1060", rows("hdm_regtrace", "bemployee", 701L)[0].getString("type"));
        assertEquals("1050", reject.getString("regstatus"));
        assertEquals("1050", processStatus(702));

        // An effect date five days ahead gives 1030 instead of 1040.
        DynamicObject later = bill(603, 702, 802, "billstatus", "D", "regcomment", 1010L, "effectdate", day(5));
        service.executeAuditPassed(later);
        assertEquals("1030", later.getString("regstatus"));

        // A passed bill with no effect date throws this exception instead of changing status.
        DynamicObject noDate = bill(604, 702, 802, "billstatus", "D", "regcomment", 1010L);
        KDBizException e = assertThrows(KDBizException.class, () -> service.executeAuditPassed(noDate));
        assertEquals("转正申请提交并生效操作异常。", e.getMessage());
    }

    @Test
    void approvalOfAQuitEmployeeRejectsAndTerminates() {
        employee(701, 801, 1040, "离职");
        DynamicObject regBill = bill(601, 701, 801, "billstatus", "D", "regcomment", 1010L, "effectdate", day(0));
        // File 901 belongs to employee 701 (701 + 200); an end date three days ago plus status
        // class 1040 marks the employee as quit.
        DynamicObject file = new HRBaseServiceHelper("hspm_ermanfile").queryOne(901L);
        file.set("enddate", day(-3));
        new HRBaseServiceHelper("hspm_ermanfile").saveOne(file);
        // For the quit employee, approval turns into rejection: status 1050, termuser 1, a quit
        // reason and a 1080 trace.
        service.executeAuditPassed(regBill);
        assertEquals("1050", regBill.getString("regstatus"));
        assertEquals(1L, regBill.getLong("termuser"));
        assertTrue(regBill.getString("termreason").startsWith("该员工已成功离职"));
        assertEquals("1050", processStatus(701));
        assertEquals("1080", rows("hdm_regtrace", "bemployee", 701L)[0].getString("type"));
    }

    @Test
    void notPassedAndSendBackReturnTheEmployeeToWaiting() {
        employee(701, 801, 1020, "试用");
        DynamicObject regBill = bill(601, 701, 801, "billstatus", "D", "regstatus", "1020");
        // Not passing stores the bill as "E", puts it back to 1010 and records a 1080 trace.
        service.executeAuditNotPassed(new DynamicObject[]{regBill});
        DynamicObject stored = load("hdm_regbasebill", 601);
        assertEquals("E", stored.getString("billstatus"));
        assertEquals("1010", stored.getString("regstatus"));
        assertEquals("1080", rows("hdm_regtrace", "bemployee", 701L)[0].getString("type"));

        // Sending back to submit stores "G" and leaves the process at 1010.
        service.executeAuditToSubmit(new DynamicObject[]{regBill});
        assertEquals("G", load("hdm_regbasebill", 601).getString("billstatus"));
        assertEquals("1010", processStatus(701));
    }

    @Test
    void batchApprovalSyncsRegularisedEmployeesThatHaveALabourStatus() {
        employee(701, 801, 1020, "试用");
        row("hdm_regprocess", "bemployee", 701L, "person", 801L, "regstatus", "1020");
        // The bill already carries laborrelstatus 3001, so no change rule is seeded.
        DynamicObject regBill = bill(601, 701, 801, "billstatus", "D", "regcomment", 1010L, "effectdate", day(0),
                "laborrelstatus", 3001L);
        service.batchExecuteAuditPassed(new DynamicObject[]{regBill});
        assertEquals("1040", regBill.getString("regstatus"));
        assertEquals("1040", processStatus(701));
    }

    @Test
    void batchApprovalKeepsQuitEmployeesRejected() {
        employee(701, 801, 1040, "离职");
        employee(702, 802, 1020, "试用");
        DynamicObject quitBill = bill(601, 701, 801, "billstatus", "D", "regcomment", 1010L, "effectdate", day(0));
        DynamicObject file = new HRBaseServiceHelper("hspm_ermanfile").queryOne(901L);
        file.set("enddate", day(-3));
        new HRBaseServiceHelper("hspm_ermanfile").saveOne(file);
        DynamicObject regBill = bill(602, 702, 802, "billstatus", "D", "regcomment", 1010L, "effectdate", day(0));
        // Each bill in the batch is judged on its own: the quit employee's bill is rejected while
        // the other employee is regularised.
        service.batchExecuteAuditPassed(new DynamicObject[]{quitBill, regBill});
        assertEquals("1050", quitBill.getString("regstatus"));
        assertEquals("1050", processStatus(701));
        assertEquals("1040", processStatus(702));
    }

    @Test
    void terminateAbandonsTheBillAndResetsTheEmployee() {
        employee(701, 801, 1020, "试用");
        DynamicObject temp = bill(600, 701, 801, "billstatus", "A");
        // A bill still in "A" cannot be terminated; the "D" bill at 1020 can.
        assertFalse(service.terminateValidate(temp));
        DynamicObject regBill = bill(601, 701, 801, "billstatus", "D", "regstatus", "1020");
        assertTrue(service.terminateValidate(regBill));
        // Termination stores billstatus and auditstatus "F" and returns bill and process to 1010.
        service.doTerminateProcess(regBill);
        DynamicObject stored = load("hdm_regbasebill", 601);
        assertEquals("F", stored.getString("billstatus"));
        assertEquals("F", stored.getString("auditstatus"));
        assertEquals("1010", stored.getString("regstatus"));
        assertEquals("1010", processStatus(701));
        assertEquals("1080", rows("hdm_regtrace", "bemployee", 701L)[0].getString("type"));

        // The process instance is found by the bill id as text, and openhrssc is switched on for
        // the task step.
        row("wf_processinstance", "id", 9601L, "businesskey", "601");
        row("hbp_basedataconfig", "openhrssc", Boolean.TRUE);
        // The output printed during the call must contain the task-termination line for bill 601
        // exactly once.
        String printed = printed(() -> assertTrue(service.terminateWorkFlow(regBill)));
        assertTrue(load("wf_processinstance", 9601).getBoolean("abandoned"));
        assertEquals(1, count(printed, "[hstc terminateOrDeleteTask] entity=hdm_regbasebill billIds=[601]"));

        DynamicObject pending = bill(602, 701, 801, "billstatus", "C", "regstatus", "1030");
        DynamicObject passed = bill(603, 701, 801, "billstatus", "C", "regstatus", "1040");
        // Refused ids are grouped by regstatus: 603 under "1040", and the "A" bill, which has no
        // regstatus, under the null key.
        Map<String, List<Long>> refused = service.terminateBatchValidate(new DynamicObject[]{pending, passed, temp});
        assertEquals(List.of(603L), refused.get("1040"));
        assertEquals(1, refused.get(null).size());
    }

    @Test
    void formGuardsAndTheInProcessCheckInTheTransaction() {
        // An empty plugin with a view gives the guards a place to post error notifications.
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        SimpleFormView view = new SimpleFormView(null, null);
        plugin.setView(view);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new Object());
        // Deleting is allowed only for status "A", so "B" is cancelled with an error.
        service.beforeValidateDelete(plugin, args, "B");
        assertTrue(args.isCancel());
        assertEquals("只能删除单据状态为“暂存”的单据。", view.getErrorNotifications().get(0));

        BeforeDoOperationEventArgs unsubmit = new BeforeDoOperationEventArgs(new Object());
        // Unsubmitting an "A" bill is cancelled, and the message is added as the second
        // notification.
        service.beforeValidateUnSubmit(plugin, unsubmit, "A");
        assertTrue(unsubmit.isCancel());
        assertTrue(view.getErrorNotifications().get(1).contains("当前单据为“暂存”"));

        employee(701, 801, 1020, "试用");
        bill(601, 701, 801, "billstatus", "B");
        DynamicObject second = bill(602, 701, 801, "billstatus", "A");
        // Bill 601 in status "B" for the same employee blocks the new one; the message quotes the
        // file name "员工701" and billno REG-601.
        KDBizException e = assertThrows(KDBizException.class, () -> service.beforeBeginTransactionValidateProcessIn(second));
        assertEquals("检测到“员工701”存在其他的转正事务，单据编号为“REG-601”，不可重复发起；", e.getMessage());
    }

    @Test
    void billAndPersonLookups() {
        bill(601, 701, 801, "billstatus", "B");
        bill(602, 701, 801, "billstatus", "E");
        bill(603, 702, 802, "billstatus", "C");
        DynamicObject[] inProcess = service.queryBillInProcess(List.of(701L, 702L), "id,billno");
        // Two of the three bills count as in process.
        assertEquals(2, inProcess.length);
        Map<String, Object> params = new HashMap<>();
        params.put("bemployee", List.of(701L));
        assertEquals(2, service.queryRegBill(params, "id").length);
        // Empty parameters return nothing rather than every bill.
        assertEquals(0, service.queryRegBill(new HashMap<>(), "id").length);
        assertEquals(1, service.query("id", new QFilter[]{new QFilter("billstatus", "=", "C")}).length);

        IPersonAboutService person = IPersonAboutService.getInstance();
        assertTrue(person.batchBuildPersonChangeParams(List.of()).isEmpty());
        // An employee id with no stored employee raises an error instead of returning empty data.
        KDBizException e = assertThrows(KDBizException.class, () -> person.getLabStatusByEmpId(List.of(709L)));
        assertEquals("获取人员数据失败，请联系管理员。", e.getMessage());
        employee(701, 801, 1040, "离职");
        employee(702, 802, 1020, "试用");
        // Only employee 701, with status class 1040, is reported as already quit.
        assertEquals(List.of(701L), person.getIdsOfQuitAlready(person.getLabStatusByEmpId(List.of(701L, 702L))));
        row("hrpi_trialperiod", "id", 11L, "employee", 701L, "iscurrentversion", true, "datastatus", "1");
        row("hrpi_trialperiod", "id", 12L, "employee", 701L, "iscurrentversion", "0", "datastatus", "1");
        // Only row 11 is flagged current; the string "0" leaves row 12 out.
        assertEquals(List.of(11L), person.buildTrailsPKs(701L, "hrpi_trialperiod"));
    }

    @Test
    void effectDateChecks() {
        Map<String, List<String>> errors = new HashMap<>();
        // Both lists exist beforehand because the check appends to them; the tests read them back
        // with the keys "error" and "warning".
        errors.put(RegBillServiceEnum.ERROR.getCode(), new ArrayList<>());
        errors.put(RegBillServiceEnum.WARNING.getCode(), new ArrayList<>());
        DynamicObject inAdvance = bill(601, 701, 801, "regcategory", 1020L, "effectdate", day(10));
        // Category 1020 needs an effect date before the planned date, but both are day(10), so an
        // error is added and true returned.
        assertTrue(service.doValidateEffectDateAndPreActualDate(inAdvance, errors, false));
        assertEquals("如果员工提前转正，实际转正日期需早于预转正日期，请重新选择。", errors.get("error").get(0));

        errors.get("error").clear();
        // An effect date 200 days back is before the entry date 170 days back.
        DynamicObject beforeEntry = bill(602, 701, 801, "regcategory", 1010L, "effectdate", day(-200));
        assertTrue(service.doValidateEffectDateAndPreActualDate(beforeEntry, errors, false));
        assertEquals("实际转正日期应晚于或等于入职日期，请重新选择。", errors.get("error").get(0));

        errors.get("error").clear();
        // Extending to 180 days is not accepted as longer than the original six months.
        DynamicObject postpone = bill(603, 701, 801, "regcategory", 1030L, "probation", 6, "probationunit", "month",
                "probationex", 180, "probationunitex", "day");
        assertTrue(service.doValidateEffectDateAndPreActualDate(postpone, errors, false));
        assertEquals("延长试用期需大于原试用期“6个月”。", errors.get("error").get(0));

        errors.get("error").clear();
        DynamicObject late = bill(604, 701, 801, "regcategory", 1010L, "effectdate", day(20));
        // An effect date of day(20), after the planned day(10), gives only a warning, and the
        // method returns false.
        assertFalse(service.doValidateEffectDateAndPreActualDate(late, errors, false));
        assertEquals(1, errors.get("warning").size());
    }
}
