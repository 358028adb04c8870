// Stand-in for the treasury base module's guarantee use: tmc_guaranteeuse rows in the stand-in store
// (bizbillid, returnamt), one per guarantee a bill uses.
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;

public class GuaranteeUseHelper {
    private static final String GUARANTEE_USE = "tmc_guaranteeuse";

    /** Adds each returned amount to the bill's guarantee-use rows. */
    public static void returnGuaranteeUse(List<GuaranteeUseReturnBean> returnBeans) {
        for (GuaranteeUseReturnBean returnBean : returnBeans) {
            DynamicObject[] uses = usesOf(returnBean.getBizBillId());
            for (DynamicObject use : uses) {
                use.set("returnamt", use.getBigDecimal("returnamt").add(returnBean.getReturnAmount()));
            }
            SaveServiceHelper.save(uses);
        }
    }

    /** Puts the bill's guarantee-use rows on its entry_guaranteeuse. */
    public static void genContractUseInfo(DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry_guaranteeuse");
        rows.clear();
        for (DynamicObject use : usesOf(bill.getLong("id"))) {
            rows.addNew().set("guaranteeuse", use);
        }
    }

    private static DynamicObject[] usesOf(Long bizBillId) {
        return BusinessDataServiceHelper.load(GUARANTEE_USE, "id,returnamt", new QFilter("bizbillid", "=", bizBillId).toArray());
    }
}
