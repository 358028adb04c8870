// Stand-in for the treasury base module's bank reply on a letter of credit, as fastjson fills it.
package kd.tmc.fbp.webapi.ebentity.biz.lettercredit;

import java.util.List;

public class OpenCreditResponseBody {
    private List<OpenCreditResponseDetail> details;

    public List<OpenCreditResponseDetail> getDetails() {
        return details;
    }

    public void setDetails(List<OpenCreditResponseDetail> details) {
        this.details = details;
    }
}
