/*
 * Static helpers for letter-of-credit bills and their application bills. They cover credit-limit
 * occupation, arrival and payment totals, fee and deposit loading, field validation and the
 * mother/child back-credit links with receipt bills. Credit occupation goes through
 * autoUseCreditLimit, which builds a CreditLimitUseBean via getCreditLimitUseInfo and hands it to
 * CreditLimitServiceHelper. The save and change handlers compare the stored bill with the edited
 * one and pick cancel, re-occupy, confirm, return or amount update. getAmount supplies the
 * tolerance-adjusted issue amount used by occupation, arrival bookkeeping, payment checks and the
 * back-credit form rows. Validation methods return an empty string when a bill passes and a
 * localized message when it does not; the class holds no state apart from its logger.
 */
package kd.tmc.lc.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FeeSourceEnum;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.surety.SuretyDebtEntryStatusInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.BackCreditTypeEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.common.property.LetterCreditHistoryProp;
import kd.tmc.lc.common.property.LetterCreditProp;

/**
 * 信用证业务帮助类
 */
public class LetterCreditHelper {
    /**
     * Written to only by letterConfirmCredit, which logs the credit ratio it takes over from the
     * application bill before and after the return step.
     */
    private static final Log logger = LogFactory.getLog(LetterCreditHelper.class);

    /**
     * Returns the credit ratio of the occupation. When an unreturned cfm_credituse record already
     * exists for this bill, limited to the bill's current credit limit when one is set, and the
     * call is not forced, no new occupation is made and the stored ratio comes back from
     * getCreditRatio. Otherwise a bean is built with nothing already done, pre-occupy is set from
     * isPreOccupy, and the ratio the bean holds after the service call is returned. creditRatio
     * may be null, as several callers pass.
     */
    public static BigDecimal autoUseCreditLimit(DynamicObject bill, boolean isForceCreate, boolean isPreOccupy, BigDecimal creditRatio) {
        
        // Records are matched on the bill's id as source bill id, so every use record this bill
        // created is a candidate until the next filters narrow it.
        QFilter filter = new QFilter("sourcebillid", "=", bill.get("id"));
        DynamicObject creditLimit = bill.getDynamicObject("creditlimit");
        if (EmptyUtil.isNoEmpty(creditLimit)) {
            // 限定为当前使用的授信
            filter.and(new QFilter("creditlimit", "=", creditLimit.getPkValue()));
        }
        // 未退回的占用记录
        filter.and(new QFilter("returnamt", "=", Constants.ZERO));
        // The existence query runs first and isForceCreate is read after it, so a forced call
        // still queries; when forced, an existing unreturned record does not stop a second
        // occupation being created.
        if(TmcDataServiceHelper.exists("cfm_credituse",filter.toArray()) && !isForceCreate) {
            return getCreditRatio(bill);
        }
        // 信用证自动占用
        CreditLimitUseBean useBean = getCreditLimitUseInfo(bill, creditRatio, Constants.ZERO);
        // The limit number is read from the bill's creditlimit reference; the limit id itself is
        // already set inside getCreditLimitUseInfo from the same reference.
        useBean.setCreditLimitNo(creditLimit.getString("number"));
        useBean.setPreOccupy(isPreOccupy);
        CreditLimitServiceHelper.autoUseCreditLimit(useBean);
        return useBean.getCreditRatio();
    }

    /**
     * Builds the occupation request from the bill's org, bank as financial org, currency, credit
     * type and credit limit. maxAmt is getAmount minus doneAmount and bizAmt is creditamount minus
     * doneAmount. Example: amount 1000, upper tolerance 10, creditamount 800, doneAmount 200 gives
     * maxAmt 1100 - 200 = 900 and bizAmt 800 - 200 = 600.
     */
    public static CreditLimitUseBean getCreditLimitUseInfo(DynamicObject bill,BigDecimal creditRatio,BigDecimal doneAmount){
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(bill.getLong("id"));
        useBean.setEntityName(bill.getDataEntityType().getName());
        // The org, bank, currency and creditlimit references are read without a null check, and
        // their primary keys are cast to Long, so the bill must carry all four.
        useBean.setOrgId((Long) bill.getDynamicObject("org").getPkValue());
        useBean.setFinOrgId((Long) bill.getDynamicObject("bank").getPkValue());
        useBean.setCurrencyId((Long)bill.getDynamicObject("currency").getPkValue());
        useBean.setCreditTypeId(getCreditTypeId(bill));
        useBean.setMaxAmt(getAmount(bill).subtract(doneAmount));
        useBean.setBizAmt(bill.getBigDecimal("creditamount").subtract(doneAmount));
        DynamicObject creditLimit = bill.getDynamicObject("creditlimit");
        useBean.setCreditLimitId((Long)creditLimit.getPkValue());
        useBean.setCreditRatio(creditRatio);
        return useBean;
    }

    /**
     * Reads the ratio from the existing credit use bill found by primary key and entity name;
     * returns null when the service finds none, which then flows back out of autoUseCreditLimit.
     */
    private static BigDecimal getCreditRatio(DynamicObject bill) {
        String entityName = bill.getDataEntityType().getName();
        DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill((Long) bill.getPkValue(),entityName);
        if(creditUseBill != null) {
            return creditUseBill.getBigDecimal("creditratio");
        }
        return null;
    }

    /**
     * Follows the letter-of-credit type to its credit limit type. The type reference itself is
     * read without a check, while a missing credit limit type yields null in the bean.
     */
    private static Long getCreditTypeId(DynamicObject letterCredit) {
        // 信用证-信用证类型-授信类型
        DynamicObject creditType = letterCredit.getDynamicObject("credittype");
        DynamicObject creditLimitType = creditType.getDynamicObject("creditlimittype");
        if (EmptyUtil.isEmpty(creditLimitType)) {
            return null;
        }
        return (Long) creditLimitType.getPkValue();
    }

    /**
     * Tolerance-adjusted amount: amount times (1 + upper / 100), with the percentage division
     * rounded HALF_UP to 4 decimals before multiplying. Example: amount 1000 and upper 5 give
     * 5/100 = 0.0500 and 1000 x 1.0500 = 1050; upper 3.333 rounds to 0.0333, giving 1033.3.
     */
    public static BigDecimal getAmount(DynamicObject letterCredit){
        BigDecimal amount = letterCredit.getBigDecimal("amount");
        BigDecimal amountUpper = letterCredit.getBigDecimal("amountscaleupper");
        return amount.multiply(BigDecimal.ONE.add(amountUpper.divide(Constants.ONE_HUNDRED, 4, RoundingMode.HALF_UP)));
    }

    /**
     * 获取信用证到单信息
     * @param letterCredit：信用证
     * @return
     */
    public static DynamicObject[] queryArrivalInfo(DynamicObject letterCredit){
        // Loads only id and arrivalamount of every arrival bill whose lettercredit field points at
        // this letter of credit, whatever its status.
        QFilter qFilter = new QFilter("lettercredit", "=", letterCredit.getPkValue());
        return TmcDataServiceHelper.load("lc_arrival", "id,arrivalamount", qFilter.toArray());
    }

    /**
     * 判断信用证是否已有到单
     * @param letterCredit
     * @return
     */
    public static boolean isHaveArrival(DynamicObject letterCredit){
        // An empty letter of credit returns false without querying; otherwise any arrival bill
        // linked to it, in any status, counts.
        boolean haveArrival = false;
        if(EmptyUtil.isNoEmpty(letterCredit)){
            QFilter qFilter = new QFilter("lettercredit", "=",letterCredit.getPkValue());
            boolean exists = TmcDataServiceHelper.exists("lc_arrival",qFilter.toArray());
            if(exists) {
                haveArrival = true;
            }
        }

        return haveArrival;
    }

    /** 判断值是否有修改，判断时要考虑多语资源，多语言字段存的是LocaleString，加载出来时值转成OrmLocaleValue */
    public static boolean isEquals(Object oldVal, Object newVal) {
        //都为空为没改变
        if (EmptyUtil.isEmpty(oldVal) && EmptyUtil.isEmpty(newVal)) {
            // Both sides empty means unchanged, so null and an empty value compare as equal.
            return true;
        }
        // Exactly one side empty means changed; after these three checks both values are
        // non-empty.
        if (EmptyUtil.isEmpty(oldVal) && EmptyUtil.isNoEmpty(newVal)) {
            return false;
        }
        if (EmptyUtil.isNoEmpty(oldVal) && EmptyUtil.isEmpty(newVal)) {
            return false;
        }

        // Multilingual fields load as OrmLocaleValue, so the current-locale strings are compared
        // recursively. newVal is cast to the same type, so both values must be of that type.
        if (oldVal instanceof OrmLocaleValue) {
            return isEquals(((OrmLocaleValue) oldVal).getLocaleValue(), ((OrmLocaleValue) newVal).getLocaleValue());
        }

        // Each old row is compared with the new row at the same index, and a missing new row
        // compares as null. Rows that exist only in the longer new collection are never visited,
        // so extra trailing rows do not count as a change. The loop stops at the first difference.
        if (oldVal instanceof LocaleDynamicObjectCollection) {
            boolean isEqual = true;
            // 遍历是因为多语文本类型编辑框关闭时候会有个空白的行，不能单纯根据行数给出是否变更
            // 新集合缺少的行按空值比较
            int newSize = ((LocaleDynamicObjectCollection)newVal).size();
            for (int index = 0; index < ((LocaleDynamicObjectCollection)oldVal).size(); index++) {
                isEqual = isEquals(((LocaleDynamicObjectCollection)oldVal).get(index),
                    index < newSize ? ((LocaleDynamicObjectCollection)newVal).get(index) : null);
                if (isEqual == false) {
                    break;
                }
            }
            return isEqual;
        }
        // Plain equals is the fallback, so BigDecimal values differing only in scale, such as 1.0
        // and 1.00, compare as changed here.
        return oldVal.equals(newVal);
    }

