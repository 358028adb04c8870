// Stand-in for the treasury base module's bank statuses of a bill sent to the bank.
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    TS("TS"),
    TF("TF"),
    /** any other status the bank gives */
    TU("TU");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
