/*
 * Static helpers for a letter-of-credit module. getDynamicListFilters turns a list view's custom
 * and fast filter maps into serialized QFilter strings, and sends date-style custom values through
 * getDateQfilter. dealOnlineOpenCredit and dealOnlineArrival parse a bank-enterprise JSON reply,
 * check its first detail against the bill's primary key, and write status and message fields. On
 * arrival success they run the accept and pay scenes, and both methods then save the bill in a new
 * transaction. The remaining methods look up enabled direct-connection settings and letters of
 * credit, validate a six-digit field, and pick the latest commit batch id.
 */
package kd.tmc.lc.common.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.lettercredit.OpenCreditResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.lettercredit.OpenCreditResponseDetail;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;

public class OnlineServiceHelper {

    public final static Long CCB_BANKTYPE = 544782186595789006L;
    public final static Long CNCB_BANKTYPE = 544782186595789009L;

    /**
     * 解析下拉快速筛选的时间段
     * @param value
     * @return
     */
    public static QFilter getDateQfilter(String fieldName, List<Object> value){
        // A null or empty list yields null, which addCustomFilter skips; every other path returns
        // a filter.
        if(EmptyUtil.isEmpty(value)){
            return null;
        }
        Date begindate = null;
        Date enddate = null;
        // Two values are an explicit start and end in yyyy-MM-dd. The lower bound passes true to
        // getDataFormat and the upper bound passes false.
        if(value.size() == 2){
            begindate = DateUtils.stringToDate(value.get(0).toString(), "yyyy-MM-dd");
            enddate = DateUtils.stringToDate(value.get(1).toString(), "yyyy-MM-dd");
            return new QFilter(fieldName,">=",DateUtils.getDataFormat(begindate,true)).and(new QFilter(fieldName,"<=",DateUtils.getDataFormat(enddate,false)));
        }
        // A single value is a preset period code rather than a date.
        String time = value.get(0).toString();
        if(EmptyUtil.isEmpty(time)){
            // An empty code gives the always-true filter 1 = 1 rather than null, so the caller
            // still adds a term that matches every row.
            return new QFilter("1","=",1);
        }
        // An unknown code, like an empty one, leaves the field unrestricted.
        switch (time){
            // Code 13 uses the current date as both bounds. Code 10 takes the beginDate and
            // endDate entries from getWeekDate. Code 63 spans the current month from
            // getMinMonthDate to getMaxMonthDate. Code 24 runs from getLastMonth(today, 3) up to
            // today.
            case "13":
                begindate = DateUtils.getCurrentDate();
                enddate = DateUtils.getCurrentDate();
                break;
            case "10":
                Map<String, Date> weekDate = DateUtils.getWeekDate();
                begindate = weekDate.get("beginDate");
                enddate = weekDate.get("endDate");
                break;
            case "63":
                begindate = DateUtils.getMinMonthDate(DateUtils.getCurrentDate());
                enddate = DateUtils.getMaxMonthDate(DateUtils.getCurrentDate());
                break;
            case "24":
                begindate = DateUtils.getLastMonth(DateUtils.getCurrentDate(),3);
                enddate = DateUtils.getCurrentDate();
                break;
            default:
                return new QFilter("1","=",1);
        }
        return new QFilter(fieldName,">=",DateUtils.getDataFormat(begindate,true)).and(new QFilter(fieldName,"<=",DateUtils.getDataFormat(enddate,false)));
    }

    /**
     * 解析动态列表快速、自定义过滤条件
     * @param filterMap
     * @param commonFilterColumns
     * @return
     */
    public static List<String> getDynamicListFilters(Map<String,List<Map<String, List<Object>>>> filterMap, List<String> commonFilterColumns) {
        // Custom filters are added before the fast filter, and each becomes its own serialized
        // string. A missing key gives null, which each helper's EmptyUtil.isEmpty check skips.
        List<String> qfilters = new ArrayList<>();
        addCustomFilter(filterMap.get("customfilter"),qfilters,commonFilterColumns);
        addFastFilter(filterMap.get("fastfilter"),qfilters);
        return qfilters;
    }

