// Stand-in for the treasury base module's form helper: sets which fields the view shows.
package kd.tmc.fbp.common.helper;

import kd.bos.form.IFormView;

public class TmcViewInputHelper {
    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }
}
