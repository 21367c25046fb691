/*
 * Tests two save-time checks offered to extensions, on an in-memory store that setUp clears before
 * each test. The first test drives the affected-action check through validate() on one
 * SimpleDataModel, whose company fields are read back after each call. The second test passes
 * three bills, and a map of change infos keyed by bill id, to the job-relation extension. It then
 * checks which infos lose their hrpi_empjobrel entry and which gain records.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import static kd.hr.hdm.business.StoreRows.row;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.bill;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.SimpleDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.SimpleFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.domain.transfer.TransferTestData;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

/** TC13: the save-time checks the module offers to extensions. */
class TransferSaveExtendServicesTest {

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
    }

    /**
     * Sets affaction to a reference to the given action id and runs the check with a null first
     * argument, over a form view built on the same model. The model is reused across calls, so
     * each call sees the company values the previous one left.
     */
    private static boolean validate(long actionId, SimpleDataModel model) {
        model.setValue("affaction", ref(actionId, null));
        return new TansferSaveExtendServiceImpl().affactionSaveValidate(null, model,
                new SimpleFormView(model, new FormShowParameter()));
    }

    @Test
    void targetCompanyMustMatchTheActionKind() {
        DynamicObject bill = bill("EX-0", "0", false);
        bill.set("bcompany", ref(801L, "C1"));
        bill.set("acompany", ref(801L, "C1"));
        SimpleDataModel model = new SimpleDataModel(TransferTestData.stored(TransferTestData.save(bill)));

        // Both companies are 801: action 1050 passes and action 201060 fails. The failing call
        // also clears acompany.
        assertTrue(validate(1050L, model));
        assertFalse(validate(201060L, model));
        assertNull(model.getValue("acompany"));
        // With acompany at 802, action 1060 passes and 1050 fails. The failing call puts the very
        // bcompany object back into acompany, which assertSame checks.
        model.setValue("acompany", ref(802L, "C2"));
        assertTrue(validate(1060L, model));
        assertFalse(validate(1050L, model));
        assertSame(model.getValue("bcompany"), model.getValue("acompany"));
    }

    @Test
    void jobRelationChangesOnlyWhenGradeOrLevelIsSetAndDiffers() {
        // The employee's current job relation is job 71 at grade 72; the three bills below are
        // compared with it.
        row("hrpi_empjobrel", "employee", TransferTestData.EMPLOYEE, "job", 71L, "jobgrade", 72L, "iscurrentversion", "1",
                "businessstatus", "1", "datastatus", "1");
        // Bill 1 has no evaluation job or grade, bill 2 repeats job 71 and grade 72, and bill 3
        // keeps job 71 but moves to grade 73.
        DynamicObject noGrade = bill("EX-1", "4", true);
        noGrade.set("id", 1L);
        DynamicObject same = bill("EX-2", "4", true);
        same.set("id", 2L);
        same.set("aevaluationjob", ref(71L, null));
        same.set("ajobgrade", ref(72L, null));
        DynamicObject raised = bill("EX-3", "4", true);
        raised.set("id", 3L);
        raised.set("aevaluationjob", ref(71L, null));
        raised.set("ajobgrade", ref(73L, null));
        Map<Long, PerChgBizInfoNew> infos = new HashMap<>();
        for (long id = 1L; id <= 3L; id++) {
            PerChgBizInfoNew info = new PerChgBizInfoNew();
            info.setBillId(id);
            info.setChgActionId(1050L);
            // Each info starts with an empty hrpi_empjobrel list. This separates dropping the key
            // from leaving it empty or filling it.
            info.getEntityRecord().put("hrpi_empjobrel", new ArrayList<>());
            infos.put(id, info);
        }

        new TransferEmpJobRelChgSaveExtendServiceImpl().setEmpJobRelExtend(new DynamicObject[]{noGrade, same, raised}, infos);

        // Bills 1 and 2 lose the key entirely instead of keeping an empty list.
        assertFalse(infos.get(1L).getEntityRecord().containsKey("hrpi_empjobrel"));
        assertFalse(infos.get(2L).getEntityRecord().containsKey("hrpi_empjobrel"));
        List<ChgRecordEntryDto> records = infos.get(3L).getEntityRecord().get("hrpi_empjobrel");
        // Bill 3 gets two records in order: one with change mode "2", then one with mode "0" that
        // carries grade 73.
        assertEquals(2, records.size());
        assertEquals("2", records.get(0).getChgMode());
        assertEquals("0", records.get(1).getChgMode());
        assertEquals(73L, records.get(1).getDataDy().getLong("jobgrade.id"));
    }
}
