/*
 * Runs each validation job, TV1 to TV11, once through the module's public service interfaces. The
 * rows come from TransferTestData.bill, and emptyStore clears the store before each test. Most
 * tests pair a bill a job should accept with one it should refuse, built alike except for a
 * status. Results come back as DataDiv wrappers: a result level of "0" means a pass, and a refusal
 * is filed in a map from a field or rule key to its message, read through errors(). Several
 * entries return functions or predicates that still have to be applied, to an operation name or to
 * a DataDiv, before any result exists.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import static kd.hr.hdm.business.StoreRows.row;
import static kd.hr.hdm.business.domain.transfer.service.impl.TransferTestData.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.SimpleFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.common.PermissionValidateUtil;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.entity.ValidateContext;
import kd.hr.hdm.business.domain.transfer.repository.PermissionRepository;
import kd.hr.hdm.business.domain.transfer.service.IBatchTransferValidatorService;
import kd.hr.hdm.business.domain.transfer.service.IMyTransferNewValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferConfirmDialogValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferInfoChangeDialogValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferPropertyChangeValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferSubmitValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferValidatorService;
import kd.hr.hdm.common.transfer.enums.TransferOperateTypeEnum;

/**
 * One run per validation job TV1-TV11, through the module's own entries, on rows put in the store.
 */
class TransferValidatorJobsTest {

    @BeforeEach
    void emptyStore() {
        HRBaseServiceHelper.clearStore();
    }

    /**
     * Returns the live map inside the context, so errors a predicate adds later show up in a map
     * fetched earlier.
     */
    private static Map<String, String> errors(DataDiv div) {
        return div.getValidatorContext().getValidateResult();
    }

    /**
     * Each call gives a fresh ValidateContext, so no two checks share an error map.
     */
    private static DataDiv div(DynamicObject bill) {
        return new DataDiv(bill, new ValidateContext());
    }

    @Test
    void tv1SubmitFromApplyListRunsEveryCheckAndStopsADraftOnlyRule() {
        // Bills "A" and "B" differ only in audit status. Submitting from the "apply" list passes
        // the first and files the draft-only message under auditstatus for the second.
        DynamicObject draft = bill("A", "3");
        DynamicObject submitted = bill("B", "3");
        List<DataDiv> result = ITransferValidatorService.getInstance()
                .batchValidate(Arrays.asList(draft, submitted)).apply("apply");
        assertEquals("0", result.get(0).getValidatorContext().getResultLevel());
        assertEquals("只能提交审批状态为“暂存”的单据。", errors(result.get(1)).get("auditstatus"));

        // Setting transferinstatus to "B" makes the second submit from the incoming side refuse
        // the same draft, again under auditstatus.
        draft.set("transferinstatus", "B");
        List<DataDiv> again = ITransferValidatorService.getInstance()
                .batchSecondSubmitValidate(Collections.singletonList(draft)).apply("in");
        assertEquals("只能提交调入审批状态为“待调入部门提交”“待调入部门重新提交”的单据。", errors(again.get(0)).get("auditstatus"));
    }

    @Test
    void tv2ConfirmArrivalAndItsDialog() {
        // Transfer status "4" with effect status "0" passes the arrival confirmation. Status "1"
        // is refused under transferstatus.
        DynamicObject toEffect = bill("C", "1");
        toEffect.set("transferstatus", "4");
        toEffect.set("transfereffectstatus", "0");
        DynamicObject transferring = bill("C", "1");
        transferring.set("transferstatus", "1");
        List<DataDiv> result = ITransferValidatorService.getInstance()
                .batchConfirmValidate(Arrays.asList(toEffect, transferring));
        assertEquals("0", result.get(0).getValidatorContext().getResultLevel());
        assertEquals("只能对调动状态为“待生效”且同步状态不为“同步中”的单据进行“确认到岗”操作。",
                errors(result.get(1)).get("transferstatus"));

        // The dialog reads the reality date from its own form, set here to two days from now, not
        // from the bill. The predicate returns false and files the future-date message under
        // validateReality.
        DynamicObject form = new HRBaseServiceHelper("hdm_transferbasebill").generateEmptyDynamicObject();
        form.set("realitydate", new Date(System.currentTimeMillis() + 2L * 24 * 3600 * 1000));
        DataDiv dialog = div(toEffect);
        assertFalse(ITransferConfirmDialogValidatorService.getInstance()
                .validateReality(toEffect, new SimpleDataModel(form)).test(dialog));
        assertEquals("“确认到岗”操作失败，不能操作实际调动日期为未来日期的数据。", errors(dialog).get("validateReality"));
    }

