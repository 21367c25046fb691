/*
 * Tests the checks run before a reg application is saved, submitted or revoked, singly and in
 * batches, plus the guard and import checks for probation key events. Each test starts from an
 * empty store and seeds employees, employment files, people and bills with the shared helpers. It
 * then asserts either the first error title returned for a bill or the message written into each
 * row's validate context. Errors come back keyed by bill id and then by "error", or by bill number
 * in the batch path. Otherwise they are recorded on the DataValidate or ValidateContext objects
 * the caller passes in.
 */
package kd.hr.hdm.business.reg.validator;

import static kd.hr.hdm.business.StoreRows.row;
import static kd.hr.hdm.business.reg.RegTestData.day;
import static kd.hr.hdm.business.reg.RegTestData.employee;
import static kd.hr.hdm.business.reg.RegTestData.ermanfile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.domain.transfer.entity.ValidateContext;
import kd.hr.hdm.business.reg.domain.service.bill.IRegBillService;
import kd.hr.hdm.business.reg.domain.service.validate.IBatchRegApplyValidateService;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.parttime.entity.DataValidateBuilder;
import kd.hr.hdm.common.parttime.enums.ValidateRangeEnum;
import kd.hr.hdm.common.parttime.model.ValidateContentDTO;
import kd.hr.hdm.common.transfer.enums.TransferOperateTypeEnum;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;

/**
 * Jobs RG1 (single reg application checks), RG2 (batch rows and batch
 * pre-check) and RG14 (key-event guard and key-event import).
 */
class RegValidatorTest {

    @BeforeEach
    void setUp() {
        // Bills for the same employees recur across tests, so leftover rows would trip the
        // duplicate-affair check in later tests.
        HRBaseServiceHelper.clearStore();
    }

    /**
     * Saves the bill and returns it. Its employment file id is employee + 200, so employee 701
     * gets file 901 and 702 gets 902, which later tests query and reference by those ids. The bill
     * has category 1010, an expected date 10 days ahead and an entry date 170 days back.
     */
    private static DynamicObject bill(long id, long employee, long person, String billStatus) {
        return row("hdm_regbasebill", "id", id, "billno", "REG-" + id, "bemployee", employee, "person", person,
                "ermanfile", ermanfile(employee + 200, employee, person, "员工" + employee), "billstatus", billStatus,
                "regcategory", 1010L, "preactualdate", day(10), "entrydate", day(-170));
    }

    /**
     * Works only for a bill that has at least one error. A bill that passes is absent from the
     * result, as 603 shows, so get(billId) would return null here and the chained calls would
     * throw.
     */
    private static String firstError(Map<Long, Map<String, List<ValidateContentDTO>>> result, long billId) {
        return result.get(billId).get("error").get(0).getTitle();
    }

    @Test
    void singleApplicationChecks() {
        // Employee 702 is seeded with the 离职 (left) status, which yields the resignation error
        // below.
        employee(701, 801, 1020, "试用");
        employee(702, 802, 1040, "离职");
        employee(703, 803, 1020, "试用");
        List<DynamicObject> bills = List.of(bill(601, 701, 801, "B"), bill(602, 702, 802, "A"), bill(603, 703, 803, "A"));
        // Bill 601 is in status B, which the submit check refuses, and 602 is in status A but
        // belongs to an employee who has left. Bill 603 passes, so it has no key at all in the
        // result.
        Map<Long, Map<String, List<ValidateContentDTO>>> result =
                RegApplyValidatorHelper.regApplyValidate(bills, "operate_event", false, false, false);
        assertEquals("只能提交单据状态为“暂存”和“待重新提交”的单据。", firstError(result, 601));
        assertEquals("该员工离职，导致无法继续发起转正申请。", firstError(result, 602));
        assertFalse(result.containsKey(603L));
    }

    @Test
    void applicationChecksOfInProcessBillsAndChangedFile() {
        employee(701, 801, 1020, "试用");
        employee(702, 802, 1020, "试用");
        // Bill 600 is saved in status B for the same employee as 601, so validating 601 reports
        // 600 as an in-process affair. The message names both bill numbers.
        bill(600, 701, 801, "B");
        DynamicObject second = bill(601, 701, 801, "A");
        DynamicObject changed = bill(602, 702, 802, "A");
        // File 902 is employee 702's file by the employee + 200 rule. Marking it non-current and
        // saving a new current file 999 leaves bill 602 pointing at an outdated file, which gives
        // the changed-employment error.
        DynamicObject oldFile = new HRBaseServiceHelper("hspm_ermanfile").queryOne(902L);
        oldFile.set("iscurrentversion", "0");
        new HRBaseServiceHelper("hspm_ermanfile").saveOne(oldFile);
        ermanfile(999, 702, 802, "员工702");
        Map<Long, Map<String, List<ValidateContentDTO>>> result =
                RegApplyValidatorHelper.regApplyValidate(List.of(second, changed), "save", false, false, false);
        assertEquals("REG-601：检测到员工701存在其他的转正事务，单据编号为“REG-600”，不可重复发起；", firstError(result, 601));
        assertEquals("该员工的任职信息已变化，请重新发起转正申请。", firstError(result, 602));
        // With only the fifth argument set to true, the same bill 601 returns an empty map, so the
        // duplicate-affair error found above is not reported in that mode.
        assertTrue(RegApplyValidatorHelper.regApplyValidate(List.of(second), "save", false, false, true).isEmpty());

        // Revoking a status-A bill is refused; the message is stored under "all" and names the
        // current status 暂存.
        DataValidate<DynamicObject> unsubmit = RegApplyValidatorHelper.validateUnsubmit(second);
        assertEquals("只能撤销单据状态为“已提交”“审批中”的单据，当前单据为“暂存”，不能撤销。",
                unsubmit.getValidatorContext().getValidateResult().get("all"));
    }

