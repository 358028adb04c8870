// Stand-in for the host platform's query service: flat rows of the selected fields, a reference given as its id.
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.of(entityName));
        rows.addAll(MemoryStore.rows(entityName, fields, filters));
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.rows(entityName, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.select(entityName, filters, null).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String order, int top) {
        return MemoryStore.select(entityName, filters, order).stream().map(DynamicObject::getPkValue)
            .limit(top < 0 ? Long.MAX_VALUE : top).collect(Collectors.toList());
    }
}