    @Test
    void tv3InformationChangeAndItsDialog() {
        // The two refusals land under different keys. Transfer status "1" is refused on
        // transferstatus, while status "4" with effect status "1" is refused on
        // transfereffectstatus.
        DynamicObject transferring = bill("C", "1");
        transferring.set("transferstatus", "1");
        DynamicObject synchronizing = bill("C", "1");
        synchronizing.set("transferstatus", "4");
        synchronizing.set("transfereffectstatus", "1");
        List<DataDiv> result = ITransferValidatorService.getInstance()
                .batchInfoChangealidate(Arrays.asList(transferring, synchronizing));
        assertEquals("只能对调动状态为“待生效”的单据进行“信息变更”操作。", errors(result.get(0)).get("transferstatus"));
        assertEquals("只能对调动状态为“待生效”且同步结果不为“同步中”的数据进行“信息变更”操作。",
                errors(result.get(1)).get("transfereffectstatus"));

        // Transfer status "3" is refused by the change dialog. The message is built from the
        // bill's person name and bill number.
        DynamicObject terminated = bill("C", "1");
        terminated.set("transferstatus", "3");
        DataDiv dialog = div(terminated);
        assertFalse(ITransferInfoChangeDialogValidatorService.getInstance().validateBillStatus().test(dialog));
        assertEquals(String.format("信息变更失败，“%1$s”的调动单（%2$s）已被终止。", terminated.getString("person.name"),
                terminated.getString("billno")), errors(dialog).get("validateBillStatus"));
    }

    @Test
    void tv4Withdraw() {
        // The withdraw check is the reverse of submit: "A" is refused under auditstatus and "B"
        // passes.
        DynamicObject draft = bill("A", "3");
        DynamicObject submitted = bill("B", "3");
        List<DataDiv> result = ITransferValidatorService.getInstance()
                .batchUnsubmitValidate(Arrays.asList(draft, submitted), "apply", "hdm");
        assertEquals("只能撤销审批状态为“已提交”“审核中”的单据。", errors(result.get(0)).get("auditstatus"));
        assertEquals("0", result.get(1).getValidatorContext().getResultLevel());
    }

    @Test
    void tv5Delete() {
        // The delete check passes "A" and refuses "B", filing the refusal under transferoutstatus.
        DynamicObject draft = bill("A", "3");
        DynamicObject submitted = bill("B", "3");
        List<DataDiv> result = ITransferValidatorService.getInstance()
                .batchDeleteValidate(Arrays.asList(draft, submitted), "apply", "hdm");
        assertEquals("0", result.get(0).getValidatorContext().getResultLevel());
        assertEquals("只能删除单据状态为“暂存”的单据。", errors(result.get(1)).get("transferoutstatus"));
    }

    @Test
    void tv6TerminateBillAndBatchBill() {
        // The statuses are passed as arguments, and the same bill gives opposite results, so the
        // arguments decide. The DataDiv only receives the error under terminalvalidate.
        DataDiv single = div(bill("C", "1"));
        assertTrue(ITransferValidatorService.getInstance().terminalValidate("4", "0").test(single));
        assertFalse(ITransferValidatorService.getInstance().terminalValidate("4", "1").test(single));
        assertEquals("只能终止调动状态为“调动中”“待生效”且同步结果不为“同步中”的单据。", errors(single).get("terminalvalidate"));

        // A batch row with billstatus "A" cannot be terminated, and the refusal goes under
        // batchtransferterminalvalidate.
        DynamicObject batch = row("hdm_transferbatch", "billno", "PL1", "billstatus", "A");
        DataDiv batchDiv = div(batch);
        assertFalse(ITransferValidatorService.getInstance().batchTransferTerminalValidate().test(batchDiv));
        assertEquals("只能终止单据状态为“已提交”“审批中”“审批通过”的数据。", errors(batchDiv).get("batchtransferterminalvalidate"));
    }

    @Test
    void tv7SingleBillChecksFromTheForm() {
        // The in-flow bill is saved so the repeat check can find it through the depemp id in the
        // map. The message uses the name from the map and that bill's number.
        DynamicObject inFlow = bill("B", "1");
        inFlow.set("transferstatus", "1");
        new HRBaseServiceHelper("hdm_transferbasebill").saveOne(inFlow);
        Map<String, Object> ermanfile = new HashMap<>();
        ermanfile.put("depemp_id", inFlow.getLong("bdepemp.id"));
        ermanfile.put("name", "张三");
        assertEquals(String.format("张三已处于调动流程中，调动单据编码为%s，无法发起调动，请重新选择调动人员。", inFlow.getString("billno")),
                ITransferValidatorService.getInstance().checkRepeatByErmanfile(ermanfile));

        // The license predicate works on a list and, on this store, files its message under
        // "license" on the entry.
        DataDiv licence = div(bill("A", "1"));
        ITransferSubmitValidatorService.getInstance().validateLicense().test(Collections.singletonList(licence));
        assertEquals("许可校验异常，无法发起调动，请联系系统管理员确认许可信息。", errors(licence).get("license"));
    }