    /**
     * Marks the linked letter of credit as changing and saves it first, then reconciles the
     * application bill's credit occupation against the letter of credit's limit and the
     * application's stored limit before this edit. With no linked letter of credit nothing is
     * done. When the application has no credit limit, only the status update happens.
     */
    public static void applyEditSaveOrSubmit(DynamicObject applyBill) {
        DynamicObject creditF7 = applyBill.getDynamicObject("lettercredit");
        if (EmptyUtil.isEmpty(creditF7)) {
            return;
        }
        // 修改信用证状况为变更中
        DynamicObject letterCredit = TmcDataServiceHelper.loadSingle(creditF7.getPkValue(), "lc_lettercredit");
        letterCredit.set("creditstatus", LetterCreditStatusEnum.CHANGE_ING.getValue());
        // The status save is separate from any later credit work, so it persists even if the
        // occupation calls that follow fail.
        SaveServiceHelper.save(new DynamicObject[] {letterCredit});

        DynamicObject letterCreditLimit = letterCredit.getDynamicObject("creditlimit");
        DynamicObject applyCreditLimit = applyBill.getDynamicObject("creditlimit");
        // 查询改之前的单子的授信额度
        QFilter filter = new QFilter("id", "=", applyBill.getLong("id"));
        // Re-reads the stored application by id to get its credit limit before this edit; null on
        // a first save, when no stored row exists yet.
        DynamicObject dataBase = TmcDataServiceHelper.loadSingle("lc_bizapply",
            "billno,creditlimit,amount,amountscaleupper", filter.toArray());
        // First case: both the letter of credit and the application carry a limit. The
        // application's old occupation may be cancelled, and then a new one is made whenever its
        // limit differs from the letter of credit's.
        if (EmptyUtil.isNoEmpty(letterCreditLimit) && EmptyUtil.isNoEmpty(applyCreditLimit)) {
            Long applyLimitId = applyCreditLimit.getLong("id");
            Long letterLimitId = letterCreditLimit.getLong("id");
            // 改之前
            if (EmptyUtil.isNoEmpty(dataBase) && EmptyUtil.isNoEmpty(dataBase.getDynamicObject("creditlimit"))) {
                Long dataBaseId = dataBase.getDynamicObject("creditlimit").getLong("id");
                // 改之前的授信与信用证的授信不一致时，取消申请单原有的占用
                if ((applyLimitId.equals(dataBaseId) && !applyLimitId.equals(letterLimitId))
                    || (!applyLimitId.equals(dataBaseId) && !dataBaseId.equals(letterLimitId))) {
                    CreditLimitServiceHelper.cancelCreditLimit(applyBill, null, true);
                }

            }
            // A forced, pre-occupying auto-use runs whenever the application's limit is not the
            // letter of credit's. The returned ratio is written to creditgratio before confirming
            // with the application's business date.
            if (!applyLimitId.equals(letterLimitId)) {
                BigDecimal creditRatio = autoUseCreditLimit(applyBill, true, true, null);
                applyBill.set("creditgratio", creditRatio);
                CreditLimitServiceHelper.confirmCreditLimit(applyBill, null, true, applyBill.getDate("bizdate"));
            }
        } else if (EmptyUtil.isEmpty(letterCreditLimit) && EmptyUtil.isNoEmpty(applyCreditLimit)) {
            if (EmptyUtil.isNoEmpty(dataBase) && EmptyUtil.isNoEmpty(dataBase.getDynamicObject("creditlimit"))) {
                // 改之前有额度，先取消原有的额度占用
                CreditLimitServiceHelper.cancelCreditLimit(applyBill, null, true);
            }
            // 信用证的授信信息为空，申请不为空，自动占用
            BigDecimal creditRatio = autoUseCreditLimit(applyBill, true, true, null);
            applyBill.set("creditgratio", creditRatio);
            CreditLimitServiceHelper.confirmCreditLimit(applyBill, null, true, applyBill.getDate("bizdate"));
        }
    }

    /**
     * Sets the linked letter of credit's status to the given value and saves it, without touching
     * any credit occupation; returns early when no letter of credit is linked.
     */
    public static void applyEditSaveOrSubmit_Letter(DynamicObject applyBill, String creditStatus) {
        DynamicObject creditF7 = applyBill.getDynamicObject("lettercredit");
        if (EmptyUtil.isEmpty(creditF7)) {
            return;
        }
        // 修改信用证状况
        DynamicObject letterCredit = TmcDataServiceHelper.loadSingle(creditF7.getPkValue(), "lc_lettercredit");
        letterCredit.set("creditstatus", creditStatus);
        SaveServiceHelper.save(new DynamicObject[] {letterCredit});

    }

    /**
     * 信用证已关闭时返回其单号，否则返回空串
     * @param letterCredit
     * @return
     */
    public static String getIsCloseCreditStatus(DynamicObject letterCredit) {
        // Reloads the bill by its primary key and entity type so the check uses the stored status,
        // not the in-memory one. Returns the bill number only for DONE_CLOSE; an empty input or
        // any other status gives an empty string.
        if (EmptyUtil.isNoEmpty(letterCredit)) {
            // 重新查询信用证的最新状态
            DynamicObject credit =
                TmcDataServiceHelper.loadSingle(letterCredit.getPkValue(), letterCredit.getDynamicObjectType().getName());
            String creditStatus = credit.getString("creditstatus");
            if (LetterCreditStatusEnum.DONE_CLOSE.getValue().equals(creditStatus)) {
                return credit.getString("billno");
            }
        }
        return "";
    }

    /**
     * 信用证保存时处理授信占用
     */
    public static void letterCreditSaveProcess(DynamicObject letterCredit, Map<String, String> operationVariable) {
        // The history flag counts only when it equals the string "true"; an absent key or any
        // other value takes the normal save path.
        String history = operationVariable.get(LetterCreditProp.OP_HISTORY_KEY);
        QFilter filter = new QFilter("id", "=", letterCredit.getLong("id"));
        // Loads the stored letter of credit by id; a null result means no stored row exists, which
        // is treated as the first save.
        DynamicObject dataBase = TmcDataServiceHelper.loadSingle("lc_lettercredit",
            "id,billno,creditlimit,amount,amountscaleupper,currency,creditamount", filter.toArray());
        // oldCreditLimit starts as the stored row, null on first save, and is replaced by that
        // row's creditlimit when the row exists.
        DynamicObject oldCreditLimit = dataBase, newCreditLimit;
        // 如果是首次保存的，只赋值，下面oldCreditLimit肯定为空走自动占用
        boolean firstSave = false;
        if (EmptyUtil.isNoEmpty(dataBase)) {
            oldCreditLimit = dataBase.getDynamicObject("creditlimit");
        } else {
            firstSave = true;
        }
        newCreditLimit = letterCredit.getDynamicObject("creditlimit");
        //单据变更的 如果从申请单变更过来的 走这一步
        if ("true".equals(history)) {
            // 下面是变更单保存才有的操作
            Long applyId = Long.parseLong(operationVariable.get("applyId"));
            // The change path needs an "applyId" operation variable holding a number;
            // Long.parseLong throws when it is absent or not numeric.
            DynamicObject sourceBill = TmcDataServiceHelper.loadSingle(applyId, "lc_bizapply");
            // On the change path the stored row is passed on and read without a null check, so
            // this path assumes the letter of credit was saved before.
            changeCreditByApply(sourceBill, letterCredit, dataBase);
        } else {
            // The application is found by matching the letter of credit's creditapplyno against
            // billno, loading the fields letterConfirmCredit reads. It stays null when there is no
            // number or no match.
            DynamicObject applyBill = null;
            String letterApplyNo = letterCredit.getString("creditapplyno");
            if (EmptyUtil.isNoEmpty(letterApplyNo)) {
                QFilter qfilter = new QFilter("billno", "=", letterApplyNo);
                applyBill = TmcDataServiceHelper.loadSingle("lc_bizapply",
                    "id,billno,currency,creditlimit,amount,amountscaleupper,creditgratio,creditamount", qfilter.toArray());
            }
            
            // Both the stored and edited bill carry a limit, changed or not. The stored occupation
            // is cancelled and auto-use runs unforced, so an unreturned record still found for the
            // new limit stops a second one. Pre-occupy and confirm use whether the bill is in
            // saved status.
            if (EmptyUtil.isNoEmpty(oldCreditLimit) && EmptyUtil.isNoEmpty(newCreditLimit)) {
                // 信用证对授信额度做了修改，需要取消占用与还原,再重新自动占用
                CreditLimitServiceHelper.cancelCreditLimit(dataBase, null, true);
                autoUseCreditLimit(letterCredit, false, true, null);
                CreditLimitServiceHelper.confirmCreditLimit(letterCredit, null,
                    BillStatusEnum.isSave(letterCredit.getString("billstatus")), letterCredit.getDate("bizdate"));
            } else if (EmptyUtil.isEmpty(oldCreditLimit) && EmptyUtil.isNoEmpty(newCreditLimit)) {
                letterConfirmCredit(applyBill, letterCredit, firstSave);
            } else if (EmptyUtil.isNoEmpty(oldCreditLimit)) {
                // 原来有授信，被清空了，需要考虑取消授信占用
                CreditLimitServiceHelper.cancelCreditLimit(dataBase, null, true);
                deleteCreditUse(dataBase.getDataEntityType().getName(), dataBase.getLong("id"));
            }
        }

        // Runs on both paths after the credit work. Each entry row with an empty source entry id
        // takes its own row id, while rows already holding one keep it.
        for (DynamicObject entry : letterCredit.getDynamicObjectCollection("entrys")) {
            if (EmptyUtil.isEmpty(entry.getLong(LetterCreditHistoryProp.SOURCEENTRYID))) {
                entry.set(LetterCreditHistoryProp.SOURCEENTRYID, entry.getLong("id"));
            }
        }
    }

    /**
     * Gives the letter of credit its credit occupation. On a first save with an application that
     * has a limit, the application's occupation is returned to the letter of credit and its ratio
     * is reused. If the credit amounts match, the application's audited, unreleased use record is
     * also cloned instead of auto-occupying. Confirmation follows in every case.
     */
    private static void letterConfirmCredit(DynamicObject applyBill, DynamicObject letterCredit, boolean firstSave) {
        BigDecimal creditRatio = null;
        logger.info("creditRatio=============begin");
        // 首次保存且授信金额与申请单一致时复制申请单的授信使用记录，否则自动占用
        DynamicObject creditUseApplyBill = null;
        // 首次保存且申请单的授信额度不为空
        if (firstSave && EmptyUtil.isNoEmpty(applyBill) && EmptyUtil.isNoEmpty(applyBill.getDynamicObject("creditlimit"))) {
            BigDecimal amt = applyBill.getBigDecimal("creditamount");
            BigDecimal letterAmt = letterCredit.getBigDecimal("creditamount");
            // The amounts are compared with compareTo, so 100 and 100.00 match. The return of the
            // application's occupation below runs whether or not they match; only the copy of the
            // use record depends on it.
            if (amt.compareTo(letterAmt) == 0) {
                creditUseApplyBill = getCreditUse(applyBill.getLong("id"), applyBill.getDataEntityType().getName());
            }
            // 返还申请单占用的授信额度
            CreditLimitServiceHelper.returnCreditLimit(letterCredit, applyBill, true, amt, null, true,
                letterCredit.getDate("bizdate"));
            // On first save the application's creditgratio becomes the ratio for auto-use; on
            // later saves it stays null.
            creditRatio = applyBill.getBigDecimal("creditgratio");
        }
        logger.info("creditRatio=============end" + creditRatio);
        // The saved status drives both the pre-occupy flag and the confirm flag, so a submitted
        // bill occupies and confirms as final rather than pre-occupied.
        boolean isSave = BillStatusEnum.isSave(letterCredit.getString("billstatus"));
        if (EmptyUtil.isNoEmpty(creditUseApplyBill)) {
            // The clone is retargeted to the letter of credit: both source bill id and source
            // entry id take the letter of credit's id, and type and display name come from its
            // entity type. A null display name gives a null source name.
            DynamicObject letterCreditUse = TmcDataServiceHelper.clone(creditUseApplyBill);
            letterCreditUse.set("sourcebillid", letterCredit.getLong("id"));
            letterCreditUse.set("sourcebillentryid", letterCredit.getLong("id"));
            letterCreditUse.set("sourcetype", letterCredit.getDynamicObjectType().getName());
            letterCreditUse.set("sourcename",
                letterCredit.getDynamicObjectType().getDisplayName() == null ? null : letterCredit.getDynamicObjectType().getDisplayName().getLocaleValue());
            
            // 设置状态已保存
            letterCreditUse.set("billstatus", BillStatusEnum.SAVE.getValue());
            // The copied record is saved in saved status even though getCreditUse selected an
            // audited one; confirmCreditLimit after this branch handles the next step.
            SaveServiceHelper.save(new DynamicObject[] {letterCreditUse});
        } else {
            // 信用证自动占用
            autoUseCreditLimit(letterCredit, true, isSave, creditRatio);
        }
        // 确认授信
        CreditLimitServiceHelper.confirmCreditLimit(letterCredit, null, isSave, letterCredit.getDate("bizdate"));
    }

