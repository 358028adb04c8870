// Stand-in for the treasury base module's surety lookup: the stored fbd_suretybill objects whose entry
// rows name the bill as their debt (debttype, debtbillid).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SuretyHelper {
    /** Fills the bill's entry_surety with a row per surety bill. */
    public static void setSuretyInfo(DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry_surety");
        rows.clear();
        QFilter debtFilter = new QFilter("entry.debttype", "=", bill.getDataEntityType().getName())
            .and("entry.debtbillid", "=", bill.getLong("id"));
        for (DynamicObject suretyBill : BusinessDataServiceHelper.load("fbd_suretybill", "id", debtFilter.toArray())) {
            rows.addNew().set("suretybill", suretyBill);
        }
    }
}
