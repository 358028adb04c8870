/*
 * Mother and child credit types, as the values stored in backcredittype.
 */
package kd.tmc.lc.common.enums;

/**
 * 回付母子信用证类型
 */
public enum BackCreditTypeEnum {
    MOTHER_CREDIT("mother"),
    CHILD_CREDIT("child");

    private final String value;

    BackCreditTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
