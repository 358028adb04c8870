/*
 * Exercises LetterCreditHelper's credit-limit work against bills built by Bills. It covers
 * occupying and forced re-occupying, the letter's first and later saves, changes driven by an
 * application, unaudit adjustment, the credit-check messages, surety checks, the letter info view,
 * and arrival amounts. Each test makes its own Bills, so limits start unused. Results are read
 * back through uses or live, and amounts are compared with amt.
 */
package kd.tmc.lc.common.helper;

import static kd.tmc.lc.common.helper.Bills.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.common.enums.FeeSourceEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.property.LetterCreditHistoryProp;
import kd.tmc.lc.common.property.LetterCreditProp;

/** Credit occupation, letter and application saves, checks, surety, letter info and arrivals. */
class LetterCreditHelperCreditTest {

    @Test
    void occupyCreditOnceUnlessForced() {
        Bills w = new Bills();
        DynamicObject letter = save(w.bill("lc_lettercredit"));
        // Ratio 80 on a credit amount of 100 returns 80 and stores one usage of 80 in saved
        // status, not audited.
        amt("80", LetterCreditHelper.autoUseCreditLimit(letter, false, true, new BigDecimal(80)));
        // The call is not forced and an occupation already exists, so the ratio 50 is ignored, 80
        // comes back, and no second row appears.
        amt("80", LetterCreditHelper.autoUseCreditLimit(letter, false, true, new BigDecimal(50)));
        DynamicObject use = uses(letter).get(0);
        assertEquals(1, uses(letter).size());
        assertEquals(SAVE, use.getString("billstatus"));
        amt("80", use.getBigDecimal("realamt"));
        // Forced with a null ratio, a second usage row is added and the ratio falls back to 100.
        amt("100", LetterCreditHelper.autoUseCreditLimit(letter, true, true, null));
        assertEquals(2, uses(letter).size());

        // Passing 30 gives a business amount of 70, which is the credit amount 100 less 30.
        amt("70", LetterCreditHelper.getCreditLimitUseInfo(letter, null, new BigDecimal(30)).getBizAmt());
        amt("110", LetterCreditHelper.getAmount(letter));
        letter.set("amountscaleupper", new BigDecimal("12.345"));
        // 100 × 1.12345 = 112.345. Rounded to the currency's two places with the half going up,
        // this gives 112.35.
        amt("112.35", LetterCreditHelper.getAmount(letter));
    }

    @Test
    void letterFirstSaveTakesOverTheApplicationsOccupation() {
        Bills w = new Bills();
        // The billno includes the org's key, so it names only this test's application.
        // creditgratio is 80, while the occupation below uses 70.
        DynamicObject apply = save(w.bill("lc_bizapply", "billno", "AP" + w.org.getPkValue(), "creditgratio", 80));
        LetterCreditHelper.autoUseCreditLimit(apply, true, false, new BigDecimal(70));
        CreditLimitServiceHelper.confirmCreditLimit(apply, null, false, new Date());
        DynamicObject letter = w.bill("lc_lettercredit", "id", newId(), "creditapplyno", apply.getString("billno"),
            "billstatus", SAVE);
        LetterCreditHelper.letterCreditSaveProcess(letter, new HashMap<>());

        // The usage now points at the letter by id and type, keeps the occupation's ratio 70, and
        // is back in saved status. The application's row shows its full 100 returned.
        DynamicObject use = uses(letter).get(0);
        assertEquals(1, uses(letter).size());
        assertEquals(letter.getLong("id"), use.getLong("sourcebillentryid"));
        assertEquals("lc_lettercredit", use.getString("sourcetype"));
        assertEquals(SAVE, use.getString("billstatus"));
        amt("70", use.getBigDecimal("creditratio"));
        amt("100", uses(apply).get(0).getBigDecimal("returnamt"));

        // another amount than the application's: a new occupation at the application's ratio
        DynamicObject other = w.bill("lc_lettercredit", "id", newId(), "creditapplyno", apply.getString("billno"),
            "creditamount", 90);
        // 90 × 80 percent = 72. This uses the application's creditgratio of 80, not the 70 its own
        // occupation used, and the new row is audited at once.
        LetterCreditHelper.letterCreditSaveProcess(other, new HashMap<>());
        use = uses(other).get(0);
        amt("72", use.getBigDecimal("realamt"));
        assertEquals(AUDIT, use.getString("billstatus"));
    }

