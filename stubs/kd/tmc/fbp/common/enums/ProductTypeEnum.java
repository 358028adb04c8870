// Stand-in for the treasury base module's product types, by the id of their product type data.
package kd.tmc.fbp.common.enums;

import java.util.Arrays;

public enum ProductTypeEnum {
    LETTERCREDIT("1001", "lc_lettercredit"),
    ARRIVAL("1002", "lc_arrival");

    private final String id;
    private final String value;

    ProductTypeEnum(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** null when no product type has that id */
    public static ProductTypeEnum getEnumById(String id) {
        return Arrays.stream(values()).filter(type -> type.id.equals(id)).findFirst().orElse(null);
    }
}