    private static void addCustomFilter(List<Map<String, List<Object>>> customfilter, List<String> qfilters,List<String> commonFilterColumns) {
        if(EmptyUtil.isEmpty(customfilter)){
            return;
        }
        // Each entry is expected to carry Value, FieldName and Compare lists; only the first
        // FieldName element is read.
        for(Map<String, List<Object>> customfilterMap : customfilter){
            // Empty values are dropped first, so an entry whose values are all empty adds no
            // filter.
            List<Object> values = customfilterMap.get("Value").stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
            if(EmptyUtil.isEmpty(values)){
                continue;
            }
            String fieldName = customfilterMap.get("FieldName").get(0).toString();
            if(EmptyUtil.isEmpty(fieldName)){
                continue;
            }
            // The whitelist is checked on the part before the first dot: "bank.id" is checked as
            // "bank". A name with a leading dot is not split.
            String mainField = fieldName;
            if(fieldName.indexOf(".")>0){
                mainField = fieldName.substring(0, fieldName.indexOf("."));
            }
            if(!commonFilterColumns.contains(mainField)){
                continue;
            }
            // Values for ".id" fields are parsed as Long for an in filter, so a non-numeric value
            // throws NumberFormatException.
            if(StringUtils.endsWith(fieldName,".id")){
                qfilters.add(new QFilter(fieldName,"in",
                        values.stream().map(v -> Long.valueOf(v.toString())).collect(Collectors.toList()))
                        .toSerializedString());
                continue;
            }
            List<Object> compareStrs = customfilterMap.get("Compare").stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
            // With no compare operator, values become a plain in filter, except for bizdate, which
            // always goes through date parsing.
            if(EmptyUtil.isEmpty(compareStrs) && !fieldName.equals("bizdate")){
                qfilters.add(new QFilter(fieldName,"in", values).toSerializedString());
                continue;
            }
            // Here two values form a date range and one value is a preset period code, as
            // getDateQfilter reads them.
            QFilter dateQfilter = getDateQfilter(fieldName,values.stream().map(Object::toString).collect(Collectors.toList()));
            if(null != dateQfilter){
                qfilters.add(dateQfilter.toSerializedString());
            }
        }
    }

    private static void addFastFilter(List<Map<String, List<Object>>> fastFilter, List<String> qfilters) {
        if(EmptyUtil.isEmpty(fastFilter)){
            return;
        }
        // Only the first fast-filter entry is used, and every field in it is searched.
        Map<String, List<Object>> fastFilterMap = fastFilter.get(0);
        List<Object> values = fastFilterMap.get("Value").stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        if(EmptyUtil.isEmpty(values)){
            return;
        }
        List<Object> fieldNames = fastFilterMap.get("FieldName");

        QFilter qfilter = null;
        // Builds an OR of like "%value%" terms over every field and value pair. For example, 2
        // fields and 3 values give 6 terms joined by or.
        for (Object fieldName : fieldNames) {
            for (Object value : values) {
                QFilter orFilter = new QFilter(fieldName.toString(), "like", "%" + value + "%");
                qfilter = null == qfilter ? orFilter : qfilter.or(orFilter);
            }
        }
        if(null != qfilter){
            qfilters.add(qfilter.toSerializedString());
        }
    }

