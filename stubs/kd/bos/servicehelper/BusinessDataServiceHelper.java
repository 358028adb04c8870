// Stand-in for the host platform's business data service: new objects, and copies loaded from the stand-in store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject obj = new DynamicObject(DynamicObjectType.of(entityName));
        obj.set("id", 0L);
        return obj;
    }

    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
        return load(entityName, fields, filters, null);
    }

    /**
     * Fields are ignored here; the whole stored object comes back, where the platform loads only
     * the listed fields.
     */
    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters, String order) {
        return MemoryStore.select(entityName, filters, order).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String fields, QFilter[] filters) {
        DynamicObject[] found = load(entityName, fields, filters);
        return found.length == 0 ? null : found[0];
    }
}
