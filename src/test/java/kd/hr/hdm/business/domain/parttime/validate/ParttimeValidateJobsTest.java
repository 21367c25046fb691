/*
 * Checks the part-time validation rules on single apply bills and on batch entry rows, using a
 * store that is emptied before each test. The helpers build an employment file with its person and
 * employee (partperson), copy the shared fields onto a bill or entry row (fill), and save apply
 * bills that the repeat and file checks later find. Each test wraps a bill or entry row in a
 * DataValidate with builderSinge, runs one helper rule, then reads the range and messages from the
 * validator context. The single-bill tests cover labour-relation status, licence, repeats,
 * primary-file changes, operation guards and cross checks. The batch tests cover required fields,
 * the submit summary, repeats, the HR-org match and the one-time affiliation-org confirmation.
 */
package kd.hr.hdm.business.domain.parttime.validate;

import static kd.hr.hdm.business.StoreRows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.SimpleDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.SimpleFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.domain.parttime.PerChgBizUtils;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.parttime.entity.DataValidateBuilder;
import kd.hr.hdm.common.parttime.enums.ValidateRangeEnum;
import kd.hr.hdm.common.transfer.enums.TransferOperateTypeEnum;

/** PT3 (single part-time bill validation) and PT4 (batch entries, summary, affiliation-org confirm). */
class ParttimeValidateJobsTest {

    /**
     * Bills saved through this helper are the stored rows that the repeat checks and the
     * primary-file check query.
     */
    private final HRBaseServiceHelper applyBills = new HRBaseServiceHelper("hdm_parttimeapplybill");
    /**
     * Saved batches give the billno that repeat messages report; an apply bill points at its batch
     * through its mid field.
     */
    private final HRBaseServiceHelper batches = new HRBaseServiceHelper("hdm_batchparttime");

    @BeforeEach
    void setUp() {
        // The store is shared static state, so without clearing it, bills and files saved by one
        // test would trigger repeat or file errors in the next.
        HRBaseServiceHelper.clearStore();
    }

    /** Employment file 300+n of person 400+n (张n, E00n), employee 500+n (status class given), depemp 700+n. */
    private static DynamicObject partperson(int n, long labrelstatuscls) {
        // The person boid is set equal to its id, and person n gets the name 张n and number E00n
        // that appear in the expected messages.
        DynamicObject person = row("hrpi_person", "id", 400L + n, "name", "张" + n, "number", "E00" + n, "boid", 400L + n);
        // Only this status class differs between the refused and the accepted bill in the first
        // PT3 test: 1040 is refused and 1010 passes.
        DynamicObject employee = row("hrpi_employee", "id", 500L + n, "labrelstatuscls", labrelstatuscls);
        // The person and employee are nested as full rows rather than ids, so fill can copy
        // partperson.get("person") straight onto the bill.
        return row("hspm_ermanfile", "id", 300L + n, "name", "张" + n, "number", "E00" + n, "person", person,
                "employee", employee, "depemp", row("hrpi_depemp", "id", 700L + n), "cmpemp", row("hrpi_cmpemp", "id", 600L + n));
    }

    /**
     * Used for both saved apply bills and unsaved batch entry rows, so both kinds of row carry the
     * same person, position, org, date and action fields.
     */
    private static void fill(DynamicObject bill, DynamicObject partperson, long positionBoid) {
        bill.set("partperson", partperson);
        bill.set("person", partperson.get("person"));
        bill.set("apositiontype", "1");
        // A positionBoid of 0 leaves the position empty, which is how the PT4 save test gets its
        // missing-position row. Otherwise the row id is boid + 1 so that id and boid differ; for
        // example, 90 gives id 91, boid 90 and the name 岗位90.
        bill.set("aposition", positionBoid == 0 ? null : row("haos_position", "id", positionBoid + 1, "boid", positionBoid, "name", "岗位" + positionBoid));
        // Every bill gets the same org, so bills of one person differ only by position, status and
        // batch.
        bill.set("aadminorg", row("haos_adminorg", "id", 61L, "boid", 61L, "name", "部门A"));
        bill.set("effectdate", new java.util.Date());
        bill.set("affaction", row("hpfs_chgaction", "id", 1070L));
    }

