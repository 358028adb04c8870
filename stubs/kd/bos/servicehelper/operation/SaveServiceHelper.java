// Stand-in for the host platform's save service: stores copies in the stand-in store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {
    public static void save(DynamicObject[] objects) {
        MemoryStore.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        MemoryStore.save(objects);
    }
}
