package kd.tmc.lc.common.helper;

import static kd.tmc.lc.common.helper.Bills.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MemoryFormView;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;

/** The bank's replies, direct connection, lookups, list filters, field checks and batches. */
class OnlineServiceHelperTest {
    /**
     * A midnight Date parsed from the same yyyyMMdd text that the arrival replies below carry as
     * bankRefDate, so a date the helper parses from that reply must equal it.
     */
    private static final Date DEC_1 = DateUtils.stringToDate("20261201", "yyyyMMdd");

    /**
     * Builds a reply with exactly one detail, whose detailSeqID is the given bill's primary key;
     * the helper uses that key to tie a detail to a bill.
     */
    private static String reply(DynamicObject bill, String status, String msg, String creditNo, String refDate) {
        // Values go in without JSON escaping, so the tests pass only plain text that contains no
        // quotes.
        return String.format("{\"details\":[{\"detailSeqID\":\"%s\",\"ebStatus\":\"%s\",\"ebStatusMsg\":\"%s\","
            + "\"creditNo\":\"%s\",\"bankRefDate\":\"%s\"}]}", bill.getPkValue(), status, msg, creditNo, refDate);
    }

    @Test
    void onlineOpeningStoresTheBanksAnswer() {
        Bills w = new Bills();
        DynamicObject letter = save(w.bill("lc_lettercredit", "returnmsg", "old"));
        // On a TS reply the status and credit number are stored, and the old message "old" is
        // overwritten by the reply's empty message.
        OnlineServiceHelper.dealOnlineOpenCredit(reply(letter, "TS", "", "LC-9", ""), letter);
        DynamicObject stored = load(letter);
        assertEquals("TS", stored.getString("bebankstatus"));
        assertEquals("", stored.getString("returnmsg"));
        assertEquals("LC-9", stored.getString("creditno"));

        // On a TF reply the status and message are stored, but the credit number in the reply is
        // not applied: LC-9 from the earlier TS reply stays.
        OnlineServiceHelper.dealOnlineOpenCredit(reply(letter, "TF", "refused", "LC-0", ""), letter);
        stored = load(letter);
        assertEquals("TF", stored.getString("bebankstatus"));
        assertEquals("refused", stored.getString("returnmsg"));
        assertEquals("LC-9", stored.getString("creditno"));

        // The detail below carries the org's key instead of the letter's, so it matches no bill.
        // The message set here is read back unchanged, and the status stays TF.
        letter.set("returnmsg", "kept");
        OnlineServiceHelper.dealOnlineOpenCredit(reply(w.org, "TS", "", "LC-1", ""), letter);
        assertEquals("kept", load(letter).getString("returnmsg"));
        assertEquals("TF", load(letter).getString("bebankstatus"));
        // A reply with no details at all is rejected with a business exception rather than being
        // ignored.
        assertThrows(KDBizException.class, () -> OnlineServiceHelper.dealOnlineOpenCredit("{\"details\":[]}", letter));
    }

