/*
 * Builds and stores the bills and master data that the helper tests start from. Each new instance
 * saves its own org, bank category, bank, two-place currency, letter type and two audited, open
 * limits of 1000. Because the store is shared, this keeps each test's master data apart. The
 * static helpers set fields, save, reload, and list a bill's usage rows.
 */
package kd.tmc.lc.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/** Saves what the tests start from through the stand-in store, as a caller would. */
final class Bills {
    static final String SAVE = BillStatusEnum.SAVE.getValue(), AUDIT = BillStatusEnum.AUDIT.getValue();
    /**
     * The counter is shared by all instances and safe across threads, and the first id it hands
     * out is 11.
     */
    private static final AtomicLong IDS = new AtomicLong(10);

    final DynamicObject org = save("bos_org", "number", "ORG");
    final DynamicObject cate = save("bd_bankcgsetting", "number", "BC");
    final DynamicObject bank = save("bd_finorginfo", "bank_cate", cate);
    final DynamicObject usd = save("bd_currency", "number", "USD", "amtprecision", 2);
    final DynamicObject type = save("lc_billtype", "creditlimittype", save("cfm_creditlimittype"));
    /**
     * Both limits sit on the same bank, so a bill can move between them without failing the
     * bank-category check.
     */
    final DynamicObject limit = limit("CL", AUDIT, false), limit2 = limit("CL2", AUDIT, false);

    DynamicObject limit(String number, String status, boolean closed) {
        return save("cfm_creditlimit", "number", number, "amount", 1000, "status", status, "isclose", closed, "bank", bank);
    }

    /** An LC bill with org, bank, currency, letter type, limit, amount 100 (+10%) and audited status. */
    DynamicObject bill(String entityName, Object... values) {
        // Defaults come first and the caller's pairs after, so a pair overrides a default or
        // clears it with null. A notarramount of 110 is the amount raised by amountscaleupper.
        return set(make(entityName, "org", org, "bank", bank, "currency", usd, "credittype", type, "creditlimit", limit,
            "amount", 100, "amountscaleupper", 10, "creditamount", 100, "billstatus", AUDIT, "bizdate", new Date(),
            "totalarramount", 0, "notarramount", 110, "isclosed", false), values);
    }

    /** An id given before the first save, as the save operation does. */
    static long newId() {
        return IDS.incrementAndGet();
    }

    static DynamicObject make(String entityName, Object... values) {
        return set(BusinessDataServiceHelper.newDynamicObject(entityName), values);
    }

    /** Integers are taken as amounts. */
    static DynamicObject set(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            // Only Integer becomes a BigDecimal, so Long ids, Booleans and Strings pass through
            // unchanged.
            obj.set((String) values[i], values[i + 1] instanceof Integer ? new BigDecimal((Integer) values[i + 1]) : values[i + 1]);
        }
        return obj;
    }

    static DynamicObject row(DynamicObject bill, String entry, Object... values) {
        return set(bill.getDynamicObjectCollection(entry).addNew(), values);
    }

    static DynamicObject save(String entityName, Object... values) {
        return save(make(entityName, values));
    }

    static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    static DynamicObject load(DynamicObject obj) {
        // Reloads by primary key and by the object's own entity name, giving the stored state
        // rather than the in-memory copy.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /** The bill's credit usage rows, released ones too. */
    static List<DynamicObject> uses(DynamicObject bill) {
        return Arrays.asList(BusinessDataServiceHelper.load("cfm_credituse", "id",
            new QFilter("sourcebillid", "=", bill.getPkValue()).toArray()));
    }

    static List<DynamicObject> live(DynamicObject bill) {
        return uses(bill).stream().filter(use -> !use.getBoolean("isrelease")).collect(Collectors.toList());
    }

    static void amt(String expected, BigDecimal actual) {
        // Compares without trailing zeros in plain form, so 80.00 matches "80" and a difference in
        // scale alone never fails.
        assertEquals(expected, actual.stripTrailingZeros().toPlainString());
    }
}
