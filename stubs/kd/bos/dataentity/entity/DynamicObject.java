// Stand-in for the host platform's entity object: a value per property name, held in memory.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** A dotted name follows references; an unset "x_id" is the id of reference x. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        type.register(name);
        values.put(name, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue()
            : value == null || value.toString().isBlank() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(value) || "true".equals(value);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** An unset entry is created empty and kept, so rows added to it stay on this object. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
        if (rows == null) {
            rows = new DynamicObjectCollection(DynamicObjectType.of(name));
            set(name, rows);
        }
        return rows;
    }

    /** A deep copy: entry rows and referenced objects are copied too, each once. */
    public DynamicObject copy() {
        return copy(ref -> null);
    }

    /** A deep copy in which each reference that {@code stored} maps to an object is read as that object. */
    public DynamicObject copy(Function<DynamicObject, DynamicObject> stored) {
        return copy(new IdentityHashMap<>(), stored);
    }

    private DynamicObject copy(Map<DynamicObject, DynamicObject> done, Function<DynamicObject, DynamicObject> stored) {
        DynamicObject copy = done.get(this);
        if (copy != null) {
            return copy;
        }
        copy = new DynamicObject(type);
        done.put(this, copy);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                DynamicObject now = stored.apply((DynamicObject) value);
                value = (now == null ? (DynamicObject) value : now).copy(done, stored);
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getRowType());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy(done, stored));
                }
                value = rows;
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }
}
