/*
 * The tradechannel value that marks a bill as online.
 */
package kd.tmc.lc.common.enums;

/**
 * 交易通道
 */
public enum TradeChannelEnum {
    ONLINE("online");

    private final String value;

    TradeChannelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
