// Stand-in for the treasury base module's bank-service utilities.
package kd.tmc.fbp.service.ebservice.utils;

import java.util.Arrays;

import kd.tmc.fbp.common.enums.BeBillStatusEnum;

public class BeServiceHelper {
    /** The bank's status text to its status; any other text is TU. */
    public static BeBillStatusEnum transferState(String status) {
        return Arrays.stream(BeBillStatusEnum.values()).filter(e -> e.getValue().equals(status)).findFirst()
            .orElse(BeBillStatusEnum.TU);
    }
}