    @Test
    void onlineArrivalNotices() {
        Bills w = new Bills();
        DynamicObject letter = save(w.bill("lc_lettercredit", "isnegotiating", true));
        // Takes limit uses for the letter first, so that uses(letter) below has a row whose
        // returnamt the payments raise.
        LetterCreditHelper.autoUseCreditLimit(letter, true, false, null);
        // A guarantee use tied to the letter through bizbillid; it starts at 0 and must reach 30
        // after the first payment.
        DynamicObject guarantee = save("tmc_guaranteeuse", "bizbillid", letter.getPkValue(), "returnamt", 0);
        // The time is three days plus one hour after the epoch (262800000 ms). The extra hour
        // shows that configtime keeps the full submit time, while realpaydate below is cut to the
        // day.
        Date submitted = new Date(86400000L * 3 + 3600000L);
        DynamicObject accepted = save("lc_arrival", "lettercredit", letter, "arrivalamount", 30, "submittime", submitted);
        // An accepting TS reply writes the accept* status, reads endpaydate from bankRefDate and
        // confirms the arrival. It also adds the 30 to the letter's total and, because the letter
        // is negotiating, sets negotiatingdate.
        OnlineServiceHelper.dealOnlineArrival(reply(accepted, "TS", "", "", "20261201"), accepted, "aceptCredit");
        DynamicObject stored = load(accepted);
        assertEquals("TS", stored.getString("acceptbebankstatus"));
        assertEquals(DEC_1, stored.getDate("endpaydate"));
        assertEquals(ArrivalStatusEnum.ARRIVAL_CONFIRM.getValue(), stored.getString("arrivalstatus"));
        assertEquals(submitted, stored.getDate("configtime"));
        amt("30", load(letter).getBigDecimal("totalarramount"));
        assertEquals(DEC_1, load(letter).getDate("negotiatingdate"));

        // The letter is closed before the payment; the assertion further down shows that the
        // payment reopens it.
        save(set(load(letter), "isclosed", true));
        // A payment reply writes bebankstatus, not the accept* fields.
        OnlineServiceHelper.dealOnlineArrival(reply(accepted, "TS", "", "", ""), accepted, "paymentCredit");
        stored = load(accepted);
        assertEquals("TS", stored.getString("bebankstatus"));
        assertEquals(ArrivalStatusEnum.ARRIVAL_PAY.getValue(), stored.getString("arrivalstatus"));
        // The whole 30 is paid, leaving 0 to do, and one payment row is added.
        amt("30", stored.getBigDecimal("doneamount"));
        amt("0", stored.getBigDecimal("todoamount"));
        DynamicObject payment = stored.getDynamicObjectCollection("entrys").get(0);
        amt("30", payment.getBigDecimal("arrpayamount"));
        assertEquals(DateUtils.truncateDate(submitted), payment.getDate("realpaydate"));
        // The total stays 30 because this arrival was already counted when it was accepted. The
        // limit use and the guarantee use each get 30 back.
        amt("30", load(letter).getBigDecimal("totalarramount"));
        assertFalse(load(letter).getBoolean("isclosed"));
        amt("30", uses(letter).get(0).getBigDecimal("returnamt"));
        amt("30", load(guarantee).getBigDecimal("returnamt"));

        // A second arrival of 20 that is paid without first being accepted is added once: 30 + 20
        // = 50, both on the total and on the limit use's returnamt.
        DynamicObject paid = save("lc_arrival", "lettercredit", letter, "arrivalamount", 20, "submittime", submitted);
        OnlineServiceHelper.dealOnlineArrival(reply(paid, "TS", "", "", ""), paid, "paymentCredit");
        amt("50", load(letter).getBigDecimal("totalarramount"));
        amt("50", uses(letter).get(0).getBigDecimal("returnamt"));

        // A refused arrival of 10 also counts toward the total and the returned amount: 50 + 10 =
        // 60.
        DynamicObject refused = save("lc_arrival", "lettercredit", letter, "arrivalamount", 10);
        OnlineServiceHelper.dealOnlineArrival(reply(refused, "TS", "", "", ""), refused, "refuseCredit");
        amt("60", load(letter).getBigDecimal("totalarramount"));
        amt("60", uses(letter).get(0).getBigDecimal("returnamt"));

        // Failed replies store their message and status in the fields of the matching action:
        // accept* for aceptCredit and the plain fields for paymentCredit.
        OnlineServiceHelper.dealOnlineArrival(reply(refused, "TF", "no", "", ""), refused, "aceptCredit");
        OnlineServiceHelper.dealOnlineArrival(reply(refused, "XX", "down", "", ""), refused, "paymentCredit");
        stored = load(refused);
        assertEquals("no", stored.getString("acceptreturnmsg"));
        assertEquals("TF", stored.getString("acceptbebankstatus"));
        assertEquals("down", stored.getString("returnmsg"));
        // The unknown status XX is stored as TU, not copied from the reply.
        assertEquals("TU", stored.getString("bebankstatus"));
    }