    /**
     * Saves an apply bill and returns it, so the same object can later be re-wrapped or
     * re-statused. billstatus is written to auditstatus as well, and a mid of 0 means the bill
     * belongs to no batch.
     */
    private DynamicObject applyBill(DynamicObject partperson, long positionBoid, String billstatus, String parttimestatus, long mid) {
        DynamicObject bill = applyBills.generateEmptyDynamicObject();
        fill(bill, partperson, positionBoid);
        // The bill number comes from the file id and the part-time status; for example, file 301
        // with status "0" gives PT-301-0.
        bill.set("billno", "PT-" + partperson.getLong("id") + "-" + parttimestatus);
        bill.set("billstatus", billstatus);
        bill.set("auditstatus", billstatus);
        bill.set("parttimestatus", parttimestatus);
        bill.set("mid", mid);
        applyBills.saveOne(bill);
        return bill;
    }

    /**
     * Joins every message in the result with a full-width semicolon, so a single message comes
     * back unchanged and an empty result gives an empty string.
     */
    private static String messages(DataValidate<DynamicObject> validate) {
        return String.join("；", validate.getValidatorContext().getValidateResult().values());
    }

    // ---- PT3 ----

    @Test
    void pt3SingleBillOfAQuitEmployeeIsRefused() {
        DataValidate<DynamicObject> validate = DataValidateBuilder.builderSinge(applyBill(partperson(1, 1040L), 90L, "A", "0", 0));
        assertFalse(ParttimeValidateHelper.quitValidate.test(validate));
        // A refusal sets the range to VALIDATE_ERROR and stores the message under the key "all".
        assertEquals(ValidateRangeEnum.VALIDATE_ERROR, validate.getValidatorContext().getRange());
        assertEquals("该员工已离职，无法继续发起兼职申请。", validate.getValidatorContext().getValidateResult().get("all"));
        // The same kind of bill passes once the employee's status class is 1010.
        assertTrue(ParttimeValidateHelper.quitValidate.test(DataValidateBuilder.builderSinge(applyBill(partperson(2, 1010L), 90L, "A", "0", 0))));
    }

    @Test
    void pt3LicenceCheckRefusesEveryPerson() {
        DataValidate<DynamicObject> validate = DataValidateBuilder.builderSinge(applyBill(partperson(1, 1010L), 90L, "A", "0", 0));
        // The check takes a list of validates. Even a valid person gets the licence error here,
        // formatted as name（number）.
        ParttimeValidateHelper.listLicenseCheck.accept(new ArrayList<>(List.of(validate)));
        assertEquals(ValidateRangeEnum.VALIDATE_ERROR, validate.getValidatorContext().getRange());
        assertEquals("张1（E001）许可校验异常，无法发起兼职，请联系系统管理员确认许可信息。", messages(validate));
    }

    @Test
    void pt3SameProcessInAnotherBatchIsReportedWithTheBatchNumber() {
        DynamicObject batch = batches.generateEmptyDynamicObject();
        batch.set("billno", "BPT-9");
        // The batch is saved first because its generated id is needed as the mid of the in-batch
        // bill.
        long batchId = batches.saveOne(batch).getLong("id");
        DynamicObject person = partperson(1, 1010L);
        // This in-flight bill (status B) sits in batch BPT-9 on position 90. The two
        // unsaved-status bills below are on position 80 and position 90.
        applyBill(person, 90L, "B", "0", batchId);
        DynamicObject otherPosition = applyBill(person, 80L, "A", "0", 0);
        DynamicObject samePosition = applyBill(person, 90L, "A", "0", 0);

        DataValidate<DynamicObject> validate = DataValidateBuilder.builderSinge(samePosition);
        // Only the bill on the same position conflicts, and the message names the batch number
        // BPT-9 rather than the conflicting bill's own number.
        assertFalse(ParttimeValidateHelper.singleCheckRepeat.test(validate));
        assertEquals("检测到张1当前有相同的兼职事务，BPT-9，不可为同一人员重复发起相同兼职。", messages(validate));
        // The same person on position 80 passes, so the position is part of what makes two
        // processes the same.
        assertTrue(ParttimeValidateHelper.singleCheckRepeat.test(DataValidateBuilder.builderSinge(otherPosition)));
    }

