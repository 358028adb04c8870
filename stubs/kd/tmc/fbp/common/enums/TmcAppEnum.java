// Stand-in for the treasury base module's applications.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    LC("lc");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
