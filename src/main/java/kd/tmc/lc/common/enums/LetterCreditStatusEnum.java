/*
 * Letter-of-credit status values written to creditstatus: changing and closed.
 */
package kd.tmc.lc.common.enums;

/**
 * 信用证状况
 */
public enum LetterCreditStatusEnum {
    CHANGE_ING("changing"),
    DONE_CLOSE("closed");

    private final String value;

    LetterCreditStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