    @Test
    void tv8BatchTransferSaveAndSummary() {
        // Row "E2" shares person, employee and depemp with the first bill, and both are batch
        // transfers. Saving the batch therefore files a duplicate-person message under bdepemp on
        // the first entry.
        DynamicObject batch = row("hdm_transferbatch", "billno", "PL1", "billstatus", "A");
        DynamicObject first = bill("A", "0");
        DynamicObject same = row("hdm_transferbasebill", "billno", "E2", "person", first.get("person"),
                "bemployee", first.get("bemployee"), "bdepemp", first.get("bdepemp"), "postpattern", "1",
                "transfertype", kd.hr.hdm.common.transfer.enums.TransferTypeEnum.BATCH.getType());
        first.set("transfertype", kd.hr.hdm.common.transfer.enums.TransferTypeEnum.BATCH.getType());
        IBatchTransferValidatorService service = IBatchTransferValidatorService.getInstance();
        List<DataDiv> result = service.saveValidate(batch, Arrays.asList(first, same), "batch");
        String name = first.getString("person.name");
        assertEquals(String.format("%1$s存在多行数据。", name), errors(result.get(0)).get("bdepemp"));

        // The summary counts both entries as persons and as failures, and gives the
        // duplicate-person reason. It also writes "B" into the first entry's entryvalidateresult
        // field, so building the summary changes the rows.
        Map<String, Object> summary = service.buildOperateInfoByValResult(result, TransferOperateTypeEnum.SUBMIT);
        assertEquals(2, summary.get("sumperson"));
        assertEquals(2, summary.get("failperson"));
        assertEquals("有重复的调动人员。", summary.get("errorreason"));
        assertEquals("B", first.getString("entryvalidateresult"));
    }

    @Test
    void tv9CompanyMustStayOnAnInnerTransfer() {
        // Only bcompany is set here, so acompany still holds the bill's own generated company.
        // Action 1050 then refuses the change, adds one error notification to the view and puts
        // bcompany back into acompany.
        DynamicObject bill = bill("A", "1");
        bill.set("bcompany", row("haos_adminorg", "number", "C1"));
        SimpleDataModel model = new SimpleDataModel(bill);
        SimpleFormView view = new SimpleFormView(model, new FormShowParameter());
        Boolean kept = ITransferPropertyChangeValidatorService.getInstance()
                .isCompanyRemained("bcompany", "acompany", 1050L).apply(view, model, 0);
        assertFalse(kept);
        assertEquals(Collections.singletonList("公司内调动时，调入公司应与调出公司相同，请重新选择调入部门。"), view.getErrorNotifications());
        assertSame(bill.get("bcompany"), model.getValue("acompany"));
    }

    @Test
    void tv10MyTransferPreChecks() {
        // The person is linked to user 1 and has a file of filetype 1010. The primary-file check
        // must return that file.
        DynamicObject person = row("hrpi_person", "name", "Me", "user", 1L);
        DynamicObject file = row("hspm_ermanfile", "person", person, "filetype", 1010L);
        assertEquals(file.getLong("id"), IMyTransferNewValidatorService.getInstance().primaryErmanFileValidate().getLong("id"));

        // A bill with originator "1" and audit status "B" makes the check throw KDBizException,
        // naming the bill number, instead of returning false.
        DynamicObject byHr = bill("B", "1");
        KDBizException blocked = assertThrows(KDBizException.class, () ->
                IMyTransferNewValidatorService.getInstance().inProcessByHrValidate().test(byHr.getLong("bemployee.id")));
        assertEquals(String.format("员工已处于调动流程“%1$s”中，无法新增调动申请，请联系管理员处理。", byHr.getString("billno")),
                blocked.getMessage());
    }

    @Test
    void tv11PermissionHelpers() {
        // A null argument yields "hdm". After setAppId, getAppId returns the new value.
        assertEquals("hdm", PermissionValidateUtil.getPermissionAppId(null));
        PermissionValidateUtil.setAppId("hdm_other");
        assertEquals("hdm_other", PermissionValidateUtil.getAppId());
        assertTrue(PermissionRepository.getInstance().checkOperatePermission("hdm_transferapply", "HRQXX0136", "hdm"));
        DynamicObject bill = bill("A", "1");
        // The data-rule check takes the filter array for the bill's id and returns a map keyed by
        // id; this bill is mapped to TRUE.
        Map<Object, Boolean> rule = PermissionRepository.getInstance().checkDataRule("hdm", "hdm_transferapply", "submit",
                new QFilter("id", "in", Collections.singletonList(bill.get("id"))).toArray());
        assertEquals(Boolean.TRUE, rule.get(bill.get("id")));
    }
}
