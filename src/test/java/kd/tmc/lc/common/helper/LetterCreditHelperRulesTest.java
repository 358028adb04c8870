/*
 * Covers the rest of LetterCreditHelper and ResManagerHelper's formatting. This includes
 * mother/child rows on a form model and their hyperlink rights, writing back and cancelling
 * mother/child rows between bills, link and pay-bill lookups, duplicate and closed checks, the app
 * parameters behind fee notices, and small field rules. Form work runs on MemoryDataModel and
 * MemoryFormView, whose rows, visible map and changed flag the assertions read. Bill work reads
 * stored bills back through load.
 */
package kd.tmc.lc.common.helper;

import static kd.tmc.lc.common.helper.Bills.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.MemoryDataModel;
import kd.bos.form.MemoryFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.lc.common.enums.BackCreditTypeEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;

/** Mother/child credits, links, duplicates, parameters, small rules and localized text. */
class LetterCreditHelperRulesTest {
    private static final String MOTHER = BackCreditTypeEnum.MOTHER_CREDIT.getValue(),
        CHILD = BackCreditTypeEnum.CHILD_CREDIT.getValue();

    @Test
    void motherChildFormRowAndLink() {
        Bills w = new Bills();
        MemoryDataModel model = new MemoryDataModel();
        MemoryFormView view = new MemoryFormView();
        // The model starts in child mode and is marked unchanged, so the assertion after filling
        // shows the flag is restored.
        model.setValue("backcredittype", CHILD);
        model.setDataChanged(false);
        DynamicObject mother = save(w.bill("lc_receipt", "number", "M1", "benefitertype", "bos_org", "totalarramount", 30,
            "benefiterother", "Acme Trading"));
        LetterCreditHelper.initCreditInfo(view, model, mother, null, Map.of(mother.getPkValue(), new BigDecimal(40)), 0);
        assertEquals("M1", model.rows.get(0).get("b_creditno"));
        amt("70", (BigDecimal) model.rows.get(0).get("b_rnopayamount"));
        assertNull(model.rows.get(0).get("b_camount"));
        // A benefitertype of bos_org shows the org and benefiter pickers and hides the free-text
        // fields.
        assertEquals(Map.of("b_org", true, "b_orgother", false, "b_benefiter", true, "b_benefiterother", false), view.visible);
        assertFalse(model.getDataChanged());

        model.setValue("backcredittype", MOTHER);
        DynamicObject child = w.bill("lc_lettercredit", "benefitertype", "other");
        // In mother mode a child letter fills row 1. b_cnopayamount takes the child's notarramount
        // of 110, and a benefitertype of other hides b_benefiter.
        LetterCreditHelper.initCreditInfo(view, model, null, child, new HashMap<>(), 1);
        amt("110", (BigDecimal) model.rows.get(1).get("b_cnopayamount"));
        assertEquals(false, view.visible.get("b_benefiter"));
        assertTrue(model.getDataChanged());
        // With neither bill, row 1's amount is cleared, but row 0 keeps its text until row 0
        // itself is called with nulls.
        LetterCreditHelper.initCreditInfo(view, model, null, null, new HashMap<>(), 1);
        assertNull(model.rows.get(1).get("b_camount"));
        assertEquals("Acme Trading", model.rows.get(0).get("b_orgother"));
        LetterCreditHelper.initCreditInfo(view, model, null, null, new HashMap<>(), 0);
        assertNull(model.rows.get(0).get("b_orgother"));

        long user = w.org.getLong("id");
        // The rights check uses the current user, set here to the org's id so that the stored
        // permission row matches.
        RequestContext.get().setCurrUserId(user);
        DynamicObject row = make("lc_backcredit", "org", w.org);
        assertFalse(LetterCreditHelper.hyperLink("lc", "b_childcredit", row));
        // One permission row for lc_lettercredit opens only b_childcredit links; the mother and
        // number columns stay closed.
        save("tmc_permission", "appid", "lc", "user", user, "org", w.org, "formid", "lc_lettercredit", "permitem", "47150e89000000ac");
        assertTrue(LetterCreditHelper.hyperLink("lc", "b_childcredit", row));
        assertFalse(LetterCreditHelper.hyperLink("lc", "b_mothercredit", row));
        assertFalse(LetterCreditHelper.hyperLink("lc", "b_creditno", row));
    }

    /**
     * Collects the ids in one column of the stored entry_backcredit rows, with null where a row
     * has no bill.
     */
    private static List<Object> backIds(DynamicObject bill, String field) {
        return load(bill).getDynamicObjectCollection("entry_backcredit").stream()
            .map(row -> row.get(field + ".id")).collect(Collectors.toList());
    }

