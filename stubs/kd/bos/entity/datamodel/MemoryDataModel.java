// Stand-in for the host platform's form data model: header values, entry rows by index, and the changed flag.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoryDataModel implements IDataModel {
    public final Map<String, Object> values = new HashMap<>();
    public final List<Map<String, Object>> rows = new ArrayList<>();
    private boolean dataChanged;

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        values.put(key, value);
        dataChanged = true;
    }

    @Override
    public void setValue(String key, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new HashMap<>());
        }
        rows.get(row).put(key, value);
        dataChanged = true;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}