    @Test
    void letterResaveMovesThenCancelsTheOccupation() {
        Bills w = new Bills();
        DynamicObject letter = w.bill("lc_lettercredit", "id", newId(), "billstatus", SAVE);
        // There are two entry rows: a new one, and one that already carries sourceentryid 7, as a
        // copied row would.
        DynamicObject entry = row(letter, "entrys");
        DynamicObject copied = row(letter, "entrys", LetterCreditHistoryProp.SOURCEENTRYID, 7L);
        LetterCreditHelper.letterCreditSaveProcess(letter, new HashMap<>());
        save(letter);
        // Processing again after the store save still leaves a single live occupation.
        LetterCreditHelper.letterCreditSaveProcess(letter, new HashMap<>());
        assertEquals(1, live(letter).size());

        letter.set("creditlimit", w.limit2);
        // After the move, the only live occupation is on limit2, and three rows exist when
        // released ones are counted.
        LetterCreditHelper.letterCreditSaveProcess(letter, new HashMap<>());
        save(letter);
        assertEquals(w.limit2.getPkValue(), live(letter).get(0).getLong("creditlimit.id"));
        assertEquals(3, uses(letter).size());
        // The new entry's sourceentryid is filled with its own id, while the copied row keeps 7.
        assertEquals(entry.getLong("id"), entry.getLong(LetterCreditHistoryProp.SOURCEENTRYID));
        assertEquals(7L, copied.getLong(LetterCreditHistoryProp.SOURCEENTRYID));

        letter.set("creditlimit", null);
        // With no limit, every usage row of the letter is removed, released ones included.
        LetterCreditHelper.letterCreditSaveProcess(letter, new HashMap<>());
        assertTrue(uses(letter).isEmpty());
    }

    @Test
    void letterChangedFromApplication() {
        Bills w = new Bills();
        DynamicObject letter = save(w.bill("lc_lettercredit"));
        LetterCreditHelper.autoUseCreditLimit(letter, true, false, null);
        DynamicObject apply = save(w.bill("lc_bizapply", "creditlimit", w.limit2, "creditgratio", 60));
        // The application occupies limit2 at ratio 60, forced.
        LetterCreditHelper.autoUseCreditLimit(apply, true, true, null);
        // The history flag and applyId make the letter's save count as a change produced from that
        // application.
        Map<String, String> change = Map.of(LetterCreditProp.OP_HISTORY_KEY, "true", "applyId", apply.getString("id"));

        letter.set("creditlimit", w.limit2);
        LetterCreditHelper.letterCreditSaveProcess(letter, change);
        // The application's occupation is taken over: none of its rows stay live. The letter has
        // one live row on limit2, audited, at ratio 60.
        assertTrue(live(apply).isEmpty());
        DynamicObject use = live(letter).get(0);
        assertEquals(1, live(letter).size());
        assertEquals(w.limit2.getPkValue(), use.getLong("creditlimit.id"));
        assertEquals(AUDIT, use.getString("billstatus"));
        amt("60", use.getBigDecimal("creditratio"));

        save(letter).set("amount", 200);
        LetterCreditHelper.letterCreditSaveProcess(letter, change);
        // An amount of 200 raised by 10 percent is 220, and 60 percent of that is the 132
        // occupied.
        amt("132", live(letter).get(0).getBigDecimal("realamt"));

        // an arrival keeps the letter on its limit
        save("lc_arrival", "lettercredit", letter);
        save(set(apply, "creditlimit", w.limit));
        save(letter).set("creditlimit", w.limit);
        // The application is also stored back on the first limit, so the arrival is what keeps the
        // occupation on limit2.
        LetterCreditHelper.letterCreditSaveProcess(letter, change);
        assertEquals(w.limit2.getPkValue(), live(letter).get(0).getLong("creditlimit.id"));
    }

    @Test
    void applicationEditChangesTheLetterAndOccupiesItsOwnLimit() {
        Bills w = new Bills();
        DynamicObject letter = save(w.bill("lc_lettercredit"));
        DynamicObject apply = w.bill("lc_bizapply", "id", newId(), "lettercredit", letter, "creditlimit", w.limit2);
        // Saving an application tied to a letter marks the stored letter as changing. It also
        // occupies limit2 with a saved row and sets the application's creditgratio to 100.
        LetterCreditHelper.applyEditSaveOrSubmit(apply);
        assertEquals(LetterCreditStatusEnum.CHANGE_ING.getValue(), load(letter).getString("creditstatus"));
        assertEquals(SAVE, live(apply).get(0).getString("billstatus"));
        amt("100", apply.getBigDecimal("creditgratio"));

        // stored on another limit, now on the letter's: the earlier occupation goes and none is added
        save(apply).set("creditlimit", w.limit);
        // When the helper runs, the stored application is on limit2 and the in-memory one is on
        // the letter's limit.
        LetterCreditHelper.applyEditSaveOrSubmit(apply);
        assertTrue(live(apply).isEmpty());

        save(letter).set("creditlimit", null);
        save(letter);
        DynamicObject other = w.bill("lc_bizapply", "id", newId(), "lettercredit", letter);
        // With the letter stored without a limit, an application on the default limit gets a live
        // occupation of its own.
        LetterCreditHelper.applyEditSaveOrSubmit(other);
        assertEquals(1, live(other).size());

        // Writes the given status onto the application's letter.
        LetterCreditHelper.applyEditSaveOrSubmit_Letter(apply, LetterCreditStatusEnum.DONE_CLOSE.getValue());
        assertEquals(LetterCreditStatusEnum.DONE_CLOSE.getValue(), load(letter).getString("creditstatus"));
    }

