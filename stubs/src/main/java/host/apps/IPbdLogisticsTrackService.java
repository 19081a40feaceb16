// Stand-in for the outside logistics tracking service: records the request and answers the tracking step it implies.
package host.apps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.util.DateUtil;
import kd.bos.servicehelper.TimeServiceHelper;
import host.Outside;

public class IPbdLogisticsTrackService {
    /** {com: carrier, num: logistics bill number}: the steps known of the shipment, each {time, context}. */
    public List<Map<String, Object>> queryLogisticsTrack(Map<String, Object> param) {
        Outside.record("logistics tracking", "queryLogisticsTrack", param);
        List<Map<String, Object>> steps = new ArrayList<>();
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("time", DateUtil.date2str(TimeServiceHelper.now(), null));
        step.put("context", "shipment " + param.get("num") + (param.get("com") == null ? "" : " of carrier " + param.get("com")) + " registered");
        steps.add(step);
        return steps;
    }
}
