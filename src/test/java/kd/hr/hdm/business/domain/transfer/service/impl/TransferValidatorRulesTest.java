/*
 * Covers the individual rules the validation jobs rest on. These are repeat and part-time flow
 * conflicts, date freezes against company and position start dates, disabled or missing base data,
 * bill-status and originator rules, a departed employee, and the batch summary. Bills come from
 * TransferTestData.bill and are saved through BILLS whenever a rule looks other bills up in the
 * store; emptyStore clears the store before each test. submit() runs the "apply" submit job on all
 * given bills in one call, so a rule that acts on the whole batch shows in every result.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import static kd.hr.hdm.business.StoreRows.row;
import static kd.hr.hdm.business.domain.transfer.service.impl.TransferTestData.bill;
import static kd.hr.hdm.business.domain.transfer.service.impl.TransferTestData.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.entity.ValidateContext;
import kd.hr.hdm.business.domain.transfer.service.IBatchTransferValidatorService;
import kd.hr.hdm.business.domain.transfer.service.IMyTransferNewValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferSubmitValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferValidatorService;
import kd.hr.hdm.common.transfer.enums.TransferOperateTypeEnum;

/**
 * The rules, branches and error paths the validation jobs rest on.
 */
class TransferValidatorRulesTest {

    /**
     * Saves bills into hdm_transferbasebill so the lookup rules can find them.
     */
    private static final HRBaseServiceHelper BILLS = new HRBaseServiceHelper("hdm_transferbasebill");

    @BeforeEach
    void emptyStore() {
        HRBaseServiceHelper.clearStore();
    }

    private static Map<String, String> errors(DataDiv div) {
        return div.getValidatorContext().getValidateResult();
    }

    private static List<DataDiv> submit(DynamicObject... bills) {
        return ITransferValidatorService.getInstance().batchValidate(Arrays.asList(bills)).apply("apply");
    }

    @Test
    void submitIsRefusedWhileAnotherBillOfTheEmploymentIsInFlow() {
        // The draft copies person, employee and depemp from the in-flow bill, so both rest on the
        // same employment, and both are saved.
        DynamicObject inFlow = bill("C", "1");
        inFlow.set("transferstatus", "4");
        BILLS.saveOne(inFlow);
        DynamicObject draft = bill("A", "3");
        draft.set("person", inFlow.get("person"));
        draft.set("bemployee", inFlow.get("bemployee"));
        draft.set("bdepemp", inFlow.get("bdepemp"));
        BILLS.saveOne(draft);
        List<DataDiv> result = submit(draft);
        // The refusal is filed under bdepemp. It names the draft's person and the blocking bill's
        // number, not the draft's own number.
        assertEquals(String.format("%1$s已处于调动流程中，调动单据编码为%2$s，无法发起调动，请重新选择调动人员。",
                draft.getString("person.name"), inFlow.getString("billno")), errors(result.get(0)).get("bdepemp"));

        // A finished bill does not block, and the bill never blocks itself.
        inFlow.set("transferstatus", "2");
        // Saving again replaces the in-flow row, so the next lookup sees status "2".
        BILLS.saveOne(inFlow);
        assertEquals("0", submit(draft).get(0).getValidatorContext().getResultLevel());
    }

    @Test
    void submitIsRefusedWhileTheEmployeeIsInAPartTimeChangeToTheSamePosition() {
        // The part-time bill's org and position rows carry as boid the ids of the draft's reality
        // org and position, which makes the part-time target match the draft's target.
        DynamicObject draft = bill("A", "3");
        DynamicObject org = draft.getDynamicObject("arealityorg");
        DynamicObject position = draft.getDynamicObject("arealityposition");
        DynamicObject partTime = row("hdm_parttimeapplybill", "positiontype", "1",
                "adminorg", row("haos_adminorg", "boid", org.getLong("id")),
                "position", row("haos_position", "boid", position.getLong("id")));
        // a record of another action is not looked up as a part-time bill
        row("hpfs_chgrecord", "employee", draft.get("bemployee"), "chgaction", 1010L, "billid", 1L, "status", "0");
        // This change record under action 1070 points at the part-time bill through billid and is
        // in status "0".
        row("hpfs_chgrecord", "employee", draft.get("bemployee"), "chgaction", 1070L, "billid", partTime.getLong("id"),
                "chgcategoryname", "兼职", "status", "0");

        // The refusal is filed under getChgRecord. It is built from the draft person's name
        // followed by the names of the reality org and position.
        assertEquals(draft.getString("person.name") + String.format("已处于“兼职”流程中，兼职部门为“%1$s”，兼职岗位为“%2$s”，"
                        + "无法发起调动，请修改调动后信息。", org.getString("name"), position.getString("name")),
                errors(submit(draft).get(0)).get("getChgRecord"));
    }

