// Stand-in for the host platform's form view: the tips shown, the fields refreshed and which keys are visible.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoryFormView implements IFormView {
    public final List<String> tips = new ArrayList<>();
    public final List<String> updated = new ArrayList<>();
    public final Map<String, Boolean> visible = new HashMap<>();

    @Override
    public void showTipNotification(String tip) {
        tips.add(tip);
    }

    @Override
    public void updateView(String key) {
        updated.add(key);
    }

    @Override
    public void setVisible(Boolean isVisible, String... keys) {
        for (String key : keys) {
            visible.put(key, isVisible);
        }
    }
}