    @Test
    void batchRowsStopAtTheLicenceCheck() {
        employee(701, 801, 1020, "试用");
        // The person's name and number give the 张三（P801） prefix of the licence message.
        row("hrpi_person", "id", 801L, "name", "张三", "number", "P801");
        DynamicObject batch = row("hdm_batchreg", "id", 501L, "org", 1L);
        DynamicObject row = bill(601, 701, 801, "A");
        List<DataValidate<DynamicObject>> validates = new ArrayList<>(List.of(DataValidateBuilder.builderSinge(row)));
        // The row ends at VALIDATE_ERROR, and its message is filed under the key
        // RegAppBillValidator_7.
        BatchRegValidateHelper.saveAndSubmitValidate(batch, List.of(row), validates);
        assertEquals(ValidateRangeEnum.VALIDATE_ERROR, validates.get(0).getValidatorContext().getRange());
        assertEquals("张三（P801）许可校验异常，无法发起转正，请联系系统管理员确认许可信息。",
                validates.get(0).getValidatorContext().getValidateResult().get("RegAppBillValidator_7"));

        // One failed row and no passed rows are counted as failperson 1 and successperson 0.
        Map<String, Object> info = BatchRegValidateHelper.buildOperateInfoByValResult(validates, TransferOperateTypeEnum.SUBMIT);
        assertEquals(1, info.get("failperson"));
        assertEquals(0, info.get("successperson"));
    }

    @Test
    void batchRowChecksBehindTheLicence() {
        // No employees are seeded here. The in-process check finds the status-D bill 600 only
        // through hdm_regbasebill, and both 600 and 601 carry file 901. This path quotes the
        // employee name, unlike the single-application message.
        DataValidate<DynamicObject> row = DataValidateBuilder.builderSinge(bill(601, 701, 801, "A"));
        row("hdm_regbasebill", "id", 600L, "billno", "REG-600", "bemployee", 701L, "ermanfile", 901L, "billstatus", "D");
        DataValidate<DynamicObject> free = DataValidateBuilder.builderSinge(bill(602, 702, 802, "A"));
        Map<String, Map<String, List<String>>> result =
                IRegBillService.getInstance().doBatchValidateBillInProcess(List.of(row, free));
        assertEquals("检测到“员工701”存在其他的转正事务，单据编号为“REG-600”，不可重复发起；",
                row.getValidatorContext().getValidateResult().get("errorMsg"));
        assertEquals(ValidateRangeEnum.VALIDATE_PASS, free.getValidatorContext().getRange());
        // Rows that pass still get an entry keyed by bill number, holding an empty error list.
        assertTrue(result.get("REG-602").get("error").isEmpty());

        // The "error" list is created in advance, and the message is read from it after the call.
        Map<String, List<String>> errors = new HashMap<>();
        errors.put("error", new ArrayList<>());
        DynamicObject wrongStatus = bill(603, 703, 803, "A");
        wrongStatus.set("laborrelstatus", 3001L);
        wrongStatus.set("affaction", 4001L);
        // true comes back while no hpfs_chgrule links action 4001 to status 3001, and the message
        // is added to the list. Once the rule row below lists 3001 as an allowed before-status for
        // action 4001, the same bill gives false.
        assertTrue(IRegBillService.getInstance().doValidatelaborrelstatus(wrongStatus, errors));
        assertEquals("“转正后用工关系状态”填写有误， 请修改。", errors.get("error").get(0));
        row("hpfs_chgrule", "chgaction", 4001L, "beforelaborrelstatus", List.of(row("hbss_laborrelstatus", "id", 3001L)));
        assertFalse(IRegBillService.getInstance().doValidatelaborrelstatus(wrongStatus, errors));
    }

