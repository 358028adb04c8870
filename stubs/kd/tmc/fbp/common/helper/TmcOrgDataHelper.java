// Stand-in for the treasury base module's permission check: tmc_permission rows in the stand-in store
// (appid, user, org, formid, permitem) grant it.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {
    public static boolean hasPermission(String appId, long userId, long orgId, String formId, String permItemId) {
        return QueryServiceHelper.exists("tmc_permission", new QFilter("appid", "=", appId).and("user", "=", userId)
            .and("org", "=", orgId).and("formid", "=", formId).and("permitem", "=", permItemId).toArray());
    }
}