    @Test
    void effectiveDateBeforeTheCompanyOrPositionStartsIsFrozen() {
        // Every base row starts on 2020-01-01, so a reality date of 2019-06-01 comes before the
        // company's establishment date.
        DynamicObject early = bill("A", "3");
        early.set("realitydate", day(2019, 6, 1));
        assertEquals("提交失败：当前所选公司的设立日期晚于“2019-06-01”。", errors(submit(early).get(0)).get("transferEffectDate"));

        // The company check is switched off by its development parameter; the position date still freezes.
        row("hpfs_devparamconfig", "app", "hdm", "businesskey", "hdm_transfer_company_createdate_submitvalidate", "businessvalue", "false");
        // With the org parameter also set to "false", the only refusal left comes from the
        // position's start date, still under transferEffectDate.
        row("hpfs_devparamconfig", "app", "hdm", "businesskey", "hdm_transfer_org_createdate_submitvalidate", "businessvalue", "false");
        assertEquals("提交失败：当前所选的“岗位”的生效日期晚于“2019-06-01”。", errors(submit(early).get(0)).get("transferEffectDate"));
    }

    @Test
    void submitAndEffectOfABatchNamesItsOperationInTheDateCheck() {
        // The company's establishment date is moved after the reality date of 2024-06-03. The
        // batch submit-and-effect entry then words the date message for its own operation.
        DynamicObject entry = bill("A", "0");
        entry.set("realitydate", day(2024, 6, 3));
        entry.getDynamicObject("arealitycompany").set("establishmentdate", day(2024, 7, 1));
        List<DataDiv> result = IBatchTransferValidatorService.getInstance()
                .submitEffectValidate(Collections.singletonList(entry), "batch");
        assertEquals("提交并生效失败：当前所选公司的设立日期晚于“2024-06-03”。", errors(result.get(0)).get("transferEffectDate"));
    }

    @Test
    void disabledBaseDataStopsTheSubmitOfEveryBillOnIt() {
        // The disabled position is saved and reused by a second bill. Each bill gets the same
        // refusal naming the position number.
        DynamicObject bill = bill("A", "3");
        DynamicObject position = bill.getDynamicObject("arealityposition");
        position.set("enable", "0");
        new HRBaseServiceHelper("haos_position").saveOne(position);
        DynamicObject other = bill("A", "3");
        other.set("arealityposition", position);
        String refused = String.format("提交失败，岗位%s已禁用，请进行修改", position.getString("number"));
        List<DataDiv> result = submit(bill, other);
        assertEquals(refused, errors(result.get(0)).get("validatePositionEnable"));
        assertEquals(refused, errors(result.get(1)).get("validatePositionEnable"));
    }

    @Test
    void aMissingRequiredPositionMarksTheWholeBatch() {
        // One bill without aposition makes every result in the batch carry the same message under
        // "exception", including the valid bill's.
        DynamicObject good = bill("A", "3");
        DynamicObject noPosition = bill("A", "3");
        noPosition.set("aposition", null);
        List<DataDiv> result = submit(good, noPosition);
        assertEquals("岗位不能为空", errors(result.get(0)).get("exception"));
        assertEquals("岗位不能为空", errors(result.get(1)).get("exception"));
    }

