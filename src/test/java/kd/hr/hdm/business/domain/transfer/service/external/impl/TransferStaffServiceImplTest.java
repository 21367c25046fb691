package kd.hr.hdm.business.domain.transfer.service.external.impl;

import static kd.hr.hdm.business.domain.transfer.TransferTestData.bill;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.printed;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.ref;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.save;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.SimpleDataModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hdm.business.domain.transfer.TransferTestData;
import kd.hr.hdm.business.domain.transfer.entity.StaffIsUpdateJudgementVO;
import kd.hr.hdm.business.domain.transfer.service.external.TransferStaffService;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;

/** TC10: staffing query and occupation of transfer bills, and whether a staffing dimension changed. */
class TransferStaffServiceImplTest {

    private final TransferStaffService service = TransferStaffService.getInstance();

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
    }

    @Test
    void staffingIsAskedPerEmploymentAndOccupiedForStoredBills() {
        DynamicObject bill = stored(save(bill("ST-1", "1", false)));

        StaffResponse<StaffQueryOutParamMap> response = service.getStaffUseInfoDetail("NEW", Collections.singletonList(bill));
        assertTrue(response.isSuccess());
        assertTrue(response.getData().containsKey("D" + TransferTestData.DEPEMP));

        assertEquals("", printed(() -> service.occupyStaff(Collections.emptyList(), true)));
        assertTrue(printed(() -> service.occupyStaff(Collections.singletonList(bill), true))
                .contains("[TCC] hdm_IHAOSStaffUseService hrmp/haos/IHAOSStaffUseService accepted"));
        assertEquals(TransferPageHelperUtil.QUERYFIELD, service.getSelectProperties());
    }

    @Test
    void theStaffingOrgIsTheConfiguredBillFieldWhenOneIsSet() {
        DynamicObject bill = bill("ST-2", "1", false);
        bill.set("aaffiliateorg", ref(29L, null));
        save(bill);
        assertEquals(21L, service.getRealOrgTeamId("arealityorg.id", bill));

        HRBaseServiceHelper configs = new HRBaseServiceHelper("hpfs_devparamconfig");
        DynamicObject config = configs.generateEmptyDynamicObject();
        config.set("businesskey", "staff_adminorg");
        config.set("businessvalue", "aaffiliateorg");
        configs.saveOne(config);
        assertEquals(29L, service.getRealOrgTeamId("arealityorg.id", bill));
        assertTrue(service.getMapFieldSet().contains("aaffiliateorg"));
    }

    @Test
    void aStaffingDimensionChangeIsSeenOnOrgJobPositionOrDate() {
        DynamicObject before = bill("ST-3", "1", false);
        DynamicObject form = new DynamicObject();
        form.set("aorg", ref(21L, null));
        form.set("aposition", ref(31L, null));
        form.set("realitydate", before.getDate("realitydate"));
        assertFalse(new StaffIsUpdateJudgementVO(before, new SimpleDataModel(form)).isUpdate());
        form.set("ajob", ref(81L, null));
        assertTrue(new StaffIsUpdateJudgementVO(before, new SimpleDataModel(form)).isUpdate());

        DynamicObject after = DynamicObject.copy(before);
        assertFalse(new StaffIsUpdateJudgementVO(before, after).isUpdate());
        after.set("realitydate", new Date(before.getDate("realitydate").getTime() + 86_400_000L * 3));
        assertTrue(new StaffIsUpdateJudgementVO(before, after).isUpdate());
    }
}
