// Stand-in for the platform class kd.hr.hbp.business.servicehelper.HRBaseServiceHelper: reads and writes one entity of an in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    /** One table per entity name; rows keyed by id, in the order they were first saved. */
    private static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** Empties every table of the store. */
    public static void clearStore() {
        STORE.clear();
    }

    private Map<Long, DynamicObject> table() {
        return STORE.computeIfAbsent(entityName, k -> java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>()));
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject(new DynamicObjectType(entryName, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryName) {
        return new DynamicObjectCollection(new DynamicObjectType(entryName, parent.getDynamicObjectType()), parent);
    }

    // ---- queries: copies of whole rows, whatever the select list ----

    public DynamicObject[] query(String select, QFilter[] filters) {
        return query(select, filters, null);
    }

    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows;
        synchronized (table()) {
            // A field left out of the select list can still be read from these copies, unlike a
            // platform query, which loads only the selected properties.
            rows = table().values().stream().filter(row -> meets(row, filters)).map(DynamicObject::copy)
                    .collect(Collectors.toCollection(ArrayList::new));
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String select, Collection<?> pks) {
        return query(select, new QFilter("id", "in", pks).toArray());
    }

    public DynamicObject queryOne(String select, Object pkOrFilters) {
        QFilter[] filters = pkOrFilters instanceof QFilter[] ? (QFilter[]) pkOrFilters
                : pkOrFilters instanceof QFilter ? ((QFilter) pkOrFilters).toArray()
                : new QFilter("id", "=", pkOrFilters).toArray();
        DynamicObject[] rows = query(select, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String select, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = query(select, filters, orderBy);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne("", pk);
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters) {
        return query(select, filters);
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters, String orderBy) {
        return query(select, filters, orderBy);
    }

    public DynamicObject queryOriginalOne(String select, Object filters) {
        return queryOne(select, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query("", Arrays.asList(pks));
    }

    public boolean isExists(QFilter[] filters) {
        return query("id", filters).length > 0;
    }

    // ---- writes: copies are stored; a new row gets an id ----

    public Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            saveOne(row);
        }
        return rows;
    }

    public Object[] save(DynamicObjectCollection rows) {
        return save(rows.toArray(new DynamicObject[0]));
    }

    public DynamicObject saveOne(DynamicObject row) {
        giveIds(row);
        table().put(row.getLong("id"), DynamicObject.copy(row));
        return row;
    }

    public void update(DynamicObject[] rows) {
        save(rows);
    }

    public void updateOne(DynamicObject row) {
        saveOne(row);
    }

    public void deleteByFilter(QFilter[] filters) {
        synchronized (table()) {
            table().values().removeIf(row -> meets(row, filters));
        }
    }

    public void delete(Object[] pks) {
        deleteByFilter(new QFilter("id", "in", Arrays.asList(pks)).toArray());
    }

    private void giveIds(DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", ORM.create().genLongId(entityName));
        }
        for (Object value : row.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    if (entry.getLong("id") == 0L) {
                        entry.set("id", ORM.create().genLongId(entityName));
                    }
                }
            }
        }
    }

    private static boolean meets(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> one = Comparator.comparing(row -> (Comparable) sortKey(row.get(field)),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    private static Object sortKey(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return new java.math.BigDecimal(value.toString());
        }
        return value instanceof Comparable ? value : (value == null ? null : value.toString());
    }
}
