/*
 * Arrival statuses and the string values stored for them on arrival bills.
 */
package kd.tmc.lc.common.enums;

/**
 * 到单状态
 */
public enum ArrivalStatusEnum {
    ARRIVAL_CONFIRM("confirm"),
    ARRIVAL_PAY("pay");

    private final String value;

    ArrivalStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
