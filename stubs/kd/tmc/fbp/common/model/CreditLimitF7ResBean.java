// Stand-in for the treasury base module's answer to a credit-limit check.
package kd.tmc.fbp.common.model;

public class CreditLimitF7ResBean {
    private final boolean success;
    private final String msg;

    public CreditLimitF7ResBean(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
