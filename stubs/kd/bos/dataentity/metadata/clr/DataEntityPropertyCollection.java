// Stand-in for the host platform's property list of an entity type, by property name.
package kd.bos.dataentity.metadata.clr;

import java.util.HashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends HashMap<String, IDataEntityProperty> {
}
