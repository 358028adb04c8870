package kd.tmc.lc.common.property;

/**
 * 信用证字段及操作变量标识
 */
public class LetterCreditProp {
    /** 操作变量：是否为变更单（申请单变更生成）保存 */
    public static final String OP_HISTORY_KEY = "history";
}
