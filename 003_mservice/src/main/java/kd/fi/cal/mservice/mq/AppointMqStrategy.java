/*
 * Sends bills whose split key is listed in a database parameter to the configured queue, and
 * declines every other bill. The parameter is read and parsed once per instance, on first use, and
 * kept for the rest of that instance's life.
 */
package kd.fi.cal.mservice.mq;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 指定发布策略：数据库参数 process_mq_appoint 为拆分键指定队列序号，格式如 "10001:3,10002:4"，
 * 指定了队列的拆分键（货主或组织）的单据发布到该队列
 */
public class AppointMqStrategy extends AbstractMqStrategy {

    private static final String PROCESS_MQ_APPOINT = "process_mq_appoint";

    /**
     * Built lazily, so it stays null until the first bill is checked.
     */
    private Map<Long, Integer> splitKeyQueueSuffixMap;

    @Override
    public boolean isExecuteStrategy(DynamicObject bizBillDyc) {
        // A null split key is looked up like any other key and finds nothing unless null was
        // stored, so the bill is declined.
        Integer suffix = getSplitKeyQueueSuffixMap().get(getSplitKey(bizBillDyc));
        if (suffix == null) {
            return false;
        }
        addToQueue(getQueueBySuffix(suffix), bizBillDyc);
        return true;
    }

    private Map<Long, Integer> getSplitKeyQueueSuffixMap() {
        if (splitKeyQueueSuffixMap == null) {
            splitKeyQueueSuffixMap = new HashMap<>(16);
            String appoint = CalDbParamServiceHelper.getString(PROCESS_MQ_APPOINT, null);
            // A parameter that is absent or empty leaves the map empty, so this strategy declines
            // every bill.
            if (StringUtils.isNotEmpty(appoint)) {
                for (String keySuffix : appoint.split(",")) {
                    String[] pair = keySuffix.trim().split(":");
                    // Spaces are trimmed, so " 10001 : 3" maps 10001L to 3. A pair with no colon,
                    // or with a part that is not a number, throws here.
                    splitKeyQueueSuffixMap.put(Long.valueOf(pair[0].trim()), Integer.valueOf(pair[1].trim()));
                }
            }
        }
        return splitKeyQueueSuffixMap;
    }
}
