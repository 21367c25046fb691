// Stand-in for the platform class kd.sdk.hr.hpfs.utils.ChgActionUtils: the change category of change actions ("hpfs_chgaction" rows of the in-memory store).
package kd.sdk.hr.hpfs.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ChgActionUtils {

    /** Action id to its "chgcategory"; actions without one are left out. */
    public static Map<Long, DynamicObject> getChgCategoryActionType(List<Long> actionIds) {
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject action : new HRBaseServiceHelper("hpfs_chgaction").query("chgcategory",
                new QFilter("id", "in", actionIds).toArray())) {
            if (action.get("chgcategory") != null) {
                result.put(action.getLong("id"), action.getDynamicObject("chgcategory"));
            }
        }
        return result;
    }
}