    @Test
    void unauditAdjustFollowsTheApplication() {
        Bills w = new Bills();
        DynamicObject letter = save(w.bill("lc_lettercredit", "amount", 200));
        LetterCreditHelper.autoUseCreditLimit(letter, true, false, null);
        DynamicObject apply = save(w.bill("lc_bizapply", "creditgratio", 50));
        // The first adjustment keeps the letter's own ratio: 200 plus 10 percent is 220 at ratio
        // 100, not at the application's 50.
        LetterCreditHelper.changeUnAuditCreditLimit(letter, apply);
        amt("220", live(letter).get(0).getBigDecimal("realamt"));

        set(letter, "amount", 100, "currency", save("bd_currency", "number", "EUR"));
        // With amount 100 and another currency, a second usage row is made, and the live one takes
        // the application's ratio 50.
        LetterCreditHelper.changeUnAuditCreditLimit(letter, apply);
        assertEquals(2, uses(letter).size());
        amt("50", live(letter).get(0).getBigDecimal("creditratio"));

        set(letter, "currency", w.usd, "creditlimit", w.limit2);
        // On limit2 the letter's live row has ratio 100, and the application gains a live row in
        // saved status.
        LetterCreditHelper.changeUnAuditCreditLimit(letter, apply);
        DynamicObject use = live(letter).get(0);
        assertEquals(w.limit2.getPkValue(), use.getLong("creditlimit.id"));
        amt("100", use.getBigDecimal("creditratio"));
        assertEquals(SAVE, live(apply).get(0).getString("billstatus"));

        letter.set("creditlimit", null);
        // Without a limit, the letter keeps no live row, while the application now holds two.
        LetterCreditHelper.changeUnAuditCreditLimit(letter, apply);
        assertTrue(live(letter).isEmpty());
        assertEquals(2, live(apply).size());

        set(letter, "creditlimit", w.limit);
        apply.set("creditlimit", null);
        // With the letter back on a limit and the application without one, the letter gets one
        // live row again.
        LetterCreditHelper.changeUnAuditCreditLimit(letter, apply);
        assertEquals(1, live(letter).size());
    }

    @Test
    void creditCheck() {
        Bills w = new Bills();
        DynamicObject letter = save(w.bill("lc_lettercredit"));
        // A stored, audited letter on an open limit with enough balance passes with an empty
        // message.
        assertEquals("", check(letter));
        // Missing amount, bank and org give one combined message.
        assertEquals("请填写金额、开证行、开证人。", check(w.bill("lc_lettercredit", "amount", null, "bank", null, "org", null)));
        DynamicObject limit = w.limit("L1", SAVE, false);
        letter.set("creditlimit", limit);
        // The letter is saved so the check reads the limit's current status. An unaudited limit is
        // named by its number.
        assertEquals("授信额度单[L1]非已审核状态。", check(save(letter)));
        save(set(limit, "status", AUDIT));
        assertEquals("", check(load(letter)));
        letter.set("creditlimit", w.limit("L2", AUDIT, true));
        assertEquals("授信额度单[L2]已关闭。", check(letter));
        set(letter, "creditlimit", w.limit, "bank", save("bd_finorginfo", "bank_cate", save("bd_bankcgsetting")));
        // A bank from another bank category does not match the category of the limit's bank.
        assertEquals("开证行和占用授信的授信机构对应的银行类别不匹配。", check(letter));

        set(letter, "bank", w.bank, "creditamount", 950);
        LetterCreditHelper.autoUseCreditLimit(save(w.bill("lc_lettercredit")), true, false, null);
        // The other letter occupies its full 100, which leaves 1000 − 100 = 900, too little for
        // 950.
        assertEquals("授信额度[CL]可用余额不足，剩余900。", check(letter));
        save(w.bill("lc_bizapply", "billno", "AP" + w.org.getPkValue()));
        letter.set("creditapplyno", "AP" + w.org.getPkValue());
        // With creditapplyno naming a stored application, the same 950 gives no message.
        assertEquals("", check(letter));
        LetterCreditHelper.autoUseCreditLimit(letter, true, false, null);
        letter.set("creditapplyno", null);
        // Once the letter holds its own occupation, the check returns empty even without an
        // application.
        assertEquals("", check(letter));
    }