    /**
     * 在线开证同步
     * @param result
     * @param targetDy
     */
    public static void dealOnlineOpenCredit(String result,DynamicObject targetDy){
        // An empty detail list throws before anything is set or saved.
        OpenCreditResponseBody responseBody = JSON.parseObject(result,OpenCreditResponseBody.class);
        List<OpenCreditResponseDetail> detailList = responseBody.getDetails();
        if(EmptyUtil.isEmpty(detailList)){
            throw new KDBizException(ResManager.loadKDString("银企返回明细为空！详情请查看同步日志。",
                    "OnlineServiceHelper_1", "tmc-lc-common"));
        }
        OpenCreditResponseDetail detail = detailList.get(0);
        // Only the first detail is used, and it must carry this bill's primary key as its sequence
        // id. If it doesn't, the bill is saved without changes.
        if(detail.getDetailSeqID().equals(targetDy.getPkValue().toString())){
            BeBillStatusEnum status = BeServiceHelper.transferState(detail.getEbStatus());
            // On success (TS) the old message is cleared and the bank's credit number is stored.
            // Otherwise the status is stored together with the bank's message.
            if(BeBillStatusEnum.TS.getValue().equals(status.getValue())){
                targetDy.set("bebankstatus",status.getValue());
                targetDy.set("returnmsg","");
                targetDy.set("creditno",detail.getCreditNo());
            }else{
                targetDy.set("bebankstatus",status.getValue());
                targetDy.set("returnmsg",detail.getEbStatusMsg());
            }
        }
        // The save runs in a transaction opened by TX.requiresNew, separate from any transaction
        // the caller holds.
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{targetDy});
        }
    }

    /**
     * 到证通知银企处理
     * @param result
     * @param targetDy
     * @param businessType
     */
    public static void dealOnlineArrival(String result,DynamicObject targetDy,String businessType){
        OpenCreditResponseBody responseBody = JSON.parseObject(result,OpenCreditResponseBody.class);
        List<OpenCreditResponseDetail> detailList = responseBody.getDetails();
        // As in dealOnlineOpenCredit, an empty reply throws and the first detail must match the
        // bill's primary key.
        if(EmptyUtil.isEmpty(detailList)){
            throw new KDBizException(ResManager.loadKDString("银企返回明细为空！详情请查看同步日志。",
                    "OnlineServiceHelper_1", "tmc-lc-common"));
        }
        OpenCreditResponseDetail detail = detailList.get(0);
        if(detail.getDetailSeqID().equals(targetDy.getPkValue().toString())){
            BeBillStatusEnum status = BeServiceHelper.transferState(detail.getEbStatus());
            if(BeBillStatusEnum.TS.getValue().equals(status.getValue())){
                // Accept notices write to the accept-prefixed status fields. Payment and refusal
                // notices write to the main bebankstatus and returnmsg fields.
                if("aceptCredit".equals(businessType)){//接受交单通知
                    targetDy.set("acceptbebankstatus",status.getValue());
                    targetDy.set("acceptreturnmsg","");
                }else{
                    targetDy.set("bebankstatus",status.getValue());
                    targetDy.set("returnmsg","");
                }
                // Follow-up bookkeeping runs only on success; a failed reply just records status
                // and message.
                switch (businessType){
                    case "aceptCredit":
                        //接受交单通知-确认到证
                        setArrivalEndPayDate(targetDy,detail);
                        // This runs after setArrivalEndPayDate, so a negotiating letter takes the
                        // bank's end date into updateLetterArr.
                        dealAcceptSuccessScene(targetDy,false);
                        break;
                    case "paymentCredit":
                        //期限结束日期-已付款
                        setArrivalEndPayDate(targetDy,detail);
                        // If no accept notice was handled, the arrival is confirmed first, so its
                        // amount is posted before the payment is recorded.
                        if(EmptyUtil.isEmpty(targetDy.getString("acceptbebankstatus"))){//未处理接受交单时先确认到证
                            dealAcceptSuccessScene(targetDy,false);
                        }
                        dealPaySuccessScene(targetDy);
                        break;
                    case "refuseCredit":
                        // A refusal confirms the arrival with isRefusePay set, which also calls
                        // updateLetterCreditLimit.
                        dealAcceptSuccessScene(targetDy,true);
                        break;
                    default:
                        break;

                }
            }else{
                if("aceptCredit".equals(businessType)){//接受交单通知
                    targetDy.set("acceptbebankstatus",status.getValue());
                    targetDy.set("acceptreturnmsg",detail.getEbStatusMsg());
                }else{
                    targetDy.set("bebankstatus",status.getValue());
                    targetDy.set("returnmsg",detail.getEbStatusMsg());
                }
            }
        }
        // Saved in a new transaction whether the detail matched, succeeded or failed.
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{targetDy});
        }
    }

    /**
     * 到证单更新期限结束日期
     * @param targetDy
     * @param detail
     */
    private static void setArrivalEndPayDate(DynamicObject targetDy,OpenCreditResponseDetail detail){
        // The bank reference date is read as yyyyMMdd; an empty value leaves endpaydate as it was.
        String endPayDate = detail.getBankRefDate();
        if(EmptyUtil.isNoEmpty(endPayDate)){
            targetDy.set("endpaydate",DateUtils.stringToDate(endPayDate,"yyyyMMdd"));
        }
    }
    /**
     * 接受交单/期限付款通知-确认到证
     * @param targetDy
     * @param isRefusePay
     */
    public static void dealAcceptSuccessScene(DynamicObject targetDy,boolean isRefusePay){
        // The confirm time is copied from the bill's submit time, not from the current time.
        targetDy.set("arrivalstatus", ArrivalStatusEnum.ARRIVAL_CONFIRM.getValue());
        targetDy.set("configtime",targetDy.getDate("submittime"));
        /*更新执行金额*/
        Map<Long,BigDecimal> letterArrMap = new HashMap<>(8);
        long lcId = targetDy.getLong("lettercredit.id");
        letterArrMap.put(lcId, targetDy.getBigDecimal("arrivalamount"));
        Map<Long,Date> letterDateArrMap = new HashMap<>(8);
        // An end date is passed only for negotiating letters; for others the date map stays empty.
        if(targetDy.getBoolean("lettercredit.isnegotiating")){
            letterDateArrMap.put(lcId, targetDy.getDate("endpaydate"));
        }
        // On refusal the credit limit is updated with the TRUE flag before the arrival amounts are
        // applied.
        if(isRefusePay){//拒付处理
            LetterCreditHelper.updateLetterCreditLimit("lc_lettercredit",lcId,targetDy,Boolean.TRUE);
        }
        LetterCreditHelper.updateLetterArr("lc_lettercredit", letterArrMap, letterDateArrMap);
    }

    /**
     * 期限付款通知-已付款
     * @param targetDy
     */
    public static void dealPaySuccessScene(DynamicObject targetDy){
        DynamicObjectCollection entry = targetDy.getDynamicObjectCollection("entrys");
        // Appends one payment row for the whole arrival amount in the arrival currency, dated at
        // the day of submittime truncated by DateUtils.truncateDate.
        DynamicObject payEntry = entry.addNew();
        payEntry.set("arrpayamount", targetDy.getBigDecimal("arrivalamount"));
        payEntry.set("realpaydate", DateUtils.truncateDate(targetDy.getDate("submittime")));
        payEntry.set("isdiffcur", Boolean.FALSE);
        payEntry.set("arrpaycurrency", targetDy.get("arrivalcurrency"));

        targetDy.set("arrivalstatus", ArrivalStatusEnum.ARRIVAL_PAY.getValue());
        targetDy.set("doneamount",targetDy.getBigDecimal("arrivalamount"));
        targetDy.set("todoamount",BigDecimal.ZERO);
        targetDy.set("ispayconfig","1");

        // The letter of credit is reloaded here, and a credit limit is returned only when the
        // letter has one.
        DynamicObject credit = TmcDataServiceHelper.loadSingle(targetDy.getDynamicObject("lettercredit").getPkValue(), "lc_lettercredit");
        // checkPayamount is called with zero as its amount argument, and its result is passed to
        // returnCreditLimit as isPayAll. The new payment row's primary key is passed as a Long.
        if(EmptyUtil.isNoEmpty(credit.getDynamicObject("creditlimit"))){
            /*判断是否全部已结汇*/
            boolean isPayAll = LetterCreditHelper.checkPayamount(credit, BigDecimal.ZERO);
            /*额度归还*/
            CreditLimitServiceHelper.returnCreditLimit(targetDy, credit, false, targetDy.getBigDecimal("arrivalamount"),
                    (Long)payEntry.getPkValue(), isPayAll, DateUtils.truncateDate(targetDy.getDate("submittime")));
        }
        // A closed letter of credit is reopened and updated on its own, apart from the arrival
        // save.
        if(credit.getBoolean("isclosed")){
            credit.set("isclosed",Boolean.FALSE);
            SaveServiceHelper.update(new DynamicObject[]{credit});
        }
        /*归还保函额度*/
        GuaranteeUseReturnBean returnContractBean = new GuaranteeUseReturnBean();
        returnContractBean.setBizBillId(targetDy.getDynamicObject("lettercredit").getLong("id"));
        returnContractBean.setReturnBillId(targetDy.getLong("id"));
        returnContractBean.setReturnBillType(targetDy.getDataEntityType().getName());
        returnContractBean.setReturnAmount(targetDy.getBigDecimal("doneamount"));
        GuaranteeUseHelper.returnGuaranteeUse(Collections.singletonList(returnContractBean));
    }

        /**
         * 获取信用证对应开证行直联配置
         * @param lcDyn
         * @return
         */
    public static DynamicObject getDirectConnSet(DynamicObject lcDyn){
        // A missing org or bank category becomes 0 in the filter instead of throwing.
        Long orgId = Optional.ofNullable(lcDyn.getDynamicObject("org")).map(r -> r.getLong("id")).orElse(0L);
        Long bankCateId = Optional.ofNullable(lcDyn.getDynamicObject("bank")).map(r -> r.getDynamicObject("bank_cate")).map(r -> r.getLong("id")).orElse(0L);
        QFilter qFilter = new QFilter("org","=",orgId);
        qFilter.and(new QFilter("banktype","=",bankCateId));
        qFilter.and(new QFilter("enable","=",Boolean.TRUE));
        // Only enabled settings that match both org and bank type are read, with just the
        // defaultaccount field loaded through the cache.
        return TmcDataServiceHelper.loadSingleFromCache("lc_directconnset","defaultaccount",qFilter.toArray());
    }
    /**
     * 获取到证单对应开证行直联配置
     * @param arrival
     * @return
     */
    public static DynamicObject getDirectConnSetForArrival(DynamicObject arrival){
        Long orgId = Optional.ofNullable(arrival.getDynamicObject("org")).map(r -> r.getLong("id")).orElse(0L);
        // This matches getDirectConnSet(DynamicObject), but the bank category comes from
        // arrivalbank instead of bank.
        Long bankCateId = Optional.ofNullable(arrival.getDynamicObject("arrivalbank")).map(r -> r.getDynamicObject("bank_cate")).map(r -> r.getLong("id")).orElse(0L);
        QFilter qFilter = new QFilter("org","=",orgId);
        qFilter.and(new QFilter("banktype","=",bankCateId));
        qFilter.and(new QFilter("enable","=",Boolean.TRUE));
        return TmcDataServiceHelper.loadSingleFromCache("lc_directconnset","defaultaccount",qFilter.toArray());
    }

    /**
     * 根据组织和银行类别获取直联配置
     * @return
     */
    public static DynamicObject getDirectConnSet(Map map){
        // Map values must be Strings; an absent or empty value becomes 0, and non-numeric text
        // throws NumberFormatException.
        Long orgId = Optional.ofNullable((String)map.get("org")).filter(r->EmptyUtil.isNoEmpty(r)).map(r->Long.valueOf(r)).orElse(0L);
        Long bankCateId = Optional.ofNullable((String)map.get("bank")).filter(r->EmptyUtil.isNoEmpty(r)).map(r->Long.valueOf(r)).orElse(0L);
        QFilter qFilter = new QFilter("org","=",orgId);
        qFilter.and(new QFilter("banktype","=",bankCateId));
        qFilter.and(new QFilter("enable","=",Boolean.TRUE));
        return TmcDataServiceHelper.loadSingleFromCache("lc_directconnset","defaultaccount",qFilter.toArray());
    }
    /**
     * 根据组织、信用证号和币种查询信用证
     * @param onlineDyn
     * @return
     */
    public static List<Object> getLetterCreditIds(DynamicObject onlineDyn){
        // Matches on org and credit number, and on currency only when the online record has one.
        // Returns the primary keys of every matching letter of credit.
        QFilter qFilter = new QFilter("org","=",onlineDyn.getLong("org_id"));
        qFilter.and(new QFilter("creditno","=",onlineDyn.getString("creditno")));
        DynamicObject currency =onlineDyn.getDynamicObject("currencyid");
        if (EmptyUtil.isNoEmpty(currency)){
            qFilter.and(new QFilter("currency","=",onlineDyn.getDynamicObject("currencyid").get("id")));
        }
        return QueryServiceHelper.queryPrimaryKeys("lc_lettercredit",qFilter.toArray(),"",-1);
    }

    /**
     * Uses the same org, credit number and currency match as getLetterCreditIds, narrowed by
     * business date, and returns one row with id and billstatus.
     */
    public static DynamicObject getLetterCreditBillStatus(DynamicObject onlineDyn){
        QFilter qFilter = new QFilter("org","=",onlineDyn.getLong("org_id"));
        qFilter.and(new QFilter("creditno","=",onlineDyn.getString("creditno")));
        DynamicObject currency =onlineDyn.getDynamicObject("currencyid");
        if (EmptyUtil.isNoEmpty(currency)){
            qFilter.and(new QFilter("currency","=",onlineDyn.getDynamicObject("currencyid").get("id")));
        }
        // opendate is parsed as yyyyMMdd before being compared with bizdate.
        qFilter.and(new QFilter("bizdate","=",DateUtils.stringToDate(onlineDyn.getString("opendate"), "yyyyMMdd")));
        return QueryServiceHelper.queryOne("lc_lettercredit", "id,billstatus", qFilter.toArray());
    }

    public static boolean isNumeric(String str ){
        // The pattern accepts digits of any length, including the empty string; validateIsNumeric
        // checks the six digits its message asks for.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    public static void validateIsNumeric(BeforeFieldPostBackEvent e, IFormView view){
        String value = (String)e.getValue();
        // An empty value is allowed and the postback goes ahead.
        if(EmptyUtil.isEmpty(value)){
            return;
        }
        // Both checks must pass. For example, "12345" fails on length and "12a456" fails the
        // pattern, and either way the postback is cancelled, a tip is shown and the field is
        // refreshed.
        if(!isNumeric(value) || value.length() != 6){
            e.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请输入6位数字。","OnlineServiceHelper_2", "tmc-lc-common"));
            view.updateView(e.getKey());
        }
    }

    /**
     * 获取最新提交批次号
     * @param arrival
     * @return
     */
    public static String getCommitBatchSeqId(DynamicObject arrival){
        DynamicObjectCollection entry = arrival.getDynamicObjectCollection("commitentry");
        // Rows missing a batch id or commit time are ignored. The rest are sorted by commit time,
        // newest first, so the first row is the latest commit.
        Optional<DynamicObject> latest = entry.stream()
                .filter(r -> !EmptyUtil.isAnyoneEmpty(r.getLong("batchseqid"), r.getDate("committime")))
                .sorted(Comparator.comparing(r -> r.getDate("committime"), Comparator.reverseOrder()))
                .findFirst();
        // Having no usable commit row is an error rather than an empty result.
        if(!latest.isPresent()){
            throw new KDBizException(ResManager.loadKDString("提交银企批次号不存在，请检查！", "ArrivalCommitDataSource_1", "tmc-lc-business"));
        }
        return latest.get().getString("batchseqid");
    }
}
