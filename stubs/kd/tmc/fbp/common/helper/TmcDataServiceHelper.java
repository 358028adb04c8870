// Stand-in for the treasury base module's data access, through the host platform's stand-in services.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcDataServiceHelper {
    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, fields, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String fields) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, fields, filters);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, "id", filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, fields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, "id", filters);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    /** A copy with no id: saving it adds a new object. */
    public static DynamicObject clone(DynamicObject obj) {
        DynamicObject copy = obj.copy();
        copy.set("id", 0L);
        return copy;
    }
}
