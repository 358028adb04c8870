// Stand-in for the treasury base module's credit-limit service: occupations are cfm_credituse rows in the
// stand-in store (sourcebillid, sourcebillentryid, sourcetype, creditlimit, currency, realamt, creditratio,
// returnamt, billstatus, isrelease), checked against the amount of the cfm_creditlimit object.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

public class CreditLimitServiceHelper {
    private static final String CREDIT_USE = "cfm_credituse";

    /** Adds a saved-status occupation for the bill; ratio 100 when none, set back on the bean. */
    public static void autoUseCreditLimit(CreditLimitUseBean bean) {
        if (bean.getCreditRatio() == null) {
            bean.setCreditRatio(Constants.ONE_HUNDRED);
        }
        DynamicObject use = BusinessDataServiceHelper.newDynamicObject(CREDIT_USE);
        use.set("sourcebillid", bean.getPkId());
        use.set("sourcebillentryid", bean.getPkId());
        use.set("sourcetype", bean.getEntityName());
        use.set("creditlimit", MemoryStore.ref("cfm_creditlimit", bean.getCreditLimitId()));
        use.set("currency", MemoryStore.ref("bd_currency", bean.getCurrencyId()));
        use.set("creditratio", bean.getCreditRatio());
        use.set("realamt", ratioOf(bean.getBizAmt(), bean.getCreditRatio()));
        use.set("returnamt", Constants.ZERO);
        use.set("billstatus", BillStatusEnum.SAVE.getValue());
        use.set("isrelease", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[] {use});
    }

    /** Audits the bill's occupations, unless they are only pre-occupied. */
    public static void confirmCreditLimit(DynamicObject bill, List<Long> entryIds, boolean isPreOccupy, Date date) {
        if (!isPreOccupy) {
            change(bill.getLong("id"), bill.getDataEntityType().getName(), use -> use.set("billstatus", BillStatusEnum.AUDIT.getValue()));
        }
    }

    /** Releases the bill's occupations, each giving back its whole amount. */
    public static void cancelCreditLimit(DynamicObject bill, List<Long> entryIds, boolean isPreOccupy) {
        change(bill.getLong("id"), bill.getDataEntityType().getName(), use -> {
            use.set("isrelease", Boolean.TRUE);
            use.set("returnamt", use.getBigDecimal("realamt"));
        });
    }

    /** Adds the amount to what the source bill's occupation has returned. */
    public static void returnCreditLimit(DynamicObject returnBill, DynamicObject sourceBill, boolean isPreOccupy,
        BigDecimal amount, Long returnEntryId, boolean isReturnAll, Date returnDate) {
        addReturn(sourceBill, amount);
    }

    /** Takes the amount back from what the source bill's occupation has returned. */
    public static void cancelReturnCreditLimit(DynamicObject returnBill, DynamicObject sourceBill, boolean isPreOccupy,
        BigDecimal amount, Long returnEntryId) {
        addReturn(sourceBill, amount.negate());
    }

    /** Occupies the new amount, at each occupation's ratio. */
    public static void updateCreditLimitUse(String entityName, Long billId, BigDecimal amount, boolean isPreOccupy) {
        change(billId, entityName, use -> use.set("realamt", ratioOf(amount, use.getBigDecimal("creditratio"))));
    }

    /** The bill's unreleased occupation, or null. */
    public static DynamicObject getCreditUseBill(Long billId, String entityName) {
        DynamicObject[] uses = uses(billId, entityName);
        return uses.length == 0 ? null : uses[0];
    }

    /** Fails when the amount is more than the limit has left beside the other bills' unreleased occupations. */
    public static CreditLimitF7ResBean validataCreditLimitAmt(CreditLimitUseBean bean) {
        DynamicObject creditLimit = BusinessDataServiceHelper.loadSingle(bean.getCreditLimitId(), "cfm_creditlimit");
        QFilter others = new QFilter("creditlimit", "=", bean.getCreditLimitId()).and("isrelease", "=", Boolean.FALSE)
            .and(new QFilter("sourcebillid", "!=", bean.getSourceBillId()).or("sourcetype", "!=", bean.getSourceType()));
        BigDecimal balance = creditLimit.getBigDecimal("amount");
        for (DynamicObject use : BusinessDataServiceHelper.load(CREDIT_USE, "realamt,returnamt", others.toArray())) {
            balance = balance.subtract(use.getBigDecimal("realamt")).add(use.getBigDecimal("returnamt"));
        }
        if (balance.compareTo(ratioOf(bean.getBizAmt(), bean.getCreditRatio())) < 0) {
            return new CreditLimitF7ResBean(false, String.format("授信额度[%s]可用余额不足，剩余%s。",
                creditLimit.getString("number"), balance.stripTrailingZeros().toPlainString()));
        }
        return new CreditLimitF7ResBean(true, "");
    }

    private static DynamicObject[] uses(Long billId, String entityName) {
        return BusinessDataServiceHelper.load(CREDIT_USE, "id", new QFilter("sourcebillid", "=", billId)
            .and("sourcetype", "=", entityName).and("isrelease", "=", Boolean.FALSE).toArray());
    }

    private static void change(Long billId, String entityName, Consumer<DynamicObject> change) {
        DynamicObject[] uses = uses(billId, entityName);
        for (DynamicObject use : uses) {
            change.accept(use);
        }
        SaveServiceHelper.save(uses);
    }

    private static void addReturn(DynamicObject sourceBill, BigDecimal amount) {
        DynamicObject use = getCreditUseBill(sourceBill.getLong("id"), sourceBill.getDataEntityType().getName());
        if (use != null) {
            use.set("returnamt", use.getBigDecimal("returnamt").add(amount));
            SaveServiceHelper.save(new DynamicObject[] {use});
        }
    }

    private static BigDecimal ratioOf(BigDecimal amount, BigDecimal ratio) {
        return amount.multiply(ratio).divide(Constants.ONE_HUNDRED, 2, RoundingMode.HALF_UP);
    }
}
