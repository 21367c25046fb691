// Stand-in for the platform class kd.sdk.hr.hpfs.business.mservice.helper.ChgRecordHelper: builds the changed records of a person change.
package kd.sdk.hr.hpfs.business.mservice.helper;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

public class ChgRecordHelper {

    /** A new version of the current row: a copy with a new id and the same boid. */
    public static DynamicObject getHisDyById(PerChgBizInfoNew info, DynamicObject current, String entityName) {
        DynamicObject his = DynamicObject.copy(current);
        his.set("boid", boid(current));
        his.set("id", ORM.create().genLongId(entityName));
        return his;
    }

    /** A new current row of the entity with a new id. */
    public static DynamicObject createDynamicObject(PerChgBizInfoNew info, String entityName) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        row.set("id", ORM.create().genLongId(entityName));
        row.set("iscurrentversion", "1");
        return row;
    }

    public static void updIdsRecord(String entityName, DynamicObject before, DynamicObject after,
            PerChgBizInfoNew info, String chgMode) {
        add(info, entityName, new ChgRecordEntryDto(chgMode, ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(),
                before == null ? null : boid(before), before == null ? null : before.getLong("id"), boid(after),
                after.getLong("id"), after));
    }

    public static void addChgIdRecord(String entityName, PerChgBizInfoNew info, long id, String flowType,
            DynamicObject row) {
        add(info, entityName, new ChgRecordEntryDto(ChgModeEnum.ADD_NEW.getChgMode(), flowType, null, null,
                row.getLong("boid") != 0L ? row.getLong("boid") : id, id, row));
    }

    public static void deleteEntityRecord(PerChgBizInfoNew info, String entityName) {
        info.getEntityRecord().remove(entityName);
    }

    static void add(PerChgBizInfoNew info, String entityName, ChgRecordEntryDto dto) {
        info.getEntityRecord().computeIfAbsent(entityName, k -> new ArrayList<>()).add(dto);
    }

    private static long boid(DynamicObject row) {
        return row.getLong("boid") != 0L ? row.getLong("boid") : row.getLong("id");
    }
}