    @Test
    void motherChildWriteBackAndItsCancel() {
        Bills w = new Bills();
        DynamicObject child = save(w.bill("lc_lettercredit"));
        DynamicObject receipt = make("lc_receipt", "isbackcredit", true, "backcredittype", MOTHER);
        row(receipt, "entry_backcredit", "b_childcredit", child);
        // A mother receipt's child row writes the receipt back onto the child as its mother.
        LetterCreditHelper.writeBackChildCredit(save(receipt));
        assertEquals(List.of(receipt.getPkValue()), backIds(child, "b_mothercredit"));

        DynamicObject letter = make("lc_lettercredit", "isbackcredit", true, "backcredittype", CHILD);
        row(letter, "entry_backcredit", "b_mothercredit", receipt);
        // A child letter adds itself to its mother receipt's child rows, after the child already
        // there.
        LetterCreditHelper.writeBackMotherChildCredit(save(letter));
        assertEquals(List.of(child.getPkValue(), letter.getPkValue()), backIds(receipt, "b_childcredit"));

        DynamicObject other = save("lc_receipt");
        // The child gains a row for another receipt and an empty row. After cancelling, only other
        // remains, so the empty row goes as well.
        save(withRow(child, other));
        save(withRow(child, null));
        LetterCreditHelper.cancelWriteBackChildCredit(receipt);
        assertEquals(List.of(other.getPkValue()), backIds(child, "b_mothercredit"));
        // Cancelling the child letter removes only itself from the receipt's child rows.
        LetterCreditHelper.cancelWriteBackMotherChildCredit(letter);
        assertEquals(List.of(child.getPkValue()), backIds(receipt, "b_childcredit"));

        DynamicObject mother = make("lc_lettercredit", "isbackcredit", true, "backcredittype", MOTHER);
        row(mother, "entry_backcredit", "b_childcredit", child);
        save(mother);
        save(withRow(child, mother));
        // A mother letter cancels the same way as a mother receipt, again leaving only other.
        LetterCreditHelper.cancelWriteBackMotherChildCredit(mother);
        assertEquals(List.of(other.getPkValue()), backIds(child, "b_mothercredit"));
    }

    /**
     * Adds a mother row to a freshly loaded copy, leaving the caller's in-memory letter as it was.
     */
    private static DynamicObject withRow(DynamicObject letter, DynamicObject mother) {
        DynamicObject stored = load(letter);
        row(stored, "entry_backcredit", "b_mothercredit", mother);
        return stored;
    }

    /**
     * Stores a link row from source to target by entity name and primary key.
     */
    private static void link(DynamicObject source, DynamicObject target) {
        save("tmc_botplink", "sourceentity", source.getDataEntityType().getName(), "sourceid", source.getPkValue(),
            "targetentity", target.getDataEntityType().getName(), "targetid", target.getPkValue());
    }

    private static boolean linked(DynamicObject target) {
        return QueryServiceHelper.exists("tmc_botplink", new QFilter("targetid", "=", target.getPkValue()).toArray());
    }

    @Test
    void linksGoWithTheLetterAndOpenPayBillsCount() {
        Bills w = new Bills();
        DynamicObject letter = save(w.bill("lc_lettercredit"));
        DynamicObject arrival = save("lc_arrival", "lettercredit", letter);
        link(letter, arrival);
        // The arrival still points at the letter, so the link is kept.
        LetterCreditHelper.deleteBotpRation("lc_arrival", arrival.getLong("id"), "lc_lettercredit", letter.getLong("id"));
        assertTrue(linked(arrival));
        save(arrival).set("lettercredit", save(w.bill("lc_lettercredit")));
        save(arrival);
        // Once the arrival is stored on another letter, the same call removes the link.
        LetterCreditHelper.deleteBotpRation("lc_arrival", arrival.getLong("id"), "lc_lettercredit", letter.getLong("id"));
        assertFalse(linked(arrival));

        link(save("lc_receipt"), letter);
        // The single-argument form removes the links whose target is the letter.
        LetterCreditHelper.deleteBotpRation(letter.getPkValue());
        assertFalse(linked(letter));

        link(arrival, save("cas_paybill", "billstatus", "A", "settletnumber", "S1"));
        link(arrival, save("cas_paybill", "billstatus", "G", "settletnumber", "S2"));
        // Only the linked pay bill with billstatus A and the given settletnumber counts. Status G
        // and an unlinked source id do not.
        assertTrue(LetterCreditHelper.checkPushPaybill(arrival.getLong("id"), "S1"));
        assertFalse(LetterCreditHelper.checkPushPaybill(arrival.getLong("id"), "S2"));
        assertFalse(LetterCreditHelper.checkPushPaybill(letter.getLong("id"), "S1"));
    }