    /**
     * Change-bill path. The old limit comes from the stored letter of credit and the new limit
     * from the application bill, while amounts and currencies are compared between the stored and
     * edited letter of credit. An arrival already present blocks moving to a different limit.
     */
    private static void changeCreditByApply(DynamicObject sourceBill, DynamicObject letterCredit, DynamicObject dataBase) {
        DynamicObject oldCreditLimit = dataBase.getDynamicObject("creditlimit");
        DynamicObject newCreditLimit = sourceBill.getDynamicObject("creditlimit");
        boolean haveArrival = isHaveArrival(letterCredit);
        // 修改以前的数据，取消授信后重新占用;有到单：如果已到单就改金额，没有到单直接改授信占用
        if (EmptyUtil.isNoEmpty(oldCreditLimit) && EmptyUtil.isNoEmpty(newCreditLimit)) {
            Long oldId = oldCreditLimit.getLong("id");
            Long newId = newCreditLimit.getLong("id");

            BigDecimal oldAmt = getAmount(dataBase);
            BigDecimal newAmt = getAmount(letterCredit);
            BigDecimal oldCreditAmt = dataBase.getBigDecimal("creditamount");
            BigDecimal newCreditAmt = letterCredit.getBigDecimal("creditamount");

            String oldCurNum = dataBase.getDynamicObject("currency").getString("number");
            String nowCurNum = letterCredit.getDynamicObject("currency").getString("number");

            // 授信不变，金额变了，需要检校金额调整
            if (oldId.equals(newId) && oldAmt.compareTo(newAmt) != 0 && oldCreditAmt.compareTo(newCreditAmt) == 0) {
                // Same limit and same credit amount but a different tolerance amount only updates
                // the occupied amount. Example: stored 1000 with 0% tolerance, edited 1200, credit
                // amount 800 on both sides, so the use record is updated to 1200.
                CreditLimitServiceHelper.updateCreditLimitUse("lc_lettercredit", letterCredit.getLong("id"), newAmt, false);
                // 授信不变，开证金额不变，币种改变时重新占用
            } else if (oldId.equals(newId) && oldAmt.compareTo(newAmt) == 0 && oldCreditAmt.compareTo(newCreditAmt) == 0 
                && !oldCurNum.equals(nowCurNum)) {
                // Same limit and amounts but a different currency number: the occupation is
                // cancelled, recreated with the application's ratio without pre-occupying, and
                // confirmed.
                CreditLimitServiceHelper.cancelCreditLimit(letterCredit, null, false);
                autoUseCreditLimit(letterCredit, true, false, sourceBill.getBigDecimal("creditgratio"));
                CreditLimitServiceHelper.confirmCreditLimit(letterCredit, null, false, letterCredit.getDate("bizdate"));
            }
            // 没有到单且授信变了，重新占用
            if (!haveArrival && !oldId.equals(newId)) {
                // 先取消申请的占用，再释放信用证的占用
                CreditLimitServiceHelper.cancelCreditLimit(sourceBill, null, true);
                // The application's occupation is cancelled first, then the letter of credit's
                // own, before re-occupying on the new limit. This block needs different limit ids,
                // so it never runs together with the two branches above.
                CreditLimitServiceHelper.cancelCreditLimit(letterCredit, null, false);
                autoUseCreditLimit(letterCredit, true, false, sourceBill.getBigDecimal("creditgratio"));
                CreditLimitServiceHelper.confirmCreditLimit(letterCredit, null, false, letterCredit.getDate("bizdate"));
            }
        } else if (EmptyUtil.isEmpty(oldCreditLimit) && EmptyUtil.isNoEmpty(newCreditLimit)) {
            // The stored bill had no limit: the application's occupation is released and the
            // letter of credit occupies the application's limit with the application's ratio.
            CreditLimitServiceHelper.cancelCreditLimit(sourceBill, null, true);
            autoUseCreditLimit(letterCredit, true, false, sourceBill.getBigDecimal("creditgratio"));
            CreditLimitServiceHelper.confirmCreditLimit(letterCredit, null, false, letterCredit.getDate("bizdate"));
        } else if (EmptyUtil.isNoEmpty(oldCreditLimit)) {
            // The application cleared the limit: only the letter of credit's occupation is
            // cancelled, and nothing new is occupied.
            CreditLimitServiceHelper.cancelCreditLimit(letterCredit, null, false);
        }
    }

    /**
     * 根据申请单的授信额度调整信用证及申请单的授信占用
     */
    public static void changeUnAuditCreditLimit(DynamicObject letterCredit, DynamicObject applyBill) {
        // Reconciles an unaudited change. The old side is the application bill and the new side is
        // the letter of credit itself, for limit id, tolerance amount, credit amount and currency
        // number. With no arrival and a changed limit, both bills re-occupy.
        DynamicObject newCreditLimit = letterCredit.getDynamicObject("creditlimit");
        DynamicObject applyCreditLimit = applyBill.getDynamicObject("creditlimit");
        boolean haveArrival = isHaveArrival(letterCredit);
        // 修改以前的数据，取消授信后重新占用
        if (EmptyUtil.isNoEmpty(newCreditLimit) && EmptyUtil.isNoEmpty(applyCreditLimit)) {
            Long oldId = applyCreditLimit.getLong("id");
            Long newId = newCreditLimit.getLong("id");

            BigDecimal oldAmt = getAmount(applyBill);
            BigDecimal newAmt = getAmount(letterCredit);
            BigDecimal oldCreditAmt = applyBill.getBigDecimal("creditamount");
            BigDecimal newCreditAmt = letterCredit.getBigDecimal("creditamount");

            String oldCurNum = applyBill.getDynamicObject("currency").getString("number");
            String nowCurNum = letterCredit.getDynamicObject("currency").getString("number");
            // 授信不变，金额变了，需要检校金额调整
            if (oldId.equals(newId) && oldAmt.compareTo(newAmt) != 0 && oldCreditAmt.compareTo(newCreditAmt) == 0) {

                // The use record is always updated under the lc_lettercredit entity name and the
                // letter of credit's id, whatever entity type the passed bill has.
                CreditLimitServiceHelper.updateCreditLimitUse("lc_lettercredit", letterCredit.getLong("id"), newAmt, false);
                // 授信不变，金额也不变，币种改变时重新占用
            } else if (oldId.equals(newId) && oldAmt.compareTo(newAmt) == 0 && oldCreditAmt.compareTo(newCreditAmt) == 0 
                    && !oldCurNum.equals(nowCurNum)) {
                // Currency-only change under the same limit and amounts: the letter of credit
                // re-occupies with the application's ratio without pre-occupying.
                CreditLimitServiceHelper.cancelCreditLimit(letterCredit, null, false);
                autoUseCreditLimit(letterCredit, true, false, applyBill.getBigDecimal("creditgratio"));
                CreditLimitServiceHelper.confirmCreditLimit(letterCredit, null, false, letterCredit.getDate("bizdate"));
            } // 授信变了
            if (!haveArrival && !oldId.equals(newId)) {
                // The letter of credit re-occupies with a null ratio, then the application
                // re-occupies pre-occupied with its own stored ratio. Both happen only when no
                // arrival exists.
                CreditLimitServiceHelper.cancelCreditLimit(letterCredit, null, false);
                autoUseCreditLimit(letterCredit, true, false, null);
                CreditLimitServiceHelper.confirmCreditLimit(letterCredit, null, false, letterCredit.getDate("bizdate"));
                 
                // 申请单重新占用授信
                autoUseCreditLimit(applyBill, true, true, applyBill.getBigDecimal("creditgratio"));
                CreditLimitServiceHelper.confirmCreditLimit(applyBill, null, true, applyBill.getDate("bizdate"));
            }
        } else if (EmptyUtil.isEmpty(applyCreditLimit) && EmptyUtil.isNoEmpty(newCreditLimit)) {
            // The application has no limit but the letter of credit does: only the letter of
            // credit occupies, with no ratio passed.
            autoUseCreditLimit(letterCredit, true, false, null);
            CreditLimitServiceHelper.confirmCreditLimit(letterCredit, null, false, letterCredit.getDate("bizdate"));
        } else if (EmptyUtil.isNoEmpty(applyCreditLimit)) {
            // The letter of credit has no limit but the application does: the letter of credit's
            // occupation is released and the application occupies again as pre-occupied.
            CreditLimitServiceHelper.cancelCreditLimit(letterCredit, null, false);
            // 申请单重新占用授信
            autoUseCreditLimit(applyBill, true, true, applyBill.getBigDecimal("creditgratio"));
            CreditLimitServiceHelper.confirmCreditLimit(applyBill, null, true, applyBill.getDate("bizdate"));
        }
    }

    /**
     * 设置信用证类型的默认值
     * 
     * @param model
     */
    public static void setDefaultBillType(IDataModel model) {
        // 默认信用证
        QFilter qFilter = new QFilter("id", "=", Long.parseLong("1173859806029548544"));
        // Only an enabled type with the fixed id qualifies; when it is missing or disabled, the
        // cached lookup yields nothing and that empty value is set on the field.
        qFilter.and("enable", "=", "1");
        DynamicObject billType = TmcDataServiceHelper.loadSingleFromCache("lc_billtype", qFilter.toArray());
        model.setValue("credittype", billType);
        // Clears the model's changed flag after setting the default so the new form is not seen as
        // edited.
        model.setDataChanged(false);
    }

