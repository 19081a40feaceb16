// Stand-in for the host platform's bill link tracker, over the links conversions leave.
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.Map;

import host.Convert;

public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return Convert.targets(entityNumber, billIds);
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return Convert.sources(entityNumber, billIds);
    }
}
