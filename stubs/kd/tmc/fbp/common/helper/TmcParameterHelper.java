// Stand-in for the treasury base module's application parameters: tmc_appparam rows in the stand-in store
// (appid, org, name, value); a parameter is on only when a row with value true says so.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcParameterHelper {
    public static boolean getAppBoolParameter(String appId, long orgId, String name) {
        return QueryServiceHelper.exists("tmc_appparam", new QFilter("appid", "=", appId).and("org", "=", orgId)
            .and("name", "=", name).and("value", "=", Boolean.TRUE).toArray());
    }
}
