// Stand-in for the host platform's rows of a multi-language text field.
package kd.bos.dataentity.entity;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    public LocaleDynamicObjectCollection(DynamicObjectType rowType) {
        super(rowType);
    }
}