    /**
     * Wraps the bill as the data entity that checkCreditlimit takes.
     */
    private static String check(DynamicObject bill) {
        return LetterCreditHelper.checkCreditlimit(new ExtendedDataEntity(bill));
    }

    @Test
    void suretyMessagesFlagAndStatus() {
        Bills w = new Bills();
        // A guarantee of ",3,", a rate of 10 and 60 in USD pass while no surety bill refers to the
        // letter.
        DynamicObject letter = save(w.bill("lc_lettercredit", "guarantee", ",3,", "promisrate", 10, "suretycur", w.usd,
            "suretymoney", 60));
        assertEquals("", LetterCreditHelper.checkContainsSurety(letter));
        DynamicObject surety = make("fbd_suretybill", "currency", w.usd, "surplusamount", 60, "enable", true,
            "bizstatus", SuretyBizStatusEnum.SURETY_DONE.getValue());
        // The surety bill's entry points back at the letter through debttype and debtbillid. The
        // bill is done, enabled and has 60 left.
        row(surety, "entry", "debttype", "lc_lettercredit", "debtbillid", letter.getPkValue());
        save(surety);
        assertEquals("", LetterCreditHelper.checkContainsSurety(letter));
        letter.set("suretymoney", new BigDecimal(61));
        // 61 exceeds the 60 left on the surety bill.
        assertEquals("保证金初始金额不能大于保证金存入单的剩余金额，请检查。", LetterCreditHelper.checkContainsSurety(letter));
        letter.set("suretycur", save("bd_currency", "number", "EUR"));
        assertEquals("保证金币种与所选择的保证金分录中的币种不一致，请检查。", LetterCreditHelper.checkContainsSurety(letter));
        // Each change keeps the earlier ones, so the messages show the order of the checks:
        // guarantee and rate first, then currency, then amount.
        letter.set("promisrate", null);
        assertEquals("只有担保方式包含保证金，且保证金比例大于0，才允许存入保证金。", LetterCreditHelper.checkContainsSurety(letter));

        // There are no entry_surety rows yet, so issurety is false.
        LetterCreditHelper.setIsSurety(letter);
        assertFalse(letter.getBoolean("issurety"));
        row(letter, "entry_surety", "suretybill", surety);
        set(letter, "promisrate", 10, "guarantee", "1");
        // A guarantee of "1" fails the guarantee rule even with a rate of 10.
        assertEquals("只有担保方式包含保证金，且保证金比例大于0，才允许存入保证金。", LetterCreditHelper.checkContainsSurety(letter));
        // issurety follows the entry_surety rows, not the guarantee rule.
        LetterCreditHelper.setIsSurety(letter);
        assertTrue(letter.getBoolean("issurety"));

        // Writes the status onto the surety bill's debt row for this letter.
        LetterCreditHelper.updateSuretyStatus(letter, "closed");
        assertEquals("closed", load(surety).getDynamicObjectCollection("entry").get(0).getString("debtstatus"));
    }

    @Test
    void letterInfoWithFeesSuretyAndCredit() {
        Bills w = new Bills();
        DynamicObject letter = save(w.bill("lc_lettercredit"));
        // Ratio 50 occupies 100 × 50% = 50, which later shows as creditamt.
        LetterCreditHelper.autoUseCreditLimit(letter, true, false, new BigDecimal(50));
        DynamicObject arrival = save("lc_arrival", "lettercredit", letter, "billstatus", AUDIT,
            "arrivalstatus", ArrivalStatusEnum.ARRIVAL_CONFIRM.getValue());
        // Three fees: LINKGEN in saved status on the letter, HAND audited on its arrival, and HAND
        // in saved status on the letter.
        fee(letter, FeeSourceEnum.LINKGEN, SAVE, 5);
        fee(arrival, FeeSourceEnum.HAND, AUDIT, 7);
        fee(letter, FeeSourceEnum.HAND, SAVE, 9);
        DynamicObject surety = make("fbd_suretybill");
        row(surety, "entry", "debttype", "lc_lettercredit", "debtbillid", letter.getPkValue());
        save(surety);

        DynamicObject info = LetterCreditHelper.getLetterInfo(letter.getLong("id"), true);
        List<DynamicObject> fees = info.getDynamicObjectCollection("feedetail");
        // The saved HAND fee of 9 is left out, and the rows come in creation order, 5 then 7.
        assertEquals(2, fees.size());
        amt("5", fees.get(0).getBigDecimal("feeamt"));
        amt("7", fees.get(1).getBigDecimal("feeamt"));
        assertEquals("lc_lettercredit", fees.get(0).getString("feeproducttype"));
        assertEquals(surety.getPkValue(), info.getDynamicObjectCollection("entry_surety").get(0).getLong("suretybill.id"));
        assertEquals(w.usd.getPkValue(), info.getLong("creditcurrency.id"));
        amt("50", info.getBigDecimal("creditamt"));
        save(set(w.limit, "isclose", true));
        // Once the limit is closed, creditamt is no longer filled.
        assertNull(LetterCreditHelper.getLetterInfo(letter.getLong("id"), true).get("creditamt"));
    }