    @Test
    void pt3PrimaryFileChangeAndOperationGuards() {
        DynamicObject bill = applyBill(partperson(1, 1010L), 90L, "A", "0", 0);
        // This passes while employment file 301, the one on the bill, is still stored.
        assertTrue(ParttimeValidateHelper.ermanfFileChangeValidate.test(DataValidateBuilder.builderSinge(bill)));
        // With the bill's file gone and no other file for the person, the check reports the
        // departed-employee message.
        new HRBaseServiceHelper("hspm_ermanfile").delete(new Object[]{301L});
        DataValidate<DynamicObject> left = DataValidateBuilder.builderSinge(bill);
        assertFalse(ParttimeValidateHelper.ermanfFileChangeValidate.test(left));
        assertEquals("该员工已离职，无法继续发起兼职申请。", messages(left));
        // A new file 399 for the same person and employee turns the failure into the
        // primary-information-changed message.
        row("hspm_ermanfile", "id", 399L, "person", 401L, "employee", 501L);
        DataValidate<DynamicObject> changed = DataValidateBuilder.builderSinge(bill);
        assertFalse(ParttimeValidateHelper.ermanfFileChangeValidate.test(changed));
        assertEquals("该员工主任职信息已变化，请重新发起兼职申请。", messages(changed));

        // illegalSubmitEffect is true only for the submiteffect operation on a bill in status B;
        // status A or the plain submit operation gives false.
        assertTrue(ParttimeValidateHelper.illegalSubmitEffect("submiteffect", withStatus(bill, "B")));
        assertFalse(ParttimeValidateHelper.illegalSubmitEffect("submiteffect", withStatus(bill, "A")));
        assertFalse(ParttimeValidateHelper.illegalSubmitEffect("submit", withStatus(bill, "B")));
        OperateOption option = OperateOption.create();
        // mustValidOp is true for submit until the option carries a variable named after that
        // operation set to "true". For audit it is false even with an empty option.
        assertTrue(ParttimeValidateHelper.mustValidOp(option, "submit"));
        assertFalse(ParttimeValidateHelper.mustValidOp(option, "audit"));
        option.setVariableValue("submit", "true");
        assertFalse(ParttimeValidateHelper.mustValidOp(option, "submit"));
    }

    /**
     * This changes the given bill in place and returns it, so each call overwrites the statuses
     * set by the previous one.
     */
    private static DynamicObject withStatus(DynamicObject bill, String status) {
        bill.set("billstatus", status);
        bill.set("auditstatus", status);
        return bill;
    }

    @Test
    void pt3CrossBanOutranksWarningsAndWarningsAskToConfirm() {
        DynamicObject bill = applyBill(partperson(1, 1010L), 90L, "A", "0", 0);
        DataValidate<DynamicObject> banned = DataValidateBuilder.builderSinge(bill);
        // A range "3" record outranks a range "2" record: the result is an error, and the message
        // lists only the banned action, 离职（Q-1）.
        assertFalse(PerChgBizUtils.dealCrossValidate(new ArrayList<>(List.of(cross("2", "调动", "T-1"), cross("3", "离职", "Q-1"))), banned));
        assertEquals(ValidateRangeEnum.VALIDATE_ERROR, banned.getValidatorContext().getRange());
        assertEquals("检测到“张1”已发生“离职（Q-1）”，不可发起兼职。", messages(banned));

        DataValidate<DynamicObject> warned = DataValidateBuilder.builderSinge(bill);
        // With only range "2" records, the range becomes VALIDATE_CONFIRM, and every action is
        // listed in order, joined with 、.
        assertFalse(PerChgBizUtils.dealCrossValidate(new ArrayList<>(List.of(cross("2", "调动", "T-1"), cross("2", "调薪", "S-2"))), warned));
        assertEquals(ValidateRangeEnum.VALIDATE_CONFIRM, warned.getValidatorContext().getRange());
        assertEquals("检测到“张1”已有进行中的“调动（T-1）、调薪（S-2）”，是否继续？", messages(warned));
        // a notice-only rule neither bans nor warns
        assertTrue(PerChgBizUtils.dealCrossValidate(new ArrayList<>(List.of(cross("1", "调薪", "S-3"))), DataValidateBuilder.builderSinge(bill)));

        // With no other personnel changes stored for the person, the full cross check passes.
        assertTrue(ParttimeValidateHelper.crossValidate.test(DataValidateBuilder.builderSinge(bill)));
    }

