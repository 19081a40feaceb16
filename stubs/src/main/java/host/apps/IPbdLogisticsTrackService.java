// Stand-in for the outside logistics tracking service: records the request and answers the tracks the script gives (logistics.tracks).
package host.apps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Outside;
import host.Session;

public class IPbdLogisticsTrackService {
    /** {com: carrier, num: logistics bill number}: the steps held of that carrier and number, each {time, context}; none for another. */
    public List<Map<String, Object>> queryLogisticsTrack(Map<String, Object> param) {
        Outside.record("logistics tracking", "queryLogisticsTrack", param);
        Object held = Session.params.get("logistics.tracks");
        List<Map<String, Object>> steps = new ArrayList<>();
        for (Object track : held == null ? new ArrayList<>() : JSON.parseArray(JSON.toJSONString(held))) {
            Map<?, ?> t = (Map<?, ?>) track;
            if (String.valueOf(t.get("com")).equals(String.valueOf(param.get("com"))) && String.valueOf(t.get("num")).equals(String.valueOf(param.get("num")))) {
                Map<String, Object> step = new LinkedHashMap<>();
                step.put("time", t.get("time"));
                step.put("context", t.get("context"));
                steps.add(step);
            }
        }
        return steps;
    }
}