    private static void fee(DynamicObject source, FeeSourceEnum feeSource, String status, int amount) {
        // System.nanoTime grows with each call, so the fees get distinct, rising modify times.
        DynamicObject fee = make("cfm_feebill", "feesource", feeSource.getValue(), "billstatus", status,
            "modifytime", new Date(System.nanoTime()));
        row(fee, "entry", "srcbillid", source.getPkValue(), "feedetailamt", amount, "producttype", make("bd_producttype", "id", 1001L));
        save(fee);
    }

    @Test
    void arrivalAmountsDatesAndPayment() {
        Bills w = new Bills();
        DynamicObject letter = save(w.bill("lc_lettercredit", "notarramount", 100));
        Long id = letter.getLong("id");
        Date day = new Date(86400000L);
        // Adding 30 arrived gives a total of 30 and a notarramount of 100 − 30 = 70, and the date
        // map sets negotiatingdate.
        LetterCreditHelper.updateLetterArr("lc_lettercredit", Map.of(id, new BigDecimal(30)), Map.of(id, day));
        amt("30", load(letter).getBigDecimal("totalarramount"));
        amt("70", load(letter).getBigDecimal("notarramount"));
        assertEquals(day, load(letter).getDate("negotiatingdate"));
        // Taking the 30 back gives a total of 0, but notarramount becomes 110 (the amount plus 10
        // percent), not the 100 stored before.
        LetterCreditHelper.updateLetterArr("lc_lettercredit", Map.of(id, new BigDecimal(-30)));
        amt("0", load(letter).getBigDecimal("totalarramount"));
        amt("110", load(letter).getBigDecimal("notarramount"));
        LetterCreditHelper.updateLetterDateArr("lc_lettercredit", Map.of(id, new Date(0)));
        assertEquals(new Date(0), load(letter).getDate("negotiatingdate"));

        assertFalse(LetterCreditHelper.isHaveArrival(letter));
        save("lc_arrival", "lettercredit", letter, "arrivalamount", 60, "doneamount", 60);
        assertTrue(LetterCreditHelper.isHaveArrival(letter));
        // Arrivals have already paid 60, and 110 − 60 = 50 is the point where the check turns
        // true.
        assertFalse(LetterCreditHelper.checkPayamount(letter, new BigDecimal(49)));
        assertTrue(LetterCreditHelper.checkPayamount(letter, new BigDecimal(50)));
        save("lc_arrival", "lettercredit", letter, "arrivalamount", 50, "doneamount", 0);
        // Both arrivals are returned, including the one with nothing paid.
        assertEquals(2, LetterCreditHelper.queryArrivalInfo(letter).length);
    }

    @Test
    void arrivalReturnsAndTakesBackTheLettersCredit() {
        Bills w = new Bills();
        DynamicObject letter = save(w.bill("lc_lettercredit"));
        LetterCreditHelper.autoUseCreditLimit(letter, true, false, null);
        DynamicObject arrival = save("lc_arrival", "lettercredit", letter, "arrivalamount", 40);
        // true returns the arrival's 40 to the letter's usage row, and false takes it back to 0.
        LetterCreditHelper.updateLetterCreditLimit("lc_lettercredit", letter.getLong("id"), arrival, true);
        amt("40", uses(letter).get(0).getBigDecimal("returnamt"));
        LetterCreditHelper.updateLetterCreditLimit("lc_lettercredit", letter.getLong("id"), arrival, false);
        amt("0", uses(letter).get(0).getBigDecimal("returnamt"));
    }
}
