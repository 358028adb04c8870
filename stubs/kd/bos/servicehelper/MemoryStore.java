// Stand-in for the host platform's database: one in-memory store of saved objects, by entity name and id.
// It keeps copies and hands out copies, in which a reference reads the referenced object as it is stored now;
// it has no transactions.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class MemoryStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private static Map<Long, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    /** New objects and new entry rows (id null or 0) get a new id, on the caller's object too. */
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            giveIds(obj);
            table(obj.getDataEntityType().getName()).put(obj.getLong("id"), obj.copy());
        }
    }

    private static void giveIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", IDS.incrementAndGet());
        }
        for (String property : new ArrayList<>(obj.getDataEntityType().getProperties().keySet())) {
            if (obj.get(property) instanceof DynamicObjectCollection) {
                obj.getDynamicObjectCollection(property).forEach(MemoryStore::giveIds);
            }
        }
    }

    /** A copy of a stored object in which each reference to a stored object reads it as it is stored now. */
    private static DynamicObject view(DynamicObject stored) {
        return stored.copy(ref -> {
            Map<Long, DynamicObject> table = TABLES.get(ref.getDataEntityType().getName());
            return table == null ? null : table.get(ref.getLong("id"));
        });
    }

    /** The stored objects that pass every filter, in the order "field asc|desc" when given. */
    public static synchronized List<DynamicObject> select(String entityName, QFilter[] filters, String order) {
        List<DynamicObject> found = table(entityName).values().stream().map(MemoryStore::view)
            .filter(obj -> filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(obj)))
            .collect(Collectors.toList());
        if (order != null && !order.isBlank()) {
            String[] parts = order.trim().split("\\s+");
            Comparator<DynamicObject> byField = (a, b) -> QFilter.compare(a.get(parts[0]), b.get(parts[0]));
            found.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
        }
        return found;
    }

    public static synchronized int delete(String entityName, QFilter[] filters) {
        List<Long> ids = select(entityName, filters, null).stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        table(entityName).keySet().removeAll(ids);
        return ids.size();
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject find(String entityName, Object id) {
        DynamicObject stored = table(entityName).get(Long.valueOf(id.toString()));
        return stored == null ? null : view(stored);
    }

    /** A reference to a stored object: its copy, or an object holding only the id when none is stored. */
    public static DynamicObject ref(String entityName, Long id) {
        DynamicObject stored = find(entityName, id);
        if (stored != null) {
            return stored;
        }
        DynamicObject ref = new DynamicObject(DynamicObjectType.of(entityName));
        ref.set("id", id);
        return ref;
    }

    static List<DynamicObject> rows(String entityName, String fields, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : select(entityName, filters, null)) {
            DynamicObject row = new DynamicObject(DynamicObjectType.of(entityName));
            for (String field : fields.trim().split("\\s*,\\s*")) {
                Object value = obj.get(field);
                row.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }
}