    /**
     * 比较期限天数与T+日，判断信用证是否是即期的
     */
    public static boolean checkIsforward(DynamicObject bill) {
        // True only when the isforward flag is set and forwarddays is exactly 0. Example: flag set
        // with 30 days gives false; flag cleared gives false whatever the days.
        boolean isForward = bill.getBoolean("isforward");
        boolean result = false;
        if (isForward) {
            int forwardDays = bill.getInt("forwarddays");
            if(forwardDays == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 获取信用证信息
     * @param pkId 信用证主键ID
     * @param loadSuretyInfo 是否加载费用及保证金信息
     * @return
     */
    public static DynamicObject getLetterInfo(Long pkId, boolean loadSuretyInfo) {
        //加载信用证信息
        DynamicObject letterInfo = BusinessDataServiceHelper.loadSingle(pkId, "lc_lettercredit");
        // Guarantee contract usage is added to the loaded bill before the optional fee and deposit
        // data.
        GuaranteeUseHelper.genContractUseInfo(letterInfo);
        if (loadSuretyInfo) {
            //获取有效的费用台账信息
            setFeeInfo(letterInfo);
            //获取有效的保证金信息
            SuretyHelper.setSuretyInfo(letterInfo);
        }
        // Credit figures are filled only for a bill with a limit, from use records that are
        // unreleased and whose limit is not closed. Only the first record returned supplies
        // creditcurrency and creditamt, and the load sets no ordering.
        if(EmptyUtil.isNoEmpty(letterInfo) && EmptyUtil.isNoEmpty(letterInfo.getDynamicObject("creditlimit"))){
            QFilter qFilter = new QFilter("sourcebillid", "=", letterInfo.getPkValue())
                    .and(new QFilter("isrelease", "=", "0"))
                    .and(new QFilter("creditlimit.isclose", "=", "0"));
            // 授信占用
            DynamicObject[] creditUses = TmcDataServiceHelper.load("cfm_credituse", "sourcebillentryid,currency,realamt", new QFilter[]{qFilter});
            if(EmptyUtil.isNoEmpty(creditUses)) {
                DynamicObject creditUse = creditUses[0];
                letterInfo.set("creditcurrency",creditUse.getDynamicObject("currency"));
                letterInfo.set("creditamt",creditUse.getBigDecimal("realamt"));
            }
        }
        return letterInfo;
    }

    /**
     * 获取有效的费用台账信息
     * @param letterInfo
     */
    public static void setFeeInfo(DynamicObject letterInfo) {
        // 费用结算单分录的源单为本信用证
        QFilter feeIdFilter = new QFilter("entry.srcbillid", "=", letterInfo.getPkValue());
        // 联动生成的，或已审核的手工、业务补录、批量导入的费用结算单
        QFilter feeSourceFilter = new QFilter("feesource", "=", FeeSourceEnum.LINKGEN.getValue()).
            or(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).
                and(new QFilter("feesource", "in", Arrays.asList(FeeSourceEnum.HAND.getValue(), FeeSourceEnum.BIZPATCH.getValue(), FeeSourceEnum.BATCHINPUT.getValue()))));
        // 查询本信用证的到单
        QFilter arrivalQFilter = //到单主表，信用证字段值 = 信用证主键id
            new QFilter("lettercredit", "=", letterInfo.getPkValue())
            //到单单据状态 = 审核
            .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
            //到单到款状态：到单确认（ARRIVAL_CONFIRM）和已到单（ARRIVAL_PAY）
            .and("arrivalstatus", "in", Arrays.asList(ArrivalStatusEnum.ARRIVAL_CONFIRM.getValue(), ArrivalStatusEnum.ARRIVAL_PAY.getValue()));
        // Only audited arrival bills in the arrival-confirm or arrival-pay status contribute;
        // their ids widen the fee query.
        DynamicObjectCollection arrivalBills = QueryServiceHelper.query("lc_arrival", "id", arrivalQFilter.toArray());
        if (EmptyUtil.isNoEmpty(arrivalBills)) {
            // 源单为这些到单的费用结算单也一并查询
            List<Long> arrivalBillIds = arrivalBills.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            // The OR widens only the source-id condition. The fee-source condition is a separate
            // array element and is ANDed with it, so fee bills for these arrivals must still pass
            // it.
            feeIdFilter.or("entry.srcbillid", "in", arrivalBillIds);
        }

        // 查询费用结算单
        DynamicObject[] feeBills = BusinessDataServiceHelper.load("cfm_feebill", "id,billno,org,feescheme,feetype,paydate,currency,amountrate,payamt," +
                "feeacctbank,settlementtype,oppunittype,oppunit,oppunittext,oppacctbank,oppbebank,sharetype,issettle,feesource," +
                "description,entry.id,entry.producttype,entry.srcbillno,entry.srcbillid,entry.feedetailamt,entry.remark,entry.srcstatus,entry.excrate",
            new QFilter[]{feeIdFilter, feeSourceFilter}, "modifytime asc");
        // 若满足条件的费用结算单不存在，则直接返回
        if(EmptyUtil.isEmpty(feeBills)){
            return;
        }
        // 若满足条件的费用结算单存在，则获取信用证的费用明细分录
        DynamicObjectCollection feeDetail = letterInfo.getDynamicObjectCollection("feedetail");
        for(DynamicObject feeBill : feeBills){
            //获取费用结算单分录
            DynamicObjectCollection feeEntrys = feeBill.getDynamicObjectCollection("entry");
            for(DynamicObject feeEntry: feeEntrys){
                //费用明细新增行
                DynamicObject feeDetailRow = feeDetail.addNew();
                // The entry's product type id is turned into a string to find the ProductTypeEnum,
                // so every entry must reference a product type.
                String productTypeId = feeEntry.getDynamicObject("producttype").get("id") + "";
                ProductTypeEnum typeEnum =ProductTypeEnum.getEnumById(productTypeId);
                feeDetailRow.set("feeproducttype", typeEnum.getValue());
                feeDetailRow.set("feescheme", feeBill.getDynamicObject("feescheme"));
                feeDetailRow.set("feetype", feeBill.getDynamicObject("feetype"));
                feeDetailRow.set("feepaydate", feeBill.getDate("paydate"));
                // 币别
                feeDetailRow.set("feecurrency", feeBill.getDynamicObject("currency"));
                // 金额
                feeDetailRow.set("feeamt", feeEntry.getBigDecimal("feedetailamt"));
                feeDetailRow.set("feerate", feeBill.getBigDecimal("amountrate"));
                feeDetailRow.set("feesettletype", feeBill.getDynamicObject("settlementtype"));
                feeDetailRow.set("feeacctbank", feeBill.getDynamicObject("feeacctbank"));
                feeDetailRow.set("feeoppunittype", feeBill.getString("oppunittype"));
                feeDetailRow.set("feeoppunit", feeBill.getDynamicObject("oppunit"));
                feeDetailRow.set("feeoppunittext", feeBill.getString("oppunittext"));
                feeDetailRow.set("feeoppacctbank", feeBill.getString("oppacctbank"));
                feeDetailRow.set("feeoppbebank", feeBill.getDynamicObject("oppbebank"));
                feeDetailRow.set("feeissettle", feeBill.getBoolean("issettle"));
                feeDetailRow.set("feesource", feeBill.getString("feesource"));
                feeDetailRow.set("feeremark", feeEntry.getString("remark"));
                // The fee bill number is written both to feebillnum here and to feenumber below.
                feeDetailRow.set("feebillnum", feeBill.getString("billno"));
                feeDetailRow.set("feebillid", feeBill.getLong("id"));
                feeDetailRow.set("feebillentryid", feeEntry.getLong("id"));
                feeDetailRow.set("feenumber", feeBill.getString("billno"));
                feeDetailRow.set("excrate", feeEntry.getBigDecimal("excrate"));
            }
        }
    }

    /**
     * 更新保证金状态
     * @param creditBill
     * @param creditStatus
     */
    public static void updateSuretyStatus(DynamicObject creditBill, String creditStatus) {
        // Sends the bill's id, entity name and new business status to the suretyService
        // updateDebtStatus operation through DispatchServiceHelper; no local data changes.
        SuretyDebtEntryStatusInfo param = new SuretyDebtEntryStatusInfo();
        param.setId(creditBill.getLong("id"));
        param.setEntityName(creditBill.getDataEntityType().getName());
        param.setBizStatus(creditStatus);
        DispatchServiceHelper.invokeBizService("tmc","fbd","suretyService","updateDebtStatus",new Object[] {param});
    }

    /**
     * 删除单据授信使用记录
     * @param billType 单据类型
     * @param billId 单据id
     */
    public static void deleteCreditUse(String billType,long billId){
        // All three filters must hold, so only use records in saved status for this source bill id
        // and type are deleted; audited records stay.
        DeleteServiceHelper.delete("cfm_credituse", new QFilter[] {
            new QFilter("sourcebillid","=", billId),
            new QFilter("sourcetype","=",billType),
            new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue())
        });
    }

    /**
     * 校验单据的授信额度
     * @param dataEntity
     * @return
     */
    public static String checkCreditlimit(ExtendedDataEntity dataEntity) {
        // Returns an empty string when the bill has no limit or already has a credit use record.
        // Otherwise it checks, in order: missing required fields, limit audited and not closed,
        // matching bank category, then the limit's available amount. The first failure's message
        // is returned.
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObject creditLimit = bill.getDynamicObject("creditlimit");
        if(EmptyUtil.isNoEmpty(creditLimit)) {
            //已占用授信的单据不需要再检验
            DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill(bill.getLong("id"), bill.getDataEntityType().getName());
            if(EmptyUtil.isNoEmpty(creditUseBill)){
                return "";
            }
            DataEntityPropertyCollection properties = bill.getDataEntityType().getProperties();
            StringBuilder msgStr = new StringBuilder();
            // Each missing field adds its display name plus a separator, or the resource default
            // when there is no display name. The order is amount, credit amount, type, bank,
            // currency, org.
            if(EmptyUtil.isEmpty(bill.getBigDecimal("amount")))
                msgStr.append(getLocalName(properties, "amount", ResManager.loadKDString("金额、", "LetterCreditHelper_0", "tmc-lc-common", new Object[0])));
            if(EmptyUtil.isEmpty(bill.getBigDecimal("creditamount")))
                msgStr.append(getLocalName(properties, "creditamount", ResManager.loadKDString("实际占用授信金额、", "LetterCreditHelper_10", "tmc-lc-common", new Object[0])));
            DynamicObject credType = bill.getDynamicObject("credittype");
            if(EmptyUtil.isEmpty(credType))
                msgStr.append(getLocalName(properties, "credittype", ResManager.loadKDString("信用证类型、", "LetterCreditHelper_1", "tmc-lc-common", new Object[0])));
            DynamicObject bank = bill.getDynamicObject("bank");
            if(EmptyUtil.isEmpty(bank))
                msgStr.append(getLocalName(properties, "bank", ResManager.loadKDString("开证行、", "LetterCreditHelper_3", "tmc-lc-common", new Object[0])));
            DynamicObject currency = bill.getDynamicObject("currency");
            if(EmptyUtil.isEmpty(currency))
                msgStr.append(getLocalName(properties, "currency", ResManager.loadKDString("币种、", "LetterCreditHelper_4", "tmc-lc-common", new Object[0])));
            DynamicObject org = bill.getDynamicObject("org");
            if(EmptyUtil.isEmpty(org))
                msgStr.append(getLocalName(properties, "org", ResManager.loadKDString("开证人、", "LetterCreditHelper_5", "tmc-lc-common", new Object[0])));
            // The last character, the trailing separator, is cut off before formatting. Example:
            // names A and B missing build "A、B、", which becomes "A、B" in the message.
            if(EmptyUtil.isNoEmpty(msgStr.toString()))
                return ResManager.loadKDString("请填写%s。", "LetterCreditHelper_6", "tmc-lc-common", new Object[]{msgStr.substring(0, msgStr.length() - 1)});

            // Limit status and number come from the limit reference on the bill; the number is
            // quoted in both messages.
            String billStatus = creditLimit.getString("status");
            String number = creditLimit.getString("number");
            if(!BillStatusEnum.AUDIT.getValue().equals(billStatus))
                return ResManager.loadKDString("授信额度单[%s]非已审核状态。", "LetterCreditHelper_7", "tmc-lc-common", new Object[]{number});
            boolean isClose = creditLimit.getBoolean("isclose");
            if(isClose)
                return ResManager.loadKDString("授信额度单[%s]已关闭。", "LetterCreditHelper_8", "tmc-lc-common", new Object[]{number});
            //开证行和授信额度单-银行，银行类别一致 开证行--》银行类别
            long useBankCateId = getBankCateIdByFinOrgId(bank.getLong("id"));
            long creditLimitBankCateId = getBankCateIdByFinOrgId((Long) creditLimit.getDynamicObject("bank").getPkValue());
            if(useBankCateId != creditLimitBankCateId)
                return ResManager.loadKDString("开证行和占用授信的授信机构对应的银行类别不匹配。", "LetterCreditHelper_9", "tmc-lc-common", new Object[0]);
                
            // The validation bean uses 0 as the credit type id when the type has no credit limit
            // type, and a ratio of 100.
            CreditLimitUseBean bean = new CreditLimitUseBean();
            bean.setPkId(bill.getLong("id"));
            DynamicObject creditLimitType = credType.getDynamicObject("creditlimittype");
            bean.setCreditTypeId(creditLimitType!= null ? creditLimitType.getLong("id") : 0L);
            bean.setOrgId(org.getLong("id"));
            bean.setCurrencyId(currency.getLong("id"));
            bean.setCreditLimitId(creditLimit.getLong("id"));
            
            bean.setBizAmt(bill.getBigDecimal("creditamount"));
            Long pkId = bean.getPkId();
            String type = bill.getDataEntityType().getName();
            // For a letter of credit linked to an application with a limit, the same limit means
            // no amount check at all. A different limit makes the check run under the
            // application's id and entity type instead of the letter of credit's.
            if ("lc_lettercredit".equals(bill.getDynamicObjectType().getName())) {
                String creditApplyNo = bill.getString("creditapplyno");
                DynamicObjectCollection applyBill = QueryServiceHelper.query("lc_bizapply",
                    "id,creditlimit", new QFilter[] {new QFilter("billno", "=", creditApplyNo)});
                if (EmptyUtil.isNoEmpty(applyBill)) {
                    // creditlimit is read from the query row as a long id; only the first matching
                    // application row is used.
                    long applyLimit = applyBill.get(0).getLong("creditlimit");
                    if (EmptyUtil.isNoEmpty(applyLimit)) {
                        //授信额度与申请单一致时无需校验
                        if(creditLimit.getLong("id") == applyLimit){
                            return "";
                        } else {
                            pkId = applyBill.get(0).getLong("id");
                            type = "lc_bizapply";
                        }
                    }
                }
            }
            bean.setSourceBillId(pkId);
            bean.setSourceType(type);
            bean.setCreditRatio(Constants.ONE_HUNDRED);
            // A failed amount validation returns the service's own message as the result of this
            // check.
            CreditLimitF7ResBean result = CreditLimitServiceHelper.validataCreditLimitAmt(bean);
            if (!result.getSuccess())
                return result.getMsg();
        }

        return "";
    }

    /**
     * The separator is appended to the display name, while the resource defaults passed in already
     * end with it, so both forms fit the trimming in checkCreditlimit.
     */
    private static String getLocalName(DataEntityPropertyCollection properties, String field, String defaultStr) {
        IDataEntityProperty property = properties.get(field);
        if(property != null && property.getDisplayName() != null)
            return property.getDisplayName().getLocaleValue() + "、";
        return defaultStr;
    }

    /**
     * 校验单据是否包含保证金
     * @param letterCredit
     * @return
     */
    public static String checkContainsSurety(DynamicObject letterCredit) {
        //获取单据保证金分录，根据单据分录数据查询保证金单
        DynamicObjectCollection suretyEntry = letterCredit.getDynamicObjectCollection("entry_surety");
        // Stays null only when deposit entries exist but the first entry has no deposit bill; the
        // method then returns an empty string.
        QFilter suretyFilter = null;
        if (EmptyUtil.isNoEmpty(suretyEntry)){
            // With deposit entries, only the first entry's deposit bill is checked.
            DynamicObject suretyBillF7 = suretyEntry.get(0).getDynamicObject("suretybill");
            if (EmptyUtil.isNoEmpty(suretyBillF7)){
                suretyFilter = new QFilter("id", "=", suretyBillF7.getPkValue());
            }
        } else {
            //单据保证金分录为空时，根据债务id查询保证金单
            suretyFilter = new QFilter("entry.debttype", "=", "lc_lettercredit");
            suretyFilter.and("entry.debtbillid", "=", letterCredit.getPkValue());
            suretyFilter.and("enable", "=", true);
            suretyFilter.and("bizstatus", "in", Arrays.asList(SuretyBizStatusEnum.SURETY_DONE.getValue(),
                SuretyBizStatusEnum.SURETY_PART.getValue(), SuretyBizStatusEnum.SURETY_END.getValue()));
        }
        if (suretyFilter == null){
            return "";
        }
        //根据保证金单查询信息
        DynamicObject suretyBill =  QueryServiceHelper.queryOne("fbd_suretybill",
            String.join(",", "currency", "surplusamount"), new QFilter[] {suretyFilter});
        // No matching deposit bill means nothing to validate, so the bill passes.
        if(EmptyUtil.isEmpty(suretyBill)){
            return "";
        }
        String guaWay = letterCredit.getString("guarantee");
        // The guarantee field is a comma-separated list; blank items from leading, trailing or
        // double commas are dropped before the membership test.
        List<String> guaWayList = Arrays.stream(guaWay.split(",")).filter(x -> EmptyUtil.isNoEmpty(x)).collect(Collectors.toList());
        // A deposit is allowed only when the guarantee list contains the deposit way and
        // promisrate is non-empty and not zero; compareTo makes 0 and 0.00 both count as zero.
        BigDecimal proMisRate = letterCredit.getBigDecimal("promisrate");
        // 只有担保方式包含保证金且保证金比例大于0时，才允许存入保证金
        if(!guaWayList.contains(GuaranteeWayEnum.ENSUAMT.getNumberValue()) || EmptyUtil.isEmpty(proMisRate) || proMisRate.compareTo(Constants.ZERO) == 0)
            return ResManager.loadKDString("只有担保方式包含保证金，且保证金比例大于0，才允许存入保证金。", "LetterCreditHelper_12", "tmc-lc-common", new Object[0]);
        // The deposit bill's currency id must equal the bill's suretycur; an empty suretycur fails
        // too.
        Long currencyId = suretyBill.getLong("currency");
        DynamicObject suretyCurDo = letterCredit.getDynamicObject("suretycur");
        if(EmptyUtil.isEmpty(suretyCurDo) || !currencyId.equals(suretyCurDo.getLong("id"))){
            return ResManager.loadKDString("保证金币种与所选择的保证金分录中的币种不一致，请检查。", "LetterCreditHelper_13", "tmc-lc-common", new Object[0]);
        }
        //选择的保证金单币种与所选的保证金币种一致
        BigDecimal surplusAmount = suretyBill.getBigDecimal("surplusamount");
        // The remaining amount may equal the initial deposit but not fall below it. Example:
        // surplus 500 and suretymoney 600 give the error, while 600 and 600 pass.
        if(surplusAmount.compareTo(letterCredit.getBigDecimal("suretymoney")) < 0)
            return ResManager.loadKDString("保证金初始金额不能大于保证金存入单的剩余金额，请检查。", "LetterCreditHelper_14", "tmc-lc-common", new Object[0]);
        return "";
    }

    /**
     * Reads the financial org's bank category; the org must exist, and a missing category returns
     * 0.
     */
    private static long getBankCateIdByFinOrgId(Long finOrgId) {
        DynamicObject finOrg = TmcDataServiceHelper.loadSingle(finOrgId, "bd_finorginfo", "id,bank_cate");
        DynamicObject bankCate = finOrg.getDynamicObject("bank_cate");
        return bankCate != null ? bankCate.getLong("id") : 0L;
    }

    /**
     * 更新到单中信用证的到付金额与未到付金额，用于信用证进行操作时
     *
     * @param letterArrMap:订单id，支付金额
     */
    public static void updateLetterArr(String entityName, Map<Long, BigDecimal> letterArrMap) {

        // An empty map is a no-op, and no query or save happens.
        if (letterArrMap.size() == 0) return;

        Set<Long> letterIds = letterArrMap.keySet().stream().collect(Collectors.toSet());
        DynamicObject[] letterBills = TmcDataServiceHelper.load(entityName,
                "amount,amountscaleupper,totalarramount,notarramount", new QFilter[] {
                        new QFilter("id", "in", letterIds)});

        for (DynamicObject letterBill : letterBills) {
            // arrAmount may be negative to reverse an earlier arrival. The new total is clamped at
            // zero, and the outstanding amount becomes old outstanding minus arrAmount. Example:
            // total 300, outstanding 800, arrAmount 200 gives total 500 and outstanding 600.
            BigDecimal arrAmount = letterArrMap.get(letterBill.getLong("id"));

            BigDecimal totalArrAmount = letterBill.getBigDecimal("totalarramount").add(arrAmount);
            letterBill.set("totalarramount",
                    totalArrAmount.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalArrAmount);
            BigDecimal notArrAmount = letterBill.getBigDecimal("notarramount").subtract(arrAmount);
            // The check uses the unclamped total. When that total counts as empty for EmptyUtil,
            // the outstanding amount is reset to the full tolerance amount from getAmount before
            // clamping.
            if (EmptyUtil.isEmpty(totalArrAmount)) {
                notArrAmount = LetterCreditHelper.getAmount(letterBill);
            }
            letterBill.set("notarramount",
                    notArrAmount.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : notArrAmount);
        }
        // update writes the changed fields of the loaded rows directly, without a full save
        // operation.
        SaveServiceHelper.update(letterBills);
    }

    /**
     * 更新到单中信用证的到付金额与未到付金额，用于信用证进行操作时
     *
     * @param entityName
     * @param letterArrMap:订单id，到付金额
     * @param letterDateArrMap:订单id，交单时间
     *
     */
    public static void updateLetterArr(String entityName, Map<Long, BigDecimal> letterArrMap,
        Map<Long, Date> letterDateArrMap) {

        // Same arithmetic as the two-argument version; in addition each bill takes its negotiating
        // date from the second map, but only when that date is non-empty.
        if (letterArrMap.size() == 0) return;

        Set<Long> letterIds = letterArrMap.keySet().stream().collect(Collectors.toSet());
        DynamicObject[] letterBills = TmcDataServiceHelper.load(entityName,
            "amount,amountscaleupper,totalarramount,notarramount,negotiatingdate", new QFilter[] {
                new QFilter("id", "in", letterIds)});

        for (DynamicObject letterBill : letterBills) {
            BigDecimal arrAmount = letterArrMap.get(letterBill.getLong("id"));

            BigDecimal totalArrAmount = letterBill.getBigDecimal("totalarramount").add(arrAmount);
            letterBill.set("totalarramount",
                totalArrAmount.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalArrAmount);
            BigDecimal notArrAmount = letterBill.getBigDecimal("notarramount").subtract(arrAmount);
            if (EmptyUtil.isEmpty(totalArrAmount)) {
                notArrAmount = LetterCreditHelper.getAmount(letterBill);
            }
            letterBill.set("notarramount",
                notArrAmount.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : notArrAmount);

            // 更新对应操作金额的议付日期
            Date negotiatingDate = letterDateArrMap.get(letterBill.getLong("id"));
            if (EmptyUtil.isNoEmpty(negotiatingDate)) {
                letterBill.set("negotiatingdate", negotiatingDate);
            }
        }
        SaveServiceHelper.update(letterBills);
    }

    /**
     * 更新信用证的授信占用与返还
     * 
     * @param entityName 信用证单实体名称
     * @param letterId
     * @param arrivalBill
     * @param isRelease 是否解除占用
     */
    public static void updateLetterCreditLimit(String entityName, Long letterId, DynamicObject arrivalBill, boolean isRelease) {
        // Returns early for a missing id or arrival bill, and skips a letter of credit without a
        // limit or an arrival amount of zero. Release returns the arrival amount under the
        // arrival's id dated now; otherwise that return is cancelled. The letter of credit is
        // passed as both source and target bill.
        if (EmptyUtil.isEmpty(letterId) || EmptyUtil.isEmpty(arrivalBill)) return;

        DynamicObject[] letterBills =
            TmcDataServiceHelper.load(entityName, "billno,creditlimit", new QFilter[] {new QFilter("id", "=", letterId)});

        for (DynamicObject letterBill : letterBills) {
            DynamicObject creditLimitDo = letterBill.getDynamicObject("creditlimit");
            if (EmptyUtil.isEmpty(creditLimitDo)) continue;
            BigDecimal arrAmount = arrivalBill.getBigDecimal("arrivalamount");
            if (BigDecimal.ZERO.compareTo(arrAmount) == 0) continue;
            if (isRelease) {// 返还授信占用额度
                CreditLimitServiceHelper.returnCreditLimit(letterBill, letterBill, false, arrAmount,
                    (Long)arrivalBill.getPkValue(), false, new Date());
            } else {// 取消返还授信占用额度
                CreditLimitServiceHelper.cancelReturnCreditLimit(letterBill, letterBill, false, arrAmount,
                    (Long)arrivalBill.getPkValue());
            }
        }
    }

    /**
     * 更新信用证上的议付日期，用于信用证进行操作时
     *
     * @param entityName
     * @param letterDateArrMap
     */
    public static void updateLetterDateArr(String entityName, Map<Long, Date> letterDateArrMap) {
        // Unlike the three-argument updateLetterArr, a null date in the map is written as is,
        // clearing the stored negotiating date.
        if (letterDateArrMap.size() == 0) return;

        DynamicObject[] letterBills =
            TmcDataServiceHelper.load(entityName, "negotiatingdate", new QFilter[] {new QFilter("id", "in", letterDateArrMap.keySet())});
        for (DynamicObject letterBill : letterBills) {
            letterBill.set("negotiatingdate", letterDateArrMap.get(letterBill.getLong("id")));
        }
        SaveServiceHelper.update(letterBills);
    }

    /**
     * 校验此次付汇审核能否通过（判断信用证全额付汇的逻辑）
     * 
     * @param letterCredit
     * @param payAmount
     * @return true：说明付汇成功之后就能成功全额付汇了；false：付汇后没有全额付
     */
    public static boolean checkPayamount(DynamicObject letterCredit, BigDecimal payAmount) {
        // Sums doneamount over arrivals with a positive amount and returns true when the tolerance
        // amount minus that sum minus payAmount is at most zero. Example: amount 1000, tolerance
        // 10 gives 1100; paid 600 and payAmount 500 leave 0, so true, while payAmount 400 leaves
        // 100, so false.
        BigDecimal amount = LetterCreditHelper.getAmount(letterCredit);
        DynamicObjectCollection arrPayBills =
            QueryServiceHelper.query("lc_arrival", "doneamount", new QFilter[] {new QFilter("lettercredit", "=", letterCredit.getLong("id")),
                new QFilter("doneamount", ">", BigDecimal.ZERO)});
        BigDecimal payedAmount = arrPayBills.parallelStream().map(o -> o.getBigDecimal("doneamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // 开证金额-已付金额-本次金额=未付金额
        BigDecimal notPayAmount = amount.subtract(payedAmount).subtract(payAmount);
        return (notPayAmount.compareTo(BigDecimal.ZERO) <= 0);
    }

    /**
     * 删除botp关联生成关系
     * 
     * @param currEntity-当前单实体
     * @param currBillId-当前单id
     * @param sourceEntity-源单实体
     * @param letterId-信用证id
     */
    public static void deleteBotpRation(String currEntity, Long currBillId, String sourceEntity, Long letterId) {
        // 当前单关联的信用证是否已不是该信用证
        boolean isLetterChanged = QueryServiceHelper.exists(currEntity,
            new QFilter[] {new QFilter("id", "=", currBillId), new QFilter("lettercredit", "!=", letterId)});
        // The link is removed only when the current bill now points to a different letter of
        // credit; an unchanged bill keeps its link to the source.
        if (isLetterChanged) {
            DynamicObject sourceBill = TmcBotpHelper.getSourceBill(currEntity, currBillId, sourceEntity);
            if (EmptyUtil.isNoEmpty(sourceBill)) {
                TmcBotpHelper.deleteRation(currEntity, sourceBill.getLong("id"), currBillId);
            }
        }
    }

    /**
     * 信用证单据删除时，需要删除从收款单转过来的botp关联关系
     * 
     * @param letterId
     */
    public static void deleteBotpRation(Object letterId) {
        // The argument is cast to Long, so it must be a Long id. The link from the receipt bill
        // that generated this letter of credit is removed when one exists.
        Long letterCreditId = (Long)letterId;
        DynamicObject sourceBill = TmcBotpHelper.getSourceBill("lc_lettercredit", letterCreditId, "lc_receipt");
        if (EmptyUtil.isNoEmpty(sourceBill)) {
            TmcBotpHelper.deleteRation("lc_lettercredit", sourceBill.getLong("id"), letterCreditId);
        }
    }

    /**
     * 判断信用证单号、客户信用证号是否存在，单号或号码二选一即可
     * 
     * @param entityName
     * @param billNo
     * @param creditNo
     * @return
     */
    public static boolean checkIsExist(String entityName, String billNo, String creditNo) {
        // When both numbers are given, the creditNo filter replaces the billNo filter, so only the
        // customer number is checked. With neither given, the method returns false without
        // querying.
        QFilter qFilter = null;
        if (EmptyUtil.isNoEmpty(billNo)) {
            qFilter = new QFilter("billno", "=", billNo);
        }
        if (EmptyUtil.isNoEmpty(creditNo)) {
            qFilter = new QFilter("creditno", "=", creditNo);
        }
        if (qFilter == null) {
            return false;
        }
        return QueryServiceHelper.exists(entityName, new QFilter[] {qFilter});
    }

    /**
     * 初始化母子信用证的默认值及可见性
     * 
     * @param formView
     * @param model
     * @param motherCredit 母信用证DO
     * @param childCredit 子信用证DO
     * @param payAmountMap 已回付金额map
     * @param rowIndex 第rowIndex行
     */
    public static void initCreditInfo(IFormView formView, IDataModel model, DynamicObject motherCredit,
        DynamicObject childCredit, Map<Object, BigDecimal> payAmountMap, int rowIndex) {
        // 初始化可见性
        TmcViewInputHelper.registerVisibleStatus(formView, new String[] {"b_org", "b_benefiter"}, Boolean.TRUE);
        // Visibility is reset first: org and beneficiary reference fields shown, free-text "other"
        // fields hidden. The branches below may flip them.
        TmcViewInputHelper.registerVisibleStatus(formView, new String[] {"b_orgother", "b_benefiterother"}, Boolean.FALSE);
        String backCreditType = (String)model.getValue("backcredittype");
        // The changed flag is remembered so that filling the row does not mark the form dirty; it
        // is restored at the end only if it was clear.
        boolean isChanged = model.getDataChanged();// 初始化值是否通知界面改变
        // Child type with a mother chosen: the row is filled from the mother, with org and
        // beneficiary swapped, so b_org takes the mother's beneficiary and b_benefiter its org.
        // Child-side fields are cleared.
        if (BackCreditTypeEnum.CHILD_CREDIT.getValue().equals(backCreditType) && EmptyUtil.isNoEmpty(motherCredit)) {// 选择子信用证
            // 开证金额
            BigDecimal amount = motherCredit.getBigDecimal("amount");
            // Paid-back amount comes from the map keyed by the mother's primary key; a missing or
            // empty entry counts as zero.
            BigDecimal payAmountSum = EmptyUtil.isEmpty(payAmountMap.get(motherCredit.getPkValue())) ? Constants.ZERO :
                payAmountMap.get(motherCredit.getPkValue());
            // 开证金额乘以(1+金额百分比容差上限)
            BigDecimal amountUpper = motherCredit.getBigDecimal("amountscaleupper");
            // Same formula as getAmount. Example: amount 1000 with 10% gives 1100, and paid 300
            // sets the unpaid field to 800; the result is not clamped, so overpayment shows a
            // negative value.
            BigDecimal actualAmount =
                amount.multiply(BigDecimal.ONE.add(amountUpper.divide(Constants.ONE_HUNDRED, 4, RoundingMode.HALF_UP)));// 实际开证金额
            // 设置母信用证的值
            model.setValue("b_creditstatus", motherCredit.getString("creditstatus"), rowIndex);
            model.setValue("b_creditno", motherCredit.getString("number"), rowIndex);
            model.setValue("b_credittype", motherCredit.getDynamicObject("credittype"), rowIndex);
            model.setValue("b_org", motherCredit.getDynamicObject("benefiter"), rowIndex);
            model.setValue("b_orgother", motherCredit.getString("benefiterother"), rowIndex);
            model.setValue("b_benefiter", motherCredit.getDynamicObject("org"), rowIndex);// 受益人
            // 处理受益人F7
            TmcViewInputHelper.registerVisibleStatus(formView, new String[] {"b_org"},
                "bos_org".equals(motherCredit.getString("benefitertype")));
            TmcViewInputHelper.registerVisibleStatus(formView, new String[] {"b_orgother"},
                !"bos_org".equals(motherCredit.getString("benefitertype")));
            model.setValue("b_currency", motherCredit.getDynamicObject("currency"), rowIndex);
            model.setValue("b_ramount", amount, rowIndex);
            model.setValue("b_totalpreamount", motherCredit.getBigDecimal("totalarramount"), rowIndex);// 累计到单金额
            model.setValue("b_rpayamount", payAmountSum, rowIndex);// 已回付
            // 未回付（非原币）--开证金额（容差后的金额）-回付金额
            model.setValue("b_rnopayamount", actualAmount.subtract(payAmountSum), rowIndex);
            // 子信用证的值为空
            model.setValue("b_childcredit", null, rowIndex);
            model.setValue("b_camount", null, rowIndex);
            model.setValue("b_totalarramount", null, rowIndex);
            model.setValue("b_cpayamount", null, rowIndex);
            model.setValue("b_cnopayamount", null, rowIndex);
        } else if (BackCreditTypeEnum.MOTHER_CREDIT.getValue().equals(backCreditType) && EmptyUtil.isNoEmpty(childCredit)) {// 选择母信用证
            // 开证金额
            BigDecimal amount = childCredit.getBigDecimal("amount");
            BigDecimal payAmountSum = EmptyUtil.isEmpty(payAmountMap.get(childCredit.getPkValue())) ? Constants.ZERO :
                payAmountMap.get(childCredit.getPkValue());
            // 开证金额乘以(1+金额百分比容差上限)
            BigDecimal amountUpper = childCredit.getBigDecimal("amountscaleupper");
            BigDecimal actualAmount =
                amount.multiply(BigDecimal.ONE.add(amountUpper.divide(Constants.ONE_HUNDRED, 4, RoundingMode.HALF_UP)));// 实际开证金额
            // 设置子信用证的值
            model.setValue("b_creditstatus", childCredit.getString("creditstatus"), rowIndex);
            model.setValue("b_creditno", childCredit.getString("number"), rowIndex);
            model.setValue("b_credittype", childCredit.getDynamicObject("credittype"), rowIndex);
            model.setValue("b_org", childCredit.getDynamicObject("org"), rowIndex);
            model.setValue("b_benefiter", childCredit.getDynamicObject("benefiter"), rowIndex);
            model.setValue("b_benefiterother", childCredit.getString("benefiterother"), rowIndex);
            // 处理受益人F7
            TmcViewInputHelper.registerVisibleStatus(formView, new String[] {"b_benefiter"},
                "bos_org".equals(childCredit.getString("benefitertype")));
            TmcViewInputHelper.registerVisibleStatus(formView, new String[] {"b_benefiterother"},
                !"bos_org".equals(childCredit.getString("benefitertype")));
            model.setValue("b_currency", childCredit.getDynamicObject("currency"), rowIndex);
            model.setValue("b_camount", amount, rowIndex);
            model.setValue("b_totalarramount", childCredit.getBigDecimal("totalarramount"), rowIndex);// 累计到单金额
            model.setValue("b_cpayamount", payAmountSum, rowIndex);// 已回付
            // 未回付（非原币）--开证金额（容差后的金额）-回付金额
            model.setValue("b_cnopayamount", actualAmount.subtract(payAmountSum), rowIndex);
            // 母信用证的值为空
            model.setValue("b_mothercredit", null, rowIndex);
            model.setValue("b_ramount", null, rowIndex);
            model.setValue("b_totalpreamount", null, rowIndex);
            model.setValue("b_rpayamount", null, rowIndex);
            model.setValue("b_rnopayamount", null, rowIndex);
        } else if (EmptyUtil.isEmpty(motherCredit) && EmptyUtil.isEmpty(childCredit)) {
            // 谁都没选，直接把所有的字段清空
            model.setValue("b_creditstatus", null, rowIndex);
            model.setValue("b_creditno", null, rowIndex);
            model.setValue("b_credittype", null, rowIndex);
            model.setValue("b_org", null, rowIndex);
            model.setValue("b_benefiter", null, rowIndex);
            model.setValue("b_orgother", null, rowIndex);
            model.setValue("b_benefiterother", null, rowIndex);
            model.setValue("b_currency", null, rowIndex);
            model.setValue("b_ramount", null, rowIndex);
            model.setValue("b_totalpreamount", null, rowIndex);
            model.setValue("b_rpayamount", null, rowIndex);
            model.setValue("b_rnopayamount", null, rowIndex);
            model.setValue("b_camount", null, rowIndex);
            model.setValue("b_totalarramount", null, rowIndex);
            model.setValue("b_cpayamount", null, rowIndex);
            model.setValue("b_cnopayamount", null, rowIndex);
        }
        if (!isChanged) {
            model.setDataChanged(false);
        }
    }

    /**
     * 判断系统点击的字段是否满足跳转超链接的条件
     *
     * @param appId 应用标识
     * @param fieldName 字段名
     * @param creditDo 母子信用证对应行
     * @return true：可以跳转；false：不能跳转
     */
    public static boolean hyperLink(String appId, String fieldName, DynamicObject creditDo) {
        // Only the two back-credit fields can link. The target form is lc_receipt for the mother
        // field and lc_lettercredit for the child field, checked for the current user against the
        // row's org with a fixed permission item.
        if (!"b_mothercredit".equals(fieldName) && !"b_childcredit".equals(fieldName)) {
            return false;
        }
        boolean isMother = "b_mothercredit".equals(fieldName);
        long userId = RequestContext.get().getCurrUserId();
        String formId = isMother ? "lc_receipt" : "lc_lettercredit";
        long orgId = creditDo.getDynamicObject("org").getLong("id");
        return TmcOrgDataHelper.hasPermission(appId, userId, orgId, formId,
            "47150e89000000ac");
    }

    /**
     * 信用证回付母子信用证处理逻辑-收款单的回写
     *
     * @param receiptBill
     */
    public static void writeBackChildCredit(DynamicObject receiptBill) {
        // Runs only for a receipt of mother type with back credit enabled. Each row's child letter
        // of credit is reloaded and given a new back-credit row pointing at this receipt, and all
        // are saved together.
        if (!receiptBill.getBoolean("isbackcredit")) {
            return;
        }
        // 获取收款单的母子信用证分录
        DynamicObjectCollection backCreditCollection = receiptBill.getDynamicObjectCollection("entry_backcredit");
        if (EmptyUtil.isEmpty(backCreditCollection)) return;
        List<DynamicObject> bizDoList = new ArrayList<>(backCreditCollection.size());
        for (DynamicObject backCredit : backCreditCollection) {
            // The type is read from the receipt header, so every row follows the same branch; for
            // any other type, nothing is collected and an empty array is saved.
            if (BackCreditTypeEnum.MOTHER_CREDIT.getValue().equals(receiptBill.getString("backcredittype"))) {
                // 子信用证，给子信用证加一行，母信用证的值是这个收款单
                DynamicObject letterCreditDo = backCredit.getDynamicObject("b_childcredit");
                if (EmptyUtil.isNoEmpty(letterCreditDo)) {
                    letterCreditDo = TmcDataServiceHelper.loadSingle(letterCreditDo.getPkValue(), "lc_lettercredit");
                    DynamicObjectCollection backCreditArr = letterCreditDo.getDynamicObjectCollection("entry_backcredit");
                    DynamicObject newChildCredit = backCreditArr.addNew();
                    newChildCredit.set("b_mothercredit", receiptBill);
                    bizDoList.add(letterCreditDo);
                }
            }
        }
        SaveServiceHelper.save(bizDoList.toArray(new DynamicObject[0]));
    }

    /**
     * 信用证回付母子信用证处理逻辑-信用证的回写
     * @param letterCredit
     */
    public static void writeBackMotherChildCredit(DynamicObject letterCredit) {
        // Mirror of writeBackChildCredit: a child-type letter of credit adds a row pointing at
        // itself to each referenced mother receipt, which is reloaded as lc_receipt before the row
        // is appended.
        if (!letterCredit.getBoolean("isbackcredit")) {
            return;
        }
        // 获取信用证的母子信用证分录
        DynamicObjectCollection backCreditCollection = letterCredit.getDynamicObjectCollection("entry_backcredit");
        if (EmptyUtil.isEmpty(backCreditCollection)) return;
        List<DynamicObject> bizDoList = new ArrayList<>(backCreditCollection.size());
        for (DynamicObject backCredit : backCreditCollection) {
            if (BackCreditTypeEnum.CHILD_CREDIT.getValue().equals(letterCredit.getString("backcredittype"))) {
                // 母信用证，给母信用证加一行，子信用证的值是这个信用证
                DynamicObject receiptBillDo = backCredit.getDynamicObject("b_mothercredit");
                if (EmptyUtil.isNoEmpty(receiptBillDo)) {
                    receiptBillDo = TmcDataServiceHelper.loadSingle(receiptBillDo.getPkValue(), "lc_receipt");
                    DynamicObjectCollection backCreditArr = receiptBillDo.getDynamicObjectCollection("entry_backcredit");
                    DynamicObject newChildCredit = backCreditArr.addNew();
                    newChildCredit.set("b_childcredit", letterCredit);
                    bizDoList.add(receiptBillDo);
                }
            }
        }
        SaveServiceHelper.save(bizDoList.toArray(new DynamicObject[0]));
    }

    /**
     * 信用证回付母子信用证反写处理逻辑-反写收款单分录的；
     *
     * @param receiptBill
     */
    public static void cancelWriteBackChildCredit(DynamicObject receiptBill) {
        // Undoes writeBackChildCredit. From each child letter of credit, rows whose mother is
        // empty or equals this receipt are removed and the rest are kept.
        if (!receiptBill.getBoolean("isbackcredit")) {
            return;
        }
        // 获取收款单的母子信用证分录
        DynamicObjectCollection backCreditCollection = receiptBill.getDynamicObjectCollection("entry_backcredit");
        if (EmptyUtil.isEmpty(backCreditCollection)) return;
        List<DynamicObject> bizDoList = new ArrayList<>(backCreditCollection.size());
        for (DynamicObject backCredit : backCreditCollection) {
            if (BackCreditTypeEnum.MOTHER_CREDIT.getValue().equals(receiptBill.getString("backcredittype"))) {
                // 子信用证，去删掉子信用证的那一行，母信用证的值是这个收款单的那一行
                DynamicObject letterCreditDo = backCredit.getDynamicObject("b_childcredit");
                if (EmptyUtil.isNoEmpty(letterCreditDo)) {
                    letterCreditDo = TmcDataServiceHelper.loadSingle(letterCreditDo.getPkValue(), "lc_lettercredit");
                    // Removing by index while walking from the last row down keeps the indexes of
                    // rows not yet visited unchanged.
                    DynamicObjectCollection backCreditArr = letterCreditDo.getDynamicObjectCollection("entry_backcredit");
                    // 只删母信用证为空或为这个收款单的行，不要影响别的收款单
                    for (int i = backCreditArr.size() - 1; i >= 0; i--) {
                        DynamicObject backCreditDo = backCreditArr.get(i);
                        // Ids are compared with equals on the loaded values, so the receipt id and
                        // the row's mother id must be of the same boxed type to match.
                        if (EmptyUtil.isEmpty(backCreditDo.getDynamicObject("b_mothercredit")) || receiptBill.get("id").equals(backCreditDo.getDynamicObject("b_mothercredit").get("id"))) {
                            backCreditArr.remove(i);
                        }
                    }
                    bizDoList.add(letterCreditDo);
                }
            }
        }
        SaveServiceHelper.save(bizDoList.toArray(new DynamicObject[0]));
    }

    /**
     * 信用证回付母子信用证反写处理逻辑；
     * 1.反写信用证分录时：反写收款单或者反写信用证
     *
     * @param letterCredit
     */
    public static void cancelWriteBackMotherChildCredit(DynamicObject letterCredit) {
        // Undoes both write-backs by the bill's type. Mother type removes, from each child letter
        // of credit, rows whose mother is empty or this bill. Child type removes, from each mother
        // receipt, rows whose child is empty or this bill.
        if (!letterCredit.getBoolean("isbackcredit")) {
            return;
        }
        // 获取信用证的母子信用证分录
        DynamicObjectCollection backCreditCollection = letterCredit.getDynamicObjectCollection("entry_backcredit");
        if (EmptyUtil.isEmpty(backCreditCollection)) return;
        List<DynamicObject> bizDoList = new ArrayList<>(backCreditCollection.size());
        for (DynamicObject backCredit : backCreditCollection) {
            if (BackCreditTypeEnum.MOTHER_CREDIT.getValue().equals(letterCredit.getString("backcredittype"))) {
                // 子信用证，去删掉子信用证中母信用证的值是这个信用证的那一行
                DynamicObject letterCreditDo = backCredit.getDynamicObject("b_childcredit");
                if (EmptyUtil.isNoEmpty(letterCreditDo)) {
                    letterCreditDo = TmcDataServiceHelper.loadSingle(letterCreditDo.getPkValue(), "lc_lettercredit");
                    DynamicObjectCollection backCreditArr = letterCreditDo.getDynamicObjectCollection("entry_backcredit");
                    // 只删母信用证为空或为这个信用证的行，不要影响别的信用证
                    for (int i = backCreditArr.size() - 1; i >= 0; i--) {
                        DynamicObject backCreditDo = backCreditArr.get(i);
                        if (EmptyUtil.isEmpty(backCreditDo.getDynamicObject("b_mothercredit")) || letterCredit.get("id").equals(backCreditDo.getDynamicObject("b_mothercredit").get("id"))) {
                            backCreditArr.remove(i);
                        }
                    }
                    bizDoList.add(letterCreditDo);
                }
            } else if (BackCreditTypeEnum.CHILD_CREDIT.getValue().equals(letterCredit.getString("backcredittype"))) {
                // 母信用证，去删掉对应收款单中子信用证的值是这个信用证的那一行
                DynamicObject receiptBillDo = backCredit.getDynamicObject("b_mothercredit");
                if (EmptyUtil.isNoEmpty(receiptBillDo)) {
                    receiptBillDo = TmcDataServiceHelper.loadSingle(receiptBillDo.getPkValue(), "lc_receipt");
                    DynamicObjectCollection backCreditArr = receiptBillDo.getDynamicObjectCollection("entry_backcredit");
                    // 只删子信用证为空或为这个信用证的行，不要影响别的信用证
                    for (int i = backCreditArr.size() - 1; i >= 0; i--) {
                        DynamicObject backCreditDo = backCreditArr.get(i);
                        if (EmptyUtil.isEmpty(backCreditDo.getDynamicObject("b_childcredit")) || letterCredit.get("id").equals(backCreditDo.getDynamicObject("b_childcredit").get("id"))) {
                            backCreditArr.remove(i);
                        }
                    }
                    bizDoList.add(receiptBillDo);
                }
            }
        }
        SaveServiceHelper.save(bizDoList.toArray(new DynamicObject[0]));
    }

    /**
     * Matches on the source entry id rather than the source bill id and accepts only audited,
     * unreleased records. letterConfirmCredit uses it to find the application's use record to
     * copy.
     */
    public static DynamicObject getCreditUse(Long billId, String billType) {
        return TmcDataServiceHelper.loadSingle("cfm_credituse", new QFilter[] {
            new QFilter("sourcebillentryid", "=", billId),
            new QFilter("sourcetype", "=", billType),
            // 已审核
            new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
            // 未被解除
            new QFilter("isrelease", "=", "0")});
    }

    /**
     * 设置是否有保证金字段
     * @param bizBill
     */
    public static void setIsSurety(DynamicObject bizBill) {
        // issurety mirrors whether the deposit entry collection has any rows; the bill is not
        // saved here.
        if (EmptyUtil.isNoEmpty(bizBill.getDynamicObjectCollection("entry_surety")))
            bizBill.set("issurety", true);
        else
            bizBill.set("issurety", false);
    }

    /**
     * 清空超额信息
     * @param arrivalBill 到单
     */
    public static void dealExceed(DynamicObject arrivalBill) {
        // Clears the excess reason to an empty string and the excess user and time to null on the
        // passed arrival bill only; the caller saves it.
        arrivalBill.set("exceedreson","");
        arrivalBill.set("exceeduser", null);
        arrivalBill.set("exceedtime", null);
    }

    /**
     * True only when a payment bill generated from this arrival is outside the two excluded
     * statuses and carries the same settlement number; with no generated payment bills, false.
     */
    public static boolean checkPushPaybill(long arrId, String settleNum) {
        Long[] casBillIds = TmcBotpHelper.getTargetBillIds("lc_arrival", arrId, "cas_paybill");
        if (EmptyUtil.isNoEmpty(casBillIds)) {
            // 不为关闭状态
            QFilter filter = new QFilter("id", "in", casBillIds).and("billstatus", "not in", Arrays.asList("G", "F"))
                // 存在有相同结算号的付款单，只可下推一张付款单
                .and("settletnumber", "=", settleNum);
            return QueryServiceHelper.exists("cas_paybill", new QFilter[] {filter});
        }
        return false;
    }
    
    /**
     * 信用证是否带出随后通知费用
     * 实体有交易通道且值不为线上处理，或不包含交易通道
     * 根据参数开关
     * @param bizBill
     * @return
     */
    public static boolean checkRecCompPresent(DynamicObject bizBill, long orgId) {
        // Needs the LC-app parameter reccomppresent for the org. When the entity has a
        // tradechannel property, the channel must also not be online. Example: parameter on and
        // channel online gives false; an entity without the property follows the parameter alone.
        DataEntityPropertyCollection properties = bizBill.getDynamicObjectType().getProperties();
        if (properties.containsKey("tradechannel")) {
            return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.LC.getId(), orgId, "reccomppresent")
                    && !TradeChannelEnum.ONLINE.getValue().equals(bizBill.getString("tradechannel"));
        } else {
            return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.LC.getId(), orgId, "reccomppresent");
        }
    }

    /**
     * 信用证是否带出通知费用
     * 实体有交易通道且值不为线上处理，或不包含交易通道
     * 根据参数开关
     * @param bizBill
     * @return
     */
    public static boolean checkRecCompCredit(DynamicObject bizBill, long orgId) {
        // Same rule as checkRecCompPresent, driven by the reccompcredit parameter instead.
        DataEntityPropertyCollection properties = bizBill.getDynamicObjectType().getProperties();
        if (properties.containsKey("tradechannel")) {
            return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.LC.getId(), orgId, "reccompcredit")
                    && !TradeChannelEnum.ONLINE.getValue().equals(bizBill.getString("tradechannel"));
        } else {
            return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.LC.getId(), orgId, "reccompcredit");
        }
    }
    
    /**
     * 信用证是否带出通知费用
     * @param model
     * @param orgId
     * @return
     */
    public static boolean checkRecCompCredit(IDataModel model, long orgId) {
        // Form-model variant: the tradechannel value is read from the model without checking that
        // the field exists, and a value that is not online passes.
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.LC.getId(), orgId, "reccompcredit")
                && !TradeChannelEnum.ONLINE.getValue().equals(model.getValue("tradechannel"));
    }

    /**
     * 信用证申请函不能重复开证的校验，不能有同一个申请函重复开证的信用证（银行状态为TF的除外）
     * @param letterCredit
     * @return
     */
    public static boolean isExistsLcApply(DynamicObject letterCredit) {
        // Looks for another letter of credit with the same application number whose bank status is
        // not TF; an empty application number is not skipped here, unlike isExistsCreditNo.
        QFilter lcFilter = new QFilter("creditapplyno", "=", letterCredit.getString("creditapplyno"));
        lcFilter.and(new QFilter("id", "!=", letterCredit.getPkValue()));
        lcFilter.and(new QFilter("bebankstatus", "!=", BeBillStatusEnum.TF.getValue()));//银行状态TF的除外
        return QueryServiceHelper.exists("lc_lettercredit", new QFilter[]{lcFilter});
    }

    /**
     * 信用证客户信用证号不能重复使用（银行状态为TF的除外）
     * @param letterCredit
     * @return
     */
    public static boolean isExistsCreditNo(DynamicObject letterCredit) {
        // An empty customer number never counts as a duplicate; otherwise any other letter of
        // credit with that number and a bank status other than TF does.
        String creditNo = letterCredit.getString("creditno");
        // 不对空值进行校验
        if (EmptyUtil.isEmpty(creditNo)) {
            return false;
        }
        QFilter qFilter = new QFilter("creditno", "=", creditNo);
        qFilter.and(new QFilter("bebankstatus", "!=", BeBillStatusEnum.TF.getValue()));//银行状态TF的除外
        qFilter.and(new QFilter("id", "!=", letterCredit.getPkValue()));
        return QueryServiceHelper.exists("lc_lettercredit", new QFilter[] { qFilter });
    }



    /**
     * 返回币别的金额精度，币别为空时返回2
     * @param currency
     * @return
     */
    public static int getAmtprecision(DynamicObject currency) {
        // An empty currency gives 2 decimals; otherwise the currency's own amtprecision is
        // returned.
        return EmptyUtil.isEmpty(currency) ? 2 : currency.getInt("amtprecision");
    }

}