    @Test
    void billStatusRulesOfSaveAndSubmit() {
        // Saving accepts "G" with no errors and refuses "C" under billstatus.
        DataDiv approved = new DataDiv(bill("C", "1"), new ValidateContext());
        DataDiv resubmit = new DataDiv(bill("G", "1"), new ValidateContext());
        ITransferSubmitValidatorService.getInstance().saveValidateBillStatus("save").test(Arrays.asList(approved, resubmit));
        assertEquals("只可保存单据状态为“暂存”和“待重新提交”的单据。", errors(approved).get("billstatus"));
        assertTrue(errors(resubmit).isEmpty());

        // Submit-and-effect refuses a "B" bill under billstatus.
        List<DataDiv> effect = ITransferValidatorService.getInstance()
                .batchSubmitEffectValidate(Collections.singletonList(bill("B", "3"))).apply("apply");
        assertEquals("只可提交并生效单据状态为“暂存”的单据。", errors(effect.get(0)).get("billstatus"));
    }

    @Test
    void withdrawAndDeleteBelongToTheSideThatRaisedTheBill() {
        // A bill raised with originator "1" cannot be withdrawn from the "in" side. The first
        // error key is "originator".
        DynamicObject raisedByOut = bill("B", "1");
        List<DataDiv> withdraw = ITransferValidatorService.getInstance()
                .batchUnsubmitValidate(Collections.singletonList(raisedByOut), "in", "hdm");
        assertEquals("originator", withdraw.get(0).getValidatorContext().getValidateResult().keySet().iterator().next());

        // With originator "2" and out-status "A", deleting from the "out" side is refused under
        // transferoutstatus.
        DynamicObject raisedByIn = bill("A", "2");
        raisedByIn.set("transferoutstatus", "A");
        List<DataDiv> delete = ITransferValidatorService.getInstance()
                .batchDeleteValidate(Collections.singletonList(raisedByIn), "out", "hdm");
        assertEquals("只有发起方可以删除。", errors(delete.get(0)).get("transferoutstatus"));
    }

    @Test
    void confirmingTheArrivalOfAnEmployeeWhoHasLeftFails() {
        // The bill would pass the arrival check on its statuses. Only the saved labrelstatuscls of
        // 1040 on the employee makes it fail, under bemployee.
        DynamicObject bill = bill("C", "1");
        bill.set("transferstatus", "4");
        bill.set("transfereffectstatus", "0");
        DynamicObject employee = bill.getDynamicObject("bemployee");
        employee.set("labrelstatuscls", 1040L);
        new HRBaseServiceHelper("hrpi_employee").saveOne(employee);
        List<DataDiv> result = ITransferValidatorService.getInstance().batchConfirmValidate(Collections.singletonList(bill));
        assertEquals("确认调动失败，员工已离职。", errors(result.get(0)).get("bemployee"));
    }

    @Test
    void myTransferIgnoresTheEmployeesOwnBills() {
        // With originator "4" the check returns true. With originator "1" the same check throws.
        DynamicObject own = bill("B", "4");
        assertTrue(IMyTransferNewValidatorService.getInstance().inProcessByHrValidate().test(own.getLong("bemployee.id")));
    }

    @Test
    void batchSummaryCountsStaffingFailuresOfSaveAsStaffingErrors() {
        // Both entries carry the batchBill flag, which the summary needs in order to write entry
        // fields.
        DataDiv refused = new DataDiv(bill("A", "0"), new ValidateContext(), DataDiv.DataType.batchBill.getFlag());
        // The key and text the batch save staffing check records on a refusal.
        refused.getValidatorContext().setResult("validateStaffInfo", "[编制不足]");
        DataDiv passed = new DataDiv(bill("A", "0"), new ValidateContext(), DataDiv.DataType.batchBill.getFlag());
        Map<String, Object> summary = IBatchTransferValidatorService.getInstance()
                .buildOperateInfoByValResult(Arrays.asList(refused, passed), TransferOperateTypeEnum.SUBMIT);
        // One staffing refusal sets the error reason and leaves one success. The refusal text is
        // copied into the refused row's entryerrormsg, while the passed row's stays null.
        assertEquals("编制异常", summary.get("errorreason"));
        assertEquals(1, summary.get("successperson"));
        assertEquals("[编制不足]", refused.getDynamicObject().getString("entryerrormsg"));
        assertNull(passed.getDynamicObject().getString("entryerrormsg"));
    }
}
