// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject: a typed bag of values with dotted and _id paths.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Values are kept in a map keyed by property name, and each name is added to the type when it is
 * first set. A name that was never set therefore reads as null here, and getLong or getInt give 0,
 * whereas the platform class throws ORMDesignException for a property its type lacks. A dotted
 * path can pass through a reference held as a bare id, for the field names listed in
 * REFERENCED_ENTITIES. Such a path is followed by querying the referenced row through
 * HRBaseServiceHelper, a lookup the platform class does not make.
 */
public class DynamicObject implements java.io.Serializable {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    /** The entity a reference field points at, for references held as a raw id that a path reads through. */
    private static final Map<String, String> REFERENCED_ENTITIES = Map.of("person", "hrpi_person",
            "affaction", "hpfs_chgaction", "ermanfile", "hspm_ermanfile", "trace", "bos_user");

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType(null));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType(null) : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || values.containsKey(name + "_id") || type.hasProperty(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
        type.register(name, value);
        if (name.endsWith("_id")) {
            String ref = name.substring(0, name.length() - 3);
            if (values.get(ref) != null) {
                values.put(ref, value);
            }
        } else {
            values.remove(name + "_id");
        }
    }

    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (path.endsWith("_id")) {
                String ref = path.substring(0, path.length() - 3);
                return values.containsKey(ref) ? idOf(values.get(ref)) : null;
            }
            return values.get(path + "_id");
        }
        Object head = get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head instanceof Collection) {
            List<Object> all = new ArrayList<>();
            for (Object row : (Collection<?>) head) {
                Object v = row instanceof DynamicObject ? ((DynamicObject) row).get(rest) : null;
                if (v instanceof Collection) {
                    all.addAll((Collection<?>) v);
                } else {
                    all.add(v);
                }
            }
            return all;
        }
        if (head != null && "id".equals(rest)) {
            return head;
        }
        DynamicObject row = resolve(path.substring(0, dot), head);
        return row == null ? null : row.get(rest);
    }

    /** The row of the referenced entity that a reference held as a raw id stands for; null when unknown. */
    private static DynamicObject resolve(String field, Object id) {
        String entity = REFERENCED_ENTITIES.get(field.substring(field.lastIndexOf('.') + 1));
        return id == null || entity == null ? null : new HRBaseServiceHelper(entity).queryOne(id);
    }

    private static Object idOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        // a reference held as its raw id: the referenced row, else an object that carries just that id
        DynamicObject ref = resolve(path, v);
        if (ref != null) {
            return ref;
        }
        ref = new DynamicObject();
        ref.set("id", v);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name, type), this);
        if (v instanceof Collection) {
            for (Object row : (Collection<?>) v) {
                rows.add((DynamicObject) row);
            }
        }
        values.put(name, rows);
        return rows;
    }

    public long getLong(String path) {
        Number n = toNumber(get(path));
        return n == null ? 0L : n.longValue();
    }

    public int getInt(String path) {
        Number n = toNumber(get(path));
        return n == null ? 0 : n.intValue();
    }

    public BigDecimal getBigDecimal(String path) {
        Object v = get(path);
        if (v == null) {
            // an unset decimal property reads as zero
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        Number n = toNumber(v);
        return n == null ? null : new BigDecimal(n.toString());
    }

    public boolean getBoolean(String path) {
        Object v = get(path);
        return Boolean.TRUE.equals(v) || "1".equals(v) || "true".equals(v);
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }

    public Date getDate(String path) {
        return toDate(get(path));
    }

    public LocaleString getLocaleString(String path) {
        Object v = get(path);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    /** Numbers, numeric strings, booleans and referenced objects' ids as a number; else null. */
    public static Number toNumber(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Dates, and strings in yyyy-MM-dd[ HH:mm:ss] form, as a Date; else null. */
    public static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String && !((String) v).isEmpty()) {
            try {
                return DateUtils.parseDateStrictly((String) v, DATE_PATTERNS);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    /** A deep copy: nested objects and collections are copied too. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.type);
        source.values.forEach((k, v) -> target.values.put(k, copyValue(v, target)));
        return target;
    }

    private static Object copyValue(Object v, DynamicObject parent) {
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection from = (DynamicObjectCollection) v;
            DynamicObjectCollection to = from instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(from.getDynamicObjectType(), parent)
                    : new DynamicObjectCollection(from.getDynamicObjectType(), parent);
            from.forEach(row -> to.add(copy(row)));
            return to;
        }
        return v;
    }

    /** Two values that stand for the same row of the same entity (or entry) are equal. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        Object id = rowId(this);
        return other instanceof DynamicObject && id != null && id.equals(rowId((DynamicObject) other))
                && Objects.equals(type.getName(), ((DynamicObject) other).type.getName());
    }

    @Override
    public int hashCode() {
        Object id = rowId(this);
        return id == null ? System.identityHashCode(this) : Objects.hash(type.getName(), id);
    }

    /** The id as text, null for a row that has none yet. */
    private static String rowId(DynamicObject row) {
        Number id = toNumber(row.getPkValue());
        return id == null ? (row.getPkValue() == null ? null : row.getPkValue().toString())
                : id.longValue() == 0L ? null : String.valueOf(id.longValue());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