    /**
     * Builds one cross-check record with the three keys that dealCrossValidate reads: the range
     * code, the action name and the bill number.
     */
    private static Map<String, Object> cross(String range, String action, String billNo) {
        Map<String, Object> cross = new HashMap<>();
        cross.put("crossValidNoti", range);
        cross.put("actionName", action);
        cross.put("billNo", billNo);
        return cross;
    }

    // ---- PT4 ----

    private DataValidate<DynamicObject> entry(DynamicObject batch, DynamicObject partperson, long positionBoid, long hrbu) {
        // addNew appends the row to the batch's entry collection, and the returned validate wraps
        // that entry row rather than the batch.
        DynamicObject row = batch.getDynamicObjectCollection("entryentity").addNew();
        fill(row, partperson, positionBoid);
        // The entry id and number come from the file id; for example, file 301 gives id 1201 and
        // E-301.
        row.set("id", 900L + partperson.getLong("id"));
        row.set("ebillno", "E-" + partperson.getLong("id"));
        // entryHrbuValidate compares primaryhrbu with the batch org, which batch() sets to id 1.
        row.set("primaryhrbu", row("haos_adminorg", "id", hrbu));
        return DataValidateBuilder.builderSinge(row);
    }

    private DynamicObject batch() {
        DynamicObject batch = batches.generateEmptyDynamicObject();
        batch.set("org", row("haos_adminorg", "id", 1L));
        return batch;
    }

    @Test
    void pt4SaveValidateStopsAtMissingFieldsThenAtTheLicenceAndSummarises() {
        DynamicObject batch = batch();
        DataValidate<DynamicObject> noPosition = entry(batch, partperson(1, 1010L), 0L, 1L);
        DataValidate<DynamicObject> complete = entry(batch, partperson(2, 1010L), 90L, 1L);
        List<DataValidate<DynamicObject>> rows = Arrays.asList(noPosition, complete);

        // The row without a position gets only the required-field error under "mustinput". The
        // complete row's only message is the licence error, so the licence check reaches rows that
        // pass the required check.
        BatchParttimeValidateHelper.getInstance().saveValidate(batch, rows);

        assertEquals("请填写“岗位”。", noPosition.getValidatorContext().getValidateResult().get("mustinput"));
        assertEquals("张2（E002）许可校验异常，无法发起兼职，请联系系统管理员确认许可信息。", messages(complete));
        Map<String, Object> summary = BatchParttimeValidateHelper.getInstance()
                .buildOperateInfoByValResult(rows, TransferOperateTypeEnum.SUBMIT);
        assertEquals(2, summary.get("sumperson"));
        assertEquals(2, summary.get("failperson"));
        assertEquals(0, summary.get("successperson"));
        assertEquals("1", summary.get("operatetype"));
        @SuppressWarnings("unchecked")
        Map<String, Object> exported = ((List<Map<String, Object>>) summary.get("exportDataList")).get(1);
        assertEquals("张2", exported.get("partperson.person.name"));
        assertEquals("岗位", exported.get("apositiontype"));
        assertEquals("岗位90", exported.get("aposition.name"));
        assertEquals("校验失败", exported.get("valresult"));
    }