    @Test
    void batchPreCheckOfChosenEmployees() {
        employee(701, 801, 1020, "试用");
        employee(702, 802, 1010, "正式");
        // reging has reg status 1020 for employee 701 in org 1. regular and regularAgain share the
        // 1010 data for employee 702 in org 2, whose employee was seeded with the 正式 status.
        Map<String, Object> attach = new HashMap<>();
        attach.put("regstatus", "1020");
        Map<String, Object> file1 = new HashMap<>();
        file1.put("employee_id", 701L);
        file1.put("org_id", 1L);
        Map<String, Object> file2 = new HashMap<>();
        file2.put("employee_id", 702L);
        file2.put("org_id", 2L);
        BatchRegValidateWrapper reging = new BatchRegValidateWrapper(new BatchRegValidateWrapper.Data(attach, file1), new ValidateContext());
        Map<String, Object> waiting = new HashMap<>();
        waiting.put("regstatus", "1010");
        BatchRegValidateWrapper regular = new BatchRegValidateWrapper(new BatchRegValidateWrapper.Data(waiting, file2), new ValidateContext());
        BatchRegValidateWrapper regularAgain = new BatchRegValidateWrapper(new BatchRegValidateWrapper.Data(waiting, file2), new ValidateContext());
        IBatchRegApplyValidateService service = IBatchRegApplyValidateService.getInstance();
        // The predicate returns true even though each of the three wrappers gets a message,
        // including the duplicate regularAgain. The per-row outcome is therefore read from each
        // context, not from the return value.
        assertTrue(service.batchRegValidate().test(List.of(reging, regular, regularAgain)));
        assertEquals("只可为待转正人员发起转正申请。", reging.getValidateContext().getValidateResult().get("validateRegBillsTatus"));
        assertEquals("只可为试用中员工发起转正申请。", regular.getValidateContext().getValidateResult().get("validateRegBillsTatus"));
        assertEquals("只可为试用中员工发起转正申请。", regularAgain.getValidateContext().getValidateResult().get("validateRegBillsTatus"));
        // Gives false for two rows whose org_id values differ (1 and 2).
        assertFalse(service.validateMainOrg().test(List.of(reging, regular)));
    }

    @Test
    void keyEventGuard() {
        // The guard reads the reg status from hdm_regprocess: employee 701 in 1040 is refused, and
        // 702 in 1010 is allowed. Results are strings, and on success there is no "msg" entry.
        row("hdm_regprocess", "bemployee", 701L, "regstatus", "1040");
        row("hdm_regprocess", "bemployee", 702L, "regstatus", "1010");
        Map<String, String> refused = RegCommonValidatorHelper.getInstance().validateKeyEvent(701L);
        assertEquals("仅转正状态为“待转正”时才能维护员工的试用期关键事件。", refused.get("msg"));
        assertEquals("false", refused.get("validateResult"));
        assertEquals("true", RegCommonValidatorHelper.getInstance().validateKeyEvent(702L).get("validateResult"));
        assertNull(RegCommonValidatorHelper.getInstance().validateKeyEvent(702L).get("msg"));
    }

    /**
     * Builds one import row in the shape the helper reads: hdm_regevent holding a person object
     * with its id and the event date as text. The same index is passed for both row positions.
     */
    private static ImportBillData eventRow(long person, String occurDate, int index) {
        JSONObject event = new JSONObject();
        JSONObject personJson = new JSONObject();
        personJson.put("id", person);
        event.put("person", personJson);
        event.put("occurdate", occurDate);
        JSONObject data = new JSONObject();
        data.put("hdm_regevent", event);
        return new ImportBillData(data, "sheet", index, index);
    }

    @Test
    void keyEventImportRows() {
        // Employees 701 and 702 (persons 801 and 802) start their trial periods on 2024-03-01,
        // with reg statuses 1010 and 1040. Person 803 gets no rows.
        for (long i = 1; i <= 2; i++) {
            row("hrpi_employee", "id", 700 + i, "person", 800 + i, "iscurrentversion", "1", "datastatus", "1",
                    "islatestrecord", "1");
            row("hrpi_trialperiod", "employee", 700 + i, "person", 800 + i, "iscurrentversion", "1",
                    "datastatus", "1", "regstatus", i == 1 ? "1010" : "1040", "entrydate", "2024-03-01");
        }
        ImportLog log = new ImportLog();
        // Row 1 (801, 2024-02-01) falls before the entry date. Row 2 (801, 2024-04-01) passes. Row
        // 3 (802) has status 1040. Row 4 (803) has no trial period. So only the three failing rows
        // are logged, in input order.
        new ProbationKeyEventImportValidateHelper().validate(List.of(eventRow(801, "2024-02-01", 1),
                eventRow(801, "2024-04-01", 2), eventRow(802, "2024-04-01", 3), eventRow(803, "2024-04-01", 4)), log);
        assertEquals(3, log.getRowLogs().size());
        assertTrue(log.getRowLogs().get(0).endsWith("事件日期应晚于或等于入职日期，请重新选择。"));
        assertTrue(log.getRowLogs().get(1).endsWith("仅转正状态为“待转正”时才能维护员工的试用期关键事件。"));
        assertTrue(log.getRowLogs().get(2).endsWith("该员工不存在试用期，无需维护关键事件。"));
    }
}
