/*
 * Walks one letter of credit through its credit life on the helpers: an audited application
 * occupies part of a limit, the letter's first save takes that occupation over, and a bank reply
 * on an arrival goes to the online arrival handler. Master data is stored first through save. Both
 * bills are built by fill, so they share org, bank, currency, letter type, limit and amounts. The
 * letter finds the application only through creditapplyno, which must equal the application's
 * billno.
 */
package kd.tmc.lc.example;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.lc.common.helper.LetterCreditHelper;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

/**
 * 示例：申请单占用授信，信用证首次保存时接过申请单的占用，银行期限付款通知后归还授信并更新到单金额。
 * Runs on the in-memory stand-ins in stubs/.
 */
public class LetterCreditExample {

    public static void main(String[] args) {
        DynamicObject currency = save("bd_currency", "number", "USD");
        DynamicObject bank = save("bd_finorginfo", "name", "Example Bank");
        DynamicObject limit = save("cfm_creditlimit", "number", "CL-001", "amount", new BigDecimal("1000000"),
            "status", BillStatusEnum.AUDIT.getValue(), "bank", bank);
        DynamicObject creditType = save("lc_billtype", "creditlimittype", save("cfm_creditlimittype", "number", "LC"));
        DynamicObject org = save("bos_org", "number", "ORG-1");

        // 申请单：占用授信并审核
        DynamicObject apply = fill(BusinessDataServiceHelper.newDynamicObject("lc_bizapply"), org, bank, currency,
            creditType, limit, "billno", "APP-001");
        SaveServiceHelper.save(new DynamicObject[] {apply});
        // Ratio 80 on the credit amount of 100000 occupies 80000. The call returns the ratio,
        // which is stored as the application's creditgratio and saved again.
        apply.set("creditgratio", LetterCreditHelper.autoUseCreditLimit(apply, true, false, new BigDecimal("80")));
        SaveServiceHelper.save(new DynamicObject[] {apply});
        CreditLimitServiceHelper.confirmCreditLimit(apply, null, false, new Date());

        // 信用证：首次保存，保存操作先给新单据主键，再处理授信占用，最后入库
        DynamicObject letter = fill(BusinessDataServiceHelper.newDynamicObject("lc_lettercredit"), org, bank, currency,
            creditType, limit, "billno", "LC-001", "creditapplyno", "APP-001", "isclosed", false,
            "totalarramount", BigDecimal.ZERO, "notarramount", new BigDecimal("110000"));
        // The id is set by hand because letterCreditSaveProcess runs before the store save and
        // ties the usage row to the letter through this id.
        letter.set("id", 500L);
        LetterCreditHelper.letterCreditSaveProcess(letter, Collections.emptyMap());
        SaveServiceHelper.save(new DynamicObject[] {letter});

        // 到单：银行期限付款通知
        DynamicObject arrival = save("lc_arrival", "lettercredit", letter, "org", org, "arrivalamount",
            new BigDecimal("40000"), "arrivalcurrency", currency, "submittime", new Date(),
            "billstatus", BillStatusEnum.AUDIT.getValue());
        // The reply holds one detail line. Its detailSeqID carries the arrival's primary key, and
        // bankRefDate is in yyyyMMdd form.
        String reply = "{\"details\":[{\"detailSeqID\":\"" + arrival.getPkValue()
            + "\",\"ebStatus\":\"TS\",\"bankRefDate\":\"20261231\"}]}";
        OnlineServiceHelper.dealOnlineArrival(reply, arrival, "paymentCredit");

        // The usage row is found by the letter's id and entity name, not through the application.
        DynamicObject use = CreditLimitServiceHelper.getCreditUseBill(letter.getLong("id"), "lc_lettercredit");
        System.out.printf("letter usage: limit %s, ratio %s, occupied %s, returned %s, status %s%n",
            use.getDynamicObject("creditlimit").getString("number"), use.getBigDecimal("creditratio"),
            use.getBigDecimal("realamt"), use.getBigDecimal("returnamt"), use.getString("billstatus"));
        // The letter is reloaded so that the printed arrival totals are the stored ones, not the
        // in-memory copy's.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(letter.getPkValue(), "lc_lettercredit");
        System.out.printf("letter arrivals: total %s, not arrived %s%n",
            stored.getBigDecimal("totalarramount"), stored.getBigDecimal("notarramount"));
        DynamicObject paid = BusinessDataServiceHelper.loadSingle("lc_arrival", "arrivalstatus,endpaydate,doneamount",
            new QFilter("id", "=", arrival.getPkValue()).toArray());
        System.out.printf("arrival: status %s, end pay date %tF, paid %s%n",
            paid.getString("arrivalstatus"), paid.getDate("endpaydate"), paid.getBigDecimal("doneamount"));
    }

    /**
     * Shared defaults are set first and the caller's pairs after, so a pair overrides a default.
     * An amountscaleupper of 10 on an amount of 100000 gives the 110000 used as the letter's
     * notarramount.
     */
    private static DynamicObject fill(DynamicObject bill, DynamicObject org, DynamicObject bank, DynamicObject currency,
        DynamicObject creditType, DynamicObject limit, Object... values) {
        set(bill, "org", org, "bank", bank, "currency", currency, "credittype", creditType, "creditlimit", limit,
            "amount", new BigDecimal("100000"), "amountscaleupper", BigDecimal.TEN, "creditamount", new BigDecimal("100000"),
            "billstatus", BillStatusEnum.AUDIT.getValue(), "bizdate", new Date());
        return set(bill, values);
    }

    /**
     * Builds an object from name-value pairs and stores it at once, so later bills can refer to
     * it.
     */
    private static DynamicObject save(String entityName, Object... values) {
        DynamicObject obj = set(BusinessDataServiceHelper.newDynamicObject(entityName), values);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Takes alternating names and values. An odd count fails on values[i + 1], and a name that is
     * not a String fails the cast.
     */
    private static DynamicObject set(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }
}
