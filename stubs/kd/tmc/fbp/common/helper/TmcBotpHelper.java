// Stand-in for the treasury base module's links between bills: tmc_botplink rows in the stand-in store
// (sourceentity, sourceid, targetentity, targetid).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class TmcBotpHelper {
    private static final String LINK = "tmc_botplink";

    /** The source bill of that entity the target bill was made from, or null. */
    public static DynamicObject getSourceBill(String targetEntity, Long targetId, String sourceEntity) {
        DynamicObject link = QueryServiceHelper.queryOne(LINK, "sourceid", new QFilter("targetentity", "=", targetEntity)
            .and("targetid", "=", targetId).and("sourceentity", "=", sourceEntity).toArray());
        return link == null ? null : MemoryStore.ref(sourceEntity, link.getLong("sourceid"));
    }

    public static void deleteRation(String targetEntity, Long sourceId, Long targetId) {
        DeleteServiceHelper.delete(LINK, new QFilter("targetentity", "=", targetEntity)
            .and("sourceid", "=", sourceId).and("targetid", "=", targetId).toArray());
    }

    public static Long[] getTargetBillIds(String sourceEntity, Long sourceId, String targetEntity) {
        return QueryServiceHelper.query(LINK, "targetid", new QFilter("sourceentity", "=", sourceEntity)
            .and("sourceid", "=", sourceId).and("targetentity", "=", targetEntity).toArray())
            .stream().map(link -> link.getLong("targetid")).toArray(Long[]::new);
    }
}