    @Test
    void directConnectionOfTheOrgAndBankCategory() {
        Bills w = new Bills();
        DynamicObject letter = w.bill("lc_lettercredit");
        // A disabled setting for the same org and bank category is not returned.
        save("lc_directconnset", "org", w.org, "banktype", w.cate, "enable", false);
        assertNull(OnlineServiceHelper.getDirectConnSet(letter));
        DynamicObject set = save("lc_directconnset", "org", w.org, "banktype", w.cate, "enable", true);
        assertEquals(set.getPkValue(), OnlineServiceHelper.getDirectConnSet(letter).getPkValue());
        // An arrival reaches the same setting through its arrivalbank rather than through a field
        // of the letter.
        DynamicObject arrival = make("lc_arrival", "org", w.org, "arrivalbank", w.bank);
        assertEquals(set.getPkValue(), OnlineServiceHelper.getDirectConnSetForArrival(arrival).getPkValue());
        // In the key map, "bank" holds the bank category's id and "org" the org's id, both as
        // strings.
        Map<String, String> keys = Map.of("org", w.org.getString("id"), "bank", w.cate.getString("id"));
        assertEquals(set.getPkValue(), OnlineServiceHelper.getDirectConnSet(keys).getPkValue());
        assertNull(OnlineServiceHelper.getDirectConnSet(new HashMap<>()));
        // A letter that has an org but no bank matches no setting.
        assertNull(OnlineServiceHelper.getDirectConnSet(make("lc_lettercredit", "org", w.org)));
    }

    @Test
    void letterLookupByCreditNumber() {
        Bills w = new Bills();
        // The credit number is made from the org's key, so only this test's letters share it.
        String creditNo = "N" + w.org.getPkValue();
        DynamicObject usd = save(w.bill("lc_lettercredit", "creditno", creditNo, "bizdate", DEC_1));
        // A second letter with the same number but a newly saved currency, so that only the
        // currency can tell the two letters apart.
        save(w.bill("lc_lettercredit", "creditno", creditNo, "currency", save("bd_currency")));
        DynamicObject online = make("lc_online", "org", w.org, "creditno", creditNo);
        assertEquals(2, OnlineServiceHelper.getLetterCreditIds(online).size());
        online.set("currencyid", w.usd);
        assertEquals(List.of(usd.getPkValue()), OnlineServiceHelper.getLetterCreditIds(online));
        // opendate is yyyyMMdd text and must fall on the letter's bizdate; the next day matches
        // nothing and gives null.
        online.set("opendate", "20261201");
        DynamicObject status = OnlineServiceHelper.getLetterCreditBillStatus(online);
        assertEquals(usd.getPkValue(), status.getLong("id"));
        assertEquals(AUDIT, status.getString("billstatus"));
        online.set("opendate", "20261202");
        assertNull(OnlineServiceHelper.getLetterCreditBillStatus(online));
    }

    /**
     * One custom filter condition in the map shape that getDynamicListFilters reads; every call
     * here passes an empty Compare list.
     */
    private static Map<String, List<Object>> condition(String field, List<Object> values, List<Object> compare) {
        return Map.of("FieldName", List.of(field), "Value", values, "Compare", compare);
    }

    @Test
    void listFilterTexts() {
        Map<String, List<Map<String, List<Object>>>> filters = Map.of("customfilter", List.of(
            condition("bank.id", List.of("5", ""), List.of()),
            condition("billno", List.of("A", "B"), List.of()),
            condition("bizdate", List.of("2026-12-01", "2026-12-02"), List.of()),
            condition("remark", List.of("x"), List.of()),
            condition("billno", List.of(""), List.of())),
            "fastfilter", List.of(Map.of("FieldName", List.of("billno", "creditno"), "Value", List.of("7"))));
        // Blank values are dropped. A field whose values are all blank produces no text. The field
        // remark, which is not in the list passed as the last argument, is dropped too, while
        // bank.id is kept although only bank is listed. Two bizdate values become a range from the
        // first day's start to the second day's last second. The fast filter ORs a like test over
        // each of its fields. Custom filters come first, in input order.
        assertEquals(List.of("bank.id in (5)", "billno in ('A','B')",
            "(bizdate >= '2026-12-01 00:00:00' AND bizdate <= '2026-12-02 23:59:59')",
            "(billno like '%7%' OR creditno like '%7%')"),
            OnlineServiceHelper.getDynamicListFilters(filters, List.of("bank", "billno", "bizdate")));
    }

