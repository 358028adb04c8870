// Stand-in for the host platform's entity type: one per entity name, knowing the properties set on its objects.
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private DynamicObjectType(String name) {
        this.name = name;
    }

    public static DynamicObjectType of(String name) {
        return TYPES.computeIfAbsent(name, DynamicObjectType::new);
    }

    public String getName() {
        return name;
    }

    /** The stand-in keeps no display names. */
    public LocaleString getDisplayName() {
        return null;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    void register(String property) {
        properties.computeIfAbsent(property, key -> (IDataEntityProperty) () -> null);
    }
}
