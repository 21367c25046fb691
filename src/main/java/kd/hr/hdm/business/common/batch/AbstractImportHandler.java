package kd.hr.hdm.business.common.batch;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * One base-data column of an entry import: cacheNumnbers gathers the numbers of one row,
 * listAllIdByNumber looks all of them up for the batch, number2Id rewrites one row with the ids.
 * The BO that runs the handler gives access to the other handlers of the same batch.
 */
public abstract class AbstractImportHandler {

    protected final EntryImportNumberToIdBO entryImportNumberToIdBO;

    protected AbstractImportHandler(EntryImportNumberToIdBO entryImportNumberToIdBO) {
        this.entryImportNumberToIdBO = entryImportNumberToIdBO;
    }

    public abstract void cacheNumnbers(EntryImportWrapper entryImportWrapper);

    public abstract Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> listAllIdByNumber();

    public abstract void number2Id(EntryImportWrapper entryImportWrapper);

    /**
     * The "number" of the base-data object held in the field; null when the field is absent, null
     * or not an object.
     */
    protected String getJsonBaseDataDyNumber(JSONObject jsonObject, String field) {
        if (!(jsonObject.get(field) instanceof Map)) {
            return null;
        }
        return jsonObject.getJSONObject(field).getString("number");
    }

    /**
     * The "id" of the base-data object held in the field (or the id held in the field itself); 0
     * when there is none.
     */
    protected long getJsonBaseDataDyId(JSONObject jsonObject, String field) {
        Object value = jsonObject.get(field);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (!(value instanceof Map)) {
            return 0L;
        }
        return jsonObject.getJSONObject(field).getLongValue("id");
    }

    /**
     * Number to boid over the versions of versioned base data; all versions of one number share
     * the boid, the first one found is kept.
     */
    protected Map<String, Long> hisBaseDataToNumberBoIdGroupMap(DynamicObjectCollection hisBaseData) {
        Map<String, Long> numberAndBoId = new LinkedHashMap<>(hisBaseData.size());
        for (DynamicObject version : hisBaseData) {
            String number = version.getString("number");
            if (number != null && version.get("boid") != null) {
                numberAndBoId.putIfAbsent(number, version.getLong("boid"));
            }
        }
        return numberAndBoId;
    }

    /**
     * The same as hisBaseDataToNumberBoIdGroupMap for versions given as maps.
     */
    protected Map<String, Long> hisBaseDataMapToNumberBoIdGroupMap(List<Map<String, Object>> hisBaseData) {
        Map<String, Long> numberAndBoId = new LinkedHashMap<>(hisBaseData.size());
        for (Map<String, Object> version : hisBaseData) {
            Object number = version.get("number");
            Object boid = version.get("boid");
            if (number != null && boid instanceof Number) {
                numberAndBoId.putIfAbsent(number.toString(), ((Number) boid).longValue());
            }
        }
        return numberAndBoId;
    }
}
