// Stand-in for the host platform's call into another application's service; only the surety bill's
// debt status service is here, working on the stand-in store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.surety.SuretyDebtEntryStatusInfo;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String service = String.join("/", cloudId, appId, serviceName, methodName);
        if (!"tmc/fbd/suretyService/updateDebtStatus".equals(service)) {
            throw new KDBizException("No such service: " + service);
        }
        SuretyDebtEntryStatusInfo info = (SuretyDebtEntryStatusInfo) params[0];
        DynamicObject[] suretyBills = BusinessDataServiceHelper.load("fbd_suretybill", "entry",
            new QFilter("entry.debttype", "=", info.getEntityName()).and("entry.debtbillid", "=", info.getId()).toArray());
        for (DynamicObject suretyBill : suretyBills) {
            for (DynamicObject debt : suretyBill.getDynamicObjectCollection("entry")) {
                if (info.getEntityName().equals(debt.getString("debttype")) && info.getId() == debt.getLong("debtbillid")) {
                    debt.set("debtstatus", info.getBizStatus());
                }
            }
        }
        SaveServiceHelper.save(suretyBills);
        // The platform returns whatever the called service method returns; this stub always
        // returns null.
        return null;
    }
}
