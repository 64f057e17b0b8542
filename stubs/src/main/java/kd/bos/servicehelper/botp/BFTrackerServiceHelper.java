// Stand-in for the platform class kd.bos.servicehelper.botp.BFTrackerServiceHelper: the source bills of bills, from link records in the store.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Links are records of botp_track: sbillentity, sbillid (the source) and tbillentity, tbillid (the bill made from it). */
public class BFTrackerServiceHelper {
    /** The direct source bills of these bills, by source entity number. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        QFilter f = new QFilter("tbillentity", "=", entity).and("tbillid", "in", Arrays.asList(billIds));
        Map<String, HashSet<Long>> sources = new LinkedHashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("botp_track", "sbillentity,sbillid", new QFilter[]{f})) {
            sources.computeIfAbsent(link.getString("sbillentity"), k -> new HashSet<>()).add(link.getLong("sbillid"));
        }
        return sources;
    }
}