    @Test
    void duplicatesAndClosing() {
        Bills w = new Bills();
        // The keys include the org's key, so they do not meet bills from other tests.
        String key = "K" + w.org.getPkValue();
        DynamicObject letter = save(w.bill("lc_lettercredit", "billno", key, "creditno", key, "creditapplyno", key,
            "bebankstatus", "TS"));
        // checkIsExist matches on billno or creditno. When both are given, both must match, and an
        // empty creditno finds nothing.
        assertTrue(LetterCreditHelper.checkIsExist("lc_lettercredit", key, null));
        assertTrue(LetterCreditHelper.checkIsExist("lc_lettercredit", null, key));
        assertFalse(LetterCreditHelper.checkIsExist("lc_lettercredit", key, "none"));
        assertFalse(LetterCreditHelper.checkIsExist("lc_lettercredit", null, ""));
        DynamicObject other = w.bill("lc_lettercredit", "creditno", key, "creditapplyno", key);
        // An unsaved letter with the same creditno and creditapplyno finds the stored one, while
        // the stored letter does not count itself.
        assertTrue(LetterCreditHelper.isExistsLcApply(other));
        assertTrue(LetterCreditHelper.isExistsCreditNo(other));
        assertFalse(LetterCreditHelper.isExistsLcApply(letter));
        assertFalse(LetterCreditHelper.isExistsCreditNo(letter));
        // After bebankstatus changes from TS to TF, the stored letter no longer counts as a
        // duplicate.
        save(letter).set("bebankstatus", "TF");
        save(letter);
        assertFalse(LetterCreditHelper.isExistsLcApply(other));
        assertFalse(LetterCreditHelper.isExistsCreditNo(other));
        // An empty creditno is not reported as existing.
        assertFalse(LetterCreditHelper.isExistsCreditNo(make("lc_lettercredit", "creditno", "")));

        // Returns empty while the letter is open, and the key once the stored letter is closed.
        assertEquals("", LetterCreditHelper.getIsCloseCreditStatus(letter));
        save(set(load(letter), "creditstatus", LetterCreditStatusEnum.DONE_CLOSE.getValue()));
        assertEquals(key, LetterCreditHelper.getIsCloseCreditStatus(letter));
    }

    @Test
    void feeNoticeSwitchesFollowTheParameterAndChannel() {
        Bills w = new Bills();
        long org = w.org.getLong("id");
        DynamicObject letter = w.bill("lc_lettercredit", "tradechannel", "offline");
        DynamicObject receipt = make("lc_receipt");
        MemoryDataModel model = new MemoryDataModel();
        model.setValue("tradechannel", "offline");
        // Parameters are stored per app, org and name. With reccompcredit false and no
        // reccomppresent row, all three checks fail.
        save("tmc_appparam", "appid", "lc", "org", org, "name", "reccompcredit", "value", false);
        assertFalse(LetterCreditHelper.checkRecCompPresent(letter, org));
        assertFalse(LetterCreditHelper.checkRecCompCredit(receipt, org));
        assertFalse(LetterCreditHelper.checkRecCompCredit(model, org));

        save("tmc_appparam", "appid", "lc", "org", org, "name", "reccomppresent", "value", true);
        save("tmc_appparam", "appid", "lc", "org", org, "name", "reccompcredit", "value", true);
        // With both parameters on, offline letters, receipts without a channel, and models all
        // pass.
        assertTrue(LetterCreditHelper.checkRecCompPresent(letter, org));
        assertTrue(LetterCreditHelper.checkRecCompPresent(receipt, org));
        assertTrue(LetterCreditHelper.checkRecCompCredit(letter, org));
        assertTrue(LetterCreditHelper.checkRecCompCredit(model, org));
        // The online channel turns the notices off even with both parameters on.
        letter.set("tradechannel", TradeChannelEnum.ONLINE.getValue());
        model.setValue("tradechannel", TradeChannelEnum.ONLINE.getValue());
        assertFalse(LetterCreditHelper.checkRecCompPresent(letter, org));
        assertFalse(LetterCreditHelper.checkRecCompCredit(letter, org));
        assertFalse(LetterCreditHelper.checkRecCompCredit(model, org));
    }