    @Test
    void dateFilterOfEachPeriod() {
        // Every row is dated relative to the current time, so the expected sets hold on whatever
        // day the test runs.
        long now = System.currentTimeMillis();
        Object today = save("lc_datefilter", "bizdate", new Date(now)).getPkValue();
        Object lastWeek = save("lc_datefilter", "bizdate", new Date(now - 8 * 86400000L)).getPkValue();
        Object twoMonths = save("lc_datefilter", "bizdate", DateUtils.getLastMonth(new Date(now), 2)).getPkValue();
        Object fourMonths = save("lc_datefilter", "bizdate", DateUtils.getLastMonth(new Date(now), 4)).getPkValue();
        // Observed results: 13 and 10 take only today's row, 63 takes today's row but not the one
        // from two months back, 24 stops before four months back, and a blank code takes every
        // row.
        assertEquals(List.of(today), dated("13"));
        assertEquals(List.of(today), dated("10"));
        assertTrue(dated("63").contains(today) && !dated("63").contains(twoMonths));
        assertEquals(List.of(today, lastWeek, twoMonths), dated("24"));
        assertEquals(List.of(today, lastWeek, twoMonths, fourMonths), dated(""));
        // An empty period list gives no filter at all, not a filter that matches everything.
        assertNull(OnlineServiceHelper.getDateQfilter("bizdate", List.of()));
    }

    private static List<Object> dated(String period) {
        QFilter filter = OnlineServiceHelper.getDateQfilter("bizdate", List.of(period));
        return QueryServiceHelper.queryPrimaryKeys("lc_datefilter", filter.toArray(), "", -1);
    }

    @Test
    void numericFieldCancelsABadValue() {
        assertTrue(OnlineServiceHelper.isNumeric("123456"));
        assertFalse(OnlineServiceHelper.isNumeric("12a"));
        MemoryFormView view = new MemoryFormView();
        BeforeFieldPostBackEvent good = new BeforeFieldPostBackEvent("code", "123456");
        OnlineServiceHelper.validateIsNumeric(good, view);
        // An empty value is accepted, neither cancelled nor tipped.
        OnlineServiceHelper.validateIsNumeric(new BeforeFieldPostBackEvent("code", ""), view);
        assertFalse(good.isCancel());
        assertTrue(view.tips.isEmpty());
        BeforeFieldPostBackEvent bad = new BeforeFieldPostBackEvent("code", "12a");
        // A value that is not all digits cancels the post-back, shows one tip and refreshes the
        // field.
        OnlineServiceHelper.validateIsNumeric(bad, view);
        assertTrue(bad.isCancel());
        assertEquals(List.of("请输入6位数字。"), view.tips);
        assertEquals(List.of("code"), view.updated);
    }

    @Test
    void latestCompleteCommitBatch() {
        DynamicObject arrival = make("lc_arrival");
        // Rows 11 and 12 have both a batch id and a time. Row 13 has no time, and the last row has
        // the latest time but no batch id.
        row(arrival, "commitentry", "batchseqid", "11", "committime", new Date(1000));
        row(arrival, "commitentry", "batchseqid", "12", "committime", new Date(3000));
        row(arrival, "commitentry", "batchseqid", "13");
        row(arrival, "commitentry", "committime", new Date(5000));
        // 12 is chosen because it is the latest among rows that have both a batch id and a commit
        // time.
        assertEquals("12", OnlineServiceHelper.getCommitBatchSeqId(arrival));
        // An arrival with no commit rows is rejected with a business exception.
        assertThrows(KDBizException.class, () -> OnlineServiceHelper.getCommitBatchSeqId(make("lc_arrival")));
    }
}
