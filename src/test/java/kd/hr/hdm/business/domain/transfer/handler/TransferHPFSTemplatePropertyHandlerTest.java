/*
 * Tests that the handler writes a stored bill's actual target values into the employee's person
 * records and then updates the bill. setUp clears the in-memory store and seeds one current,
 * active row in each of four entities: managing scope, company employment, base location and job
 * relation. Each test saves a bill, passes the stored copy to saveHPFSEffectMessage, and reads the
 * rows back through current(). The first test expects changed values to replace the current rows,
 * leaving one current row per entity, and the bill to end with transferstatus 2 and auditstatus H.
 * The second expects unchanged values to add no rows and a status-3 bill to keep its statuses.
 */
package kd.hr.hdm.business.domain.transfer.handler;

import static kd.hr.hdm.business.domain.transfer.TransferTestData.bill;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.employee;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.ref;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.save;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.domain.transfer.TransferTestData;

/** TC3: writing a transfer of a new change action into the person data. */
class TransferHPFSTemplatePropertyHandlerTest {

    @BeforeEach
    void setUp() {
        // Clearing comes first because the tests count rows in the shared store, and rows left by
        // another test would change every length asserted below.
        HRBaseServiceHelper.clearStore();
        employee(1010L);
        record("hrpi_managingscope", "cmpemp", TransferTestData.CMPEMP);
        // Setting id to CMPEMP makes this the row that the managing-scope row above points to
        // through its cmpemp field.
        DynamicObject cmpemp = record("hrpi_cmpemp", "id", TransferTestData.CMPEMP);
        // The row is saved a second time with managing scope 901, so the first test can see it
        // become 902.
        cmpemp.set("managingscope", 901L);
        new HRBaseServiceHelper("hrpi_cmpemp").saveOne(cmpemp);
        DynamicObject location = record("hrpi_baselocation", "employee", TransferTestData.EMPLOYEE);
        // Base location starts at 51, so the first test's actual location 52 counts as a change,
        // while the second test expects 51 to stay.
        location.set("location", 51L);
        new HRBaseServiceHelper("hrpi_baselocation").saveOne(location);
        DynamicObject jobRel = record("hrpi_empjobrel", "employee", TransferTestData.EMPLOYEE);
        // Job 71 and grade 72 are the values the second test repeats on its bill, so nothing
        // differs there.
        jobRel.set("job", 71L);
        jobRel.set("jobgrade", 72L);
        new HRBaseServiceHelper("hrpi_empjobrel").saveOne(jobRel);
    }

    /** A current, active record of the employee in the entity. */
    private static DynamicObject record(String entity, String key, long value) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set(key, value);
        row.set("employee", TransferTestData.EMPLOYEE);
        // All three flags are set to 1 so that current() finds the row, since it filters on
        // iscurrentversion and businessstatus.
        row.set("iscurrentversion", "1");
        row.set("businessstatus", "1");
        row.set("datastatus", "1");
        return helper.saveOne(row);
    }

    private static DynamicObject[] current(String entity) {
        // Only iscurrentversion and businessstatus are filtered, so a replaced row drops out of
        // the result only if the handler changes one of those two flags.
        return new HRBaseServiceHelper(entity).query("", new QFilter[]{new QFilter("employee", "=", TransferTestData.EMPLOYEE),
                new QFilter("iscurrentversion", "=", "1"), new QFilter("businessstatus", "=", "1")});
    }

    @Test
    void changedScopeLocationAndJobGradeGetNewRecordsOfTheActualValuesAndTheBillIsFinished() {
        DynamicObject bill = bill("HP-1", "4", true);
        bill.set("amanagescope", ref(902L, null));
        bill.set("arealitybaselocation", ref(52L, null));
        // Both arealitybaselocation (52) and abaselocation (53) are set, and the check below
        // expects 52, so the actual location is the one written.
        bill.set("abaselocation", ref(53L, null));
        // acompany is 12, yet the company-employment row is expected to keep company 11, so this
        // field is not copied into that row.
        bill.set("acompany", ref(12L, null));
        bill.set("aevaluationjob", ref(71L, null));
        bill.set("ajobgrade", ref(73L, null));
        long id = save(bill);

        TransferHPFSTemplatePropertyHandler.getInstance().saveHPFSEffectMessage(new DynamicObject[]{stored(id)});

        assertEquals(902L, current("hrpi_managingscope")[0].getLong("managingscope.id"));
        assertEquals(1, current("hrpi_managingscope").length);
        assertEquals(52L, current("hrpi_baselocation")[0].getLong("location.id"));
        assertEquals(1, current("hrpi_baselocation").length);
        assertEquals(73L, current("hrpi_empjobrel")[0].getLong("jobgrade.id"));
        assertEquals(1, current("hrpi_cmpemp").length);
        assertEquals(902L, current("hrpi_cmpemp")[0].getLong("managingscope.id"));
        // The company-employment row keeps its single current version and takes the new scope 902
        // while its company stays 11.
        assertEquals(11L, current("hrpi_cmpemp")[0].getLong("company.id"));
        DynamicObject stored = stored(id);
        // After handling, the stored bill carries the employee file id in b_ermanfile.
        assertEquals(TransferTestData.FILE, stored.getLong("b_ermanfile"));
        assertEquals("2", stored.getString("transferstatus"));
        assertEquals("H", stored.getString("auditstatus"));
    }

    @Test
    void unchangedRecordsStayAndATerminatedBillIsNotFinished() {
        // This bill is in status 3 and repeats the job and grade that setUp stored, so the handler
        // finds nothing to change.
        DynamicObject bill = bill("HP-2", "3", true);
        bill.set("aevaluationjob", ref(71L, null));
        bill.set("ajobgrade", ref(72L, null));
        long id = save(bill);

        TransferHPFSTemplatePropertyHandler.getInstance().saveHPFSEffectMessage(new DynamicObject[]{stored(id)});

        assertEquals(1, current("hrpi_cmpemp").length);
        // The raw field is read here because the row is still the one setUp wrote with a plain
        // number.
        assertEquals(51L, current("hrpi_baselocation")[0].getLong("location"));
        // No filter is used, so this counts every row, current or not, and shows that no new
        // version was added.
        assertEquals(1, new HRBaseServiceHelper("hrpi_baselocation").query("", new QFilter[0]).length);
        assertEquals(1, new HRBaseServiceHelper("hrpi_empjobrel").query("", new QFilter[0]).length);
        assertEquals("3", stored(id).getString("transferstatus"));
        // The effect status stays 0 and the transfer status stays 3, so this bill is not moved on.
        assertEquals("0", stored(id).getString("transfereffectstatus"));
    }
}
