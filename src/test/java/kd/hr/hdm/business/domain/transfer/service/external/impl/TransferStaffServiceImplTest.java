/*
 * Tests staffing checks on transfer bills against rows seeded in the store. The first test runs
 * the save validator's staffing predicate over two bills, where only one org matches a refusing
 * haos_staff row. It checks that the reason lands only in that bill's ValidateContext and that the
 * batch summary reports a staffing error. The second shows getRealOrgTeamId reading the field it
 * is given until a hpfs_devparamconfig row names another bill field. The third feeds
 * StaffIsUpdateJudgementVO a stored bill together with either form data or a copy, and checks when
 * a change is reported.
 */
package kd.hr.hdm.business.domain.transfer.service.external.impl;

import static kd.hr.hdm.business.StoreRows.row;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.bill;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.ref;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.save;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.SimpleDataModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.entity.StaffIsUpdateJudgementVO;
import kd.hr.hdm.business.domain.transfer.entity.ValidateContext;
import kd.hr.hdm.business.domain.transfer.service.IBatchTransferValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferSaveValidatorService;
import kd.hr.hdm.business.domain.transfer.service.external.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferOperateTypeEnum;

/** TC10: staffing of transfer bills, the staffing org, and whether a staffing dimension changed. */
class TransferStaffServiceImplTest {

    /**
     * The service is a shared instance, and the data it reads lives in the store, which setUp
     * empties before each test.
     */
    private final TransferStaffService service = TransferStaffService.getInstance();

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
    }

    @Test
    void aStaffingRowThatDoesNotAllowRefusesTheBillAsAStaffingError() {
        // The refused bill keeps the default org from bill(), which resolves to 21 as the next
        // test shows, so it matches the staffing row added below.
        DataDiv refused = new DataDiv(stored(save(bill("ST-1", "1", false))), new ValidateContext());
        DynamicObject other = bill("ST-9", "1", false);
        // Moving the other bill to org 22 and another bdepemp keeps it away from the refusing
        // staffing row.
        other.set("arealityorg", ref(22L, "O2"));
        other.set("bdepemp", ref(702L, null));
        DataDiv allowed = new DataDiv(stored(save(other)), new ValidateContext());
        // The staffing row for org 21 refuses with a reason text; it is added after both bills are
        // saved, since only the validator reads it.
        row("haos_staff", "adminorg", 21L, "allow", false, "reason", "编制已满");

        ITransferSaveValidatorService.getInstance().validateStaffInfo().test(List.of(refused, allowed));

        // The stored message is the row's reason text inside square brackets, keyed by the
        // predicate's name.
        assertEquals("[编制已满]", refused.getValidatorContext().getValidateResult().get("validateStaffInfo"));
        assertFalse(allowed.getValidatorContext().getValidateResult().containsKey("validateStaffInfo"));
        // The summary for SUBMIT takes both DataDivs and gives a category label as errorreason,
        // not the row's own reason.
        Map<String, Object> summary = IBatchTransferValidatorService.getInstance()
                .buildOperateInfoByValResult(List.of(refused, allowed), TransferOperateTypeEnum.SUBMIT);
        assertEquals("编制异常", summary.get("errorreason"));
    }

    @Test
    void theStaffingOrgIsTheConfiguredBillFieldWhenOneIsSet() {
        DynamicObject bill = bill("ST-2", "1", false);
        bill.set("aaffiliateorg", ref(29L, null));
        save(bill);
        // With no config row, the field name passed in decides the result, so arealityorg.id gives
        // the default org 21.
        assertEquals(21L, service.getRealOrgTeamId("arealityorg.id", bill));

        HRBaseServiceHelper configs = new HRBaseServiceHelper("hpfs_devparamconfig");
        DynamicObject config = configs.generateEmptyDynamicObject();
        // A config row under businesskey staff_adminorg redirects the lookup to the bill field
        // named in businessvalue, so the same call then returns 29.
        config.set("businesskey", "staff_adminorg");
        config.set("businessvalue", "aaffiliateorg");
        configs.saveOne(config);
        assertEquals(29L, service.getRealOrgTeamId("arealityorg.id", bill));
        // The redirected field also joins the set returned by getMapFieldSet.
        assertTrue(service.getMapFieldSet().contains("aaffiliateorg"));
    }

    @Test
    void aStaffingDimensionChangeIsSeenOnOrgJobPositionOrDate() {
        DynamicObject before = bill("ST-3", "1", false);
        // The form holds the same org 21, position 31 and date as the bill, so no change is seen
        // until a job (81) is added.
        DynamicObject form = new DynamicObject();
        form.set("arealityorg", ref(21L, null));
        form.set("arealityposition", ref(31L, null));
        form.set("realitydate", before.getDate("realitydate"));
        assertFalse(new StaffIsUpdateJudgementVO(before, new SimpleDataModel(form)).isUpdate());
        form.set("arealityjob", ref(81L, null));
        assertTrue(new StaffIsUpdateJudgementVO(before, new SimpleDataModel(form)).isUpdate());

        // The copy compares equal until realitydate moves by 3 × 86,400,000 ms, which is three
        // days, and then a change is reported.
        DynamicObject after = DynamicObject.copy(before);
        assertFalse(new StaffIsUpdateJudgementVO(before, after).isUpdate());
        after.set("realitydate", new Date(before.getDate("realitydate").getTime() + 86_400_000L * 3));
        assertTrue(new StaffIsUpdateJudgementVO(before, after).isUpdate());
    }
}
