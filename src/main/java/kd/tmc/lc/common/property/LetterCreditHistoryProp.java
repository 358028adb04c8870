package kd.tmc.lc.common.property;

/**
 * 信用证变更历史字段
 */
public class LetterCreditHistoryProp {
    /** 分录：源分录id */
    public static final String SOURCEENTRYID = "sourceentryid";
}