    @Test
    void pt4DuplicatesInTheBatchAndSavedProcessesAreRefused() {
        DynamicObject batch = batch();
        DataValidate<DynamicObject> first = entry(batch, partperson(1, 1010L), 90L, 1L);
        // The first two rows are the same person on the same position. The third person has an
        // in-flight bill saved in batch BPT-9, and the fourth person has neither.
        DataValidate<DynamicObject> second = entry(batch, partperson(1, 1010L), 90L, 1L);
        DataValidate<DynamicObject> single = entry(batch, partperson(2, 1010L), 90L, 1L);
        DataValidate<DynamicObject> clean = entry(batch, partperson(3, 1010L), 90L, 1L);
        DynamicObject other = batches.generateEmptyDynamicObject();
        other.set("billno", "BPT-9");
        applyBill(partperson(2, 1010L), 90L, "B", "0", batches.saveOne(other).getLong("id"));

        BatchParttimeValidateHelper.validateRepeatPattimeBill(Arrays.asList(first, second, single, clean));

        // Both in-batch duplicates are refused, and the message names the person as number and
        // name.
        assertEquals("检测到当前兼职员工信息中存在重复数据“E001，张1”，不可为同一人员重复发起相同兼职。", messages(first));
        assertEquals(ValidateRangeEnum.VALIDATE_ERROR, second.getValidatorContext().getRange());
        // A conflict with a saved bill is reported with the batch number, not the apply bill's own
        // number.
        assertEquals("检测到“张2”已存在相同的兼职事务，单据编号为“BPT-9”，不可为同一人员重复发起相同兼职。", messages(single));
        // A row that no rule touches keeps VALIDATE_PASS.
        assertEquals(ValidateRangeEnum.VALIDATE_PASS, clean.getValidatorContext().getRange());
    }

    @Test
    void pt4RowsOfAnotherHrOrgAreRefused() {
        DynamicObject batch = batch();
        DataValidate<DynamicObject> same = entry(batch, partperson(1, 1010L), 90L, 1L);
        // This row's primary HR org is 2 while the batch org is 1, so it fails under the key
        // "hrbu". The row with org 1 is left untouched.
        DataValidate<DynamicObject> other = entry(batch, partperson(2, 1010L), 90L, 2L);
        BatchParttimeValidateHelper.getInstance().entryHrbuValidate(batch, Arrays.asList(same, other));
        assertEquals(ValidateRangeEnum.VALIDATE_PASS, same.getValidatorContext().getRange());
        assertEquals("该员工的主档案所属人事管理组织与当前单据的人事管理组织不一致，无法继续发起兼职申请。",
                other.getValidatorContext().getValidateResult().get("hrbu"));
    }

    @Test
    void pt4AffiliationOrgMismatchAsksOnceUntilConfirmed() {
        DynamicObject batch = batch();
        // The field name affiliationord is kept as the batch uses it. Rows whose adminorg id
        // matches this org (61) pass, and those with 62 mismatch.
        batch.set("affiliationord", row("haos_adminorg", "id", 61L));
        DynamicObject inOrg = applyBills.generateEmptyDynamicObject();
        inOrg.set("adminorg", row("haos_adminorg", "id", 61L));
        DynamicObject elsewhere = applyBills.generateEmptyDynamicObject();
        elsewhere.set("adminorg", row("haos_adminorg", "id", 62L));
        // Confirmations asked by the helper are recorded on this view, which is how the test
        // counts them.
        SimpleFormView view = new SimpleFormView(new SimpleDataModel(batch), new FormShowParameter());
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);
        FormOperate operate = new FormOperate("submit");

        BeforeDoOperationEventArgs sameOrg = new BeforeDoOperationEventArgs(operate);
        // When every row is in the org, the operation is not cancelled and nothing is asked.
        BatchParttimeValidateHelper.validateAffiliationOrg(sameOrg, plugin, batch, List.of(inOrg));
        assertFalse(sameOrg.isCancel());
        BeforeDoOperationEventArgs first = new BeforeDoOperationEventArgs(operate);
        // A mismatch cancels the operation and asks once, even with two mismatching rows.
        BatchParttimeValidateHelper.validateAffiliationOrg(first, plugin, batch, List.of(inOrg, elsewhere, elsewhere));
        assertTrue(first.isCancel());
        assertEquals(List.of("员工的主任职部门与当前单据的所属组织不一致，请再次确定。"), view.getConfirmations());
        // The option belongs to the shared operate object, so every later event made from it
        // carries afterconfirm.
        operate.getOption().setVariableValue("afterconfirm", "true");
        BeforeDoOperationEventArgs confirmed = new BeforeDoOperationEventArgs(operate);
        // Once afterconfirm is "true", a mismatch no longer cancels or asks again, so the
        // confirmation count stays at 1.
        BatchParttimeValidateHelper.validateAffiliationOrg(confirmed, plugin, batch, List.of(elsewhere));
        assertFalse(confirmed.isCancel());
        assertEquals(1, view.getConfirmations().size());
    }
}
