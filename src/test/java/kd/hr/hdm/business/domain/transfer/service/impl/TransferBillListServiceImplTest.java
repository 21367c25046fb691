/*
 * Tests the export rows and headers built for the commit and delete confirm dialogs and for the
 * withdraw dialog. Each commit row comes from a DataDiv: the bill gives the name, org and status
 * labels, and the ValidateContext decides islegal and reason. A result refuses the bill, while a
 * tip leaves it allowed with no reason. The withdraw export instead takes bills plus a map from
 * array index to error text. Header sizes are checked for both.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import static kd.hr.hdm.business.domain.transfer.TransferTestData.bill;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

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
import kd.hr.hdm.business.domain.transfer.service.ITransferBillListService;

/** TC11: export of the commit and withdraw confirm-dialog results. */
class TransferBillListServiceImplTest {

    /**
     * The service keeps no data between calls here, and setUp still clears the store first.
     */
    private final ITransferBillListService service = ITransferBillListService.getInstance();

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
    }

    @Test
    void commitConfirmRowsCarryStatusLabelsAndTheReasonOfRefusedBills() {
        DynamicObject refusedBill = bill("LS-1", "1", false);
        DynamicObject mainOrg = ref(91L, null);
        mainOrg.set("name", "人力资源部");
        refusedBill.set("bmainorg", mainOrg);
        // With scene "out", transferoutstatus B gives the audit label checked below, and the
        // transfer status label comes from status 1.
        refusedBill.set("transferoutstatus", "B");
        ValidateContext refusedContext = new ValidateContext();
        // setResult records a refusal, so row 0 gets islegal 否 and this text as its reason.
        refusedContext.setResult("transferdate", "员工已离职。");
        // Status 9 gets no transfer status label (null), and its context holds only a tip, so the
        // row is legal and has no reason key.
        DynamicObject allowedBill = bill("LS-2", "9", false);
        allowedBill.set("bmainorg", mainOrg);
        allowedBill.set("transferoutstatus", "E");
        ValidateContext tipContext = new ValidateContext();
        tipContext.setTips("transferdate", "请确认。");

        // Scene "out" reads bmainorg and transferoutstatus, while "apply" below reads org and
        // billstatus.
        List<Map<String, Object>> rows = service.initCommitConfirmExportData(Arrays.asList(
                new DataDiv(refusedBill, refusedContext), new DataDiv(allowedBill, tipContext)), "out", "hdm_commitcomfirm");

        assertEquals("张三", rows.get(0).get("name"));
        assertEquals("人力资源部", rows.get(0).get("org"));
        assertEquals("调动中", rows.get(0).get("transferstatus"));
        assertEquals("调出已提交", rows.get(0).get("auditstatus"));
        assertEquals("否", rows.get(0).get("islegal"));
        assertEquals("员工已离职。", rows.get(0).get("reason"));
        assertEquals("调出审批不通过。", rows.get(1).get("auditstatus"));
        assertEquals(null, rows.get(1).get("transferstatus"));
        assertEquals("是", rows.get(1).get("islegal"));
        assertFalse(rows.get(1).containsKey("reason"));
        // The "out" scene with this form gives seven header columns.
        assertEquals(7, service.initCommitConfirmExcelHead("提交", "out", "hdm_commitcomfirm").size());
    }

    @Test
    void applyDeleteConfirmReadsTheBillStatusAndWithdrawRowsFollowTheErrorLog() {
        DynamicObject apply = bill("LS-3", "0", false);
        DynamicObject org = ref(92L, null);
        org.set("name", "总部");
        apply.set("org", org);
        // In the apply scene billstatus C drives the audit label, and the org name comes from org
        // instead of bmainorg.
        apply.set("billstatus", "C");
        List<Map<String, Object>> rows = service.initCommitConfirmExportData(
                Collections.singletonList(new DataDiv(apply, new ValidateContext())), "apply", "hdm_deletecomfirm");
        assertEquals("审批通过", rows.get(0).get("auditstatus"));
        assertEquals("总部", rows.get(0).get("org"));

        DynamicObject[] bills = {bill("LS-4", "1", false), bill("LS-5", "1", false)};
        // Map key 1 is the index of LS-5, and index 0 has no entry, so only the second row is
        // refused.
        List<Map<String, Object>> withdraw = service.inituncommitConfirmExportData(bills,
                Collections.singletonMap(1, "已审批通过，不可撤销。"));
        assertEquals("是", withdraw.get(0).get("islegal"));
        assertEquals("否", withdraw.get(1).get("islegal"));
        assertEquals("已审批通过，不可撤销。", withdraw.get(1).get("reason"));
        // The withdraw export has three header columns.
        assertEquals(3, service.inituncommitConfirmExcelHead().size());
    }
}
