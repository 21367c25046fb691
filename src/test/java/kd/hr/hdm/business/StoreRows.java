package kd.hr.hdm.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Rows that the tests put into the in-memory store. */
public final class StoreRows {

    private StoreRows() {
    }

    /** Saves a new row of the entity with the given field/value pairs and returns it. */
    public static DynamicObject row(String entity, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return helper.saveOne(row);
    }
}
