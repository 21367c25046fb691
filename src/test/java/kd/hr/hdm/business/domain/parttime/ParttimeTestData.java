package kd.hr.hdm.business.domain.parttime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Rows shared by the part-time tests. */
public final class ParttimeTestData {

    private ParttimeTestData() {
    }

    /** Saves a row of the entity with the given id and field/value pairs and returns it. */
    public static DynamicObject ref(String entity, long id, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("id", id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return helper.saveOne(row);
    }
}