    @Test
    void smallRules() {
        MemoryDataModel model = new MemoryDataModel();
        // The bill type is stored under the fixed id that the default is taken from, and it starts
        // disabled.
        DynamicObject billType = save("lc_billtype", "id", 1173859806029548544L, "enable", false);
        LetterCreditHelper.setDefaultBillType(model);
        // A disabled type is not set as the default.
        assertNull(model.getValue("credittype"));
        save(set(billType, "enable", true));
        LetterCreditHelper.setDefaultBillType(model);
        assertEquals(billType.getPkValue(), ((DynamicObject) model.getValue("credittype")).getPkValue());
        // Setting the default does not mark the model as changed.
        assertFalse(model.getDataChanged());

        // Only isforward combined with zero forward days counts as forward.
        assertTrue(LetterCreditHelper.checkIsforward(make("lc_lettercredit", "isforward", true, "forwarddays", 0)));
        assertFalse(LetterCreditHelper.checkIsforward(make("lc_lettercredit", "isforward", true, "forwarddays", 3)));
        assertFalse(LetterCreditHelper.checkIsforward(make("lc_lettercredit", "forwarddays", 0)));

        // Locale values compare by their texts.
        assertTrue(LetterCreditHelper.isEquals(locale("a"), locale("a")));
        assertFalse(LetterCreditHelper.isEquals(locale("a"), locale("b")));
        LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(DynamicObjectType.of("multilanguagetext"));
        rows.addNew();
        LocaleDynamicObjectCollection same = new LocaleDynamicObjectCollection(rows.getRowType());
        same.addAll(rows);
        // A second collection holding the same row objects counts as equal.
        assertTrue(LetterCreditHelper.isEquals(rows, same));
        // Putting in a different, empty row object makes them differ.
        same.set(0, new LocaleDynamicObjectCollection(rows.getRowType()).addNew());
        assertFalse(LetterCreditHelper.isEquals(rows, same));
        same.set(0, rows.get(0));
        same.addNew();
        // With lengths 2 and 1 the result depends on order: a longer first argument differs, while
        // a shorter first argument counts as equal.
        assertFalse(LetterCreditHelper.isEquals(same, rows));
        assertTrue(LetterCreditHelper.isEquals(rows, same));
        // null counts as equal to an empty string, but not to "x" in either order.
        assertTrue(LetterCreditHelper.isEquals(null, ""));
        assertFalse(LetterCreditHelper.isEquals(null, "x"));
        assertFalse(LetterCreditHelper.isEquals("x", null));
        // 1.0 and 1.00 are expected to differ, as BigDecimal.equals treats a difference in scale.
        assertFalse(LetterCreditHelper.isEquals(new BigDecimal("1.0"), new BigDecimal("1.00")));

        DynamicObject arrival = make("lc_arrival", "exceedreson", "over", "exceeduser", 5L);
        // The exceed reason becomes an empty string and the exceed user becomes null.
        LetterCreditHelper.dealExceed(arrival);
        assertEquals("", arrival.getString("exceedreson"));
        assertNull(arrival.get("exceeduser"));
        // A null currency falls back to two places; otherwise the currency's amtprecision is used.
        assertEquals(2, LetterCreditHelper.getAmtprecision(null));
        assertEquals(4, LetterCreditHelper.getAmtprecision(make("bd_currency", "amtprecision", 4)));

        Bills w = new Bills();
        DynamicObject letter = save(w.bill("lc_lettercredit"));
        // The first occupation is confirmed as audited before the second call. After that,
        // deleteCreditUse leaves exactly the audited row.
        LetterCreditHelper.autoUseCreditLimit(letter, true, false, null);
        CreditLimitServiceHelper.confirmCreditLimit(letter, null, false, null);
        LetterCreditHelper.autoUseCreditLimit(letter, true, false, null);
        LetterCreditHelper.deleteCreditUse("lc_lettercredit", letter.getLong("id"));
        assertEquals(AUDIT, uses(letter).get(0).getString("billstatus"));
        assertEquals(1, uses(letter).size());
        assertEquals(uses(letter).get(0).getPkValue(), LetterCreditHelper.getCreditUse(letter.getLong("id"), "lc_lettercredit").getPkValue());
        CreditLimitServiceHelper.cancelCreditLimit(letter, null, false);
        // After cancelling, getCreditUse finds no row for the letter.
        assertNull(LetterCreditHelper.getCreditUse(letter.getLong("id"), "lc_lettercredit"));
    }

    private static OrmLocaleValue locale(String text) {
        OrmLocaleValue value = new OrmLocaleValue();
        // Only the zh_CN item is filled.
        value.setItem("zh_CN", text);
        return value;
    }

    @Test
    void localizedTextFormatsEveryLanguage() {
        LocaleString text = new LocaleString();
        text.setItem("zh_CN", "%s张");
        text.setItem("en_US", "%s bills");
        // Formats each language's pattern in place with the argument and returns the same object.
        assertSame(text, ResManagerHelper.getLocalString(text, 3));
        assertEquals(Map.of("zh_CN", "3张", "en_US", "3 bills"), text);
        LocaleString kept = new LocaleString();
        kept.setItem("zh_CN", "%s张");
        // A null argument array leaves the pattern untouched.
        ResManagerHelper.getLocalString(kept, (Object[]) null);
        assertEquals("%s张", kept.get("zh_CN"));
    }
}
