package kd.hr.hdm.business.reg;

import static kd.hr.hdm.business.StoreRows.row;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Rows of the regularisation tests, put into the store through the stand-in's own API.
 */
public final class RegTestData {

    private RegTestData() {
    }

    /** An object of the entity with the given values, not saved. */
    public static DynamicObject object(String entity, Object... fieldValues) {
        return fill(new HRBaseServiceHelper(entity).generateEmptyDynamicObject(), fieldValues);
    }

    private static DynamicObject fill(DynamicObject row, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    /** The row of the entity with that id as now stored. */
    public static DynamicObject load(String entity, long id) {
        return new HRBaseServiceHelper(entity).queryOne(id);
    }

    /** The rows of the entity whose field equals the value. */
    public static DynamicObject[] rows(String entity, String field, Object value) {
        return new HRBaseServiceHelper(entity).query("", new QFilter[]{new QFilter(field, "=", value)}, "id");
    }

    /** An employee ("hrpi_employee") whose labour relation status class is the given id and whose status has the name. */
    public static void employee(long id, long person, long labRelStatusCls, String statusName) {
        row("hrpi_employee", "id", id, "person", person, "labrelstatuscls", labRelStatusCls,
                "laborrelstatus", row("hbss_laborrelstatus", "name", statusName));
    }

    /** An employee file ("hspm_ermanfile") as a reference object of a bill, saved too. */
    public static DynamicObject ermanfile(long id, long employee, long person, String name) {
        DynamicObject file = row("hspm_ermanfile", "id", id, "employee", employee, "person", person,
                "depemp", id + 1000, "cmpemp", id + 2000, "name", name, "number", "E" + id);
        return object("hspm_ermanfile", "id", id, "employee", object("hrpi_employee", "id", employee),
                "person", person, "name", name, "depemp_id", file.getLong("depemp"), "org", 1L);
    }

    public static Date day(int offsetDays) {
        return new Date(System.currentTimeMillis() + offsetDays * 86_400_000L);
    }
}
