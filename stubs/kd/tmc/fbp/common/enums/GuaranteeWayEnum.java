// Stand-in for the treasury base module's guarantee ways.
package kd.tmc.fbp.common.enums;

public enum GuaranteeWayEnum {
    ENSUAMT("3");

    private final String numberValue;

    GuaranteeWayEnum(String numberValue) {
        this.numberValue = numberValue;
    }

    public String getNumberValue() {
        return numberValue;
    }
}
