// Part of the host platform stand-in: records each request sent to an outside system, so the launcher prints it, and keeps what such a system holds.
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Outside {
    /** What each outside system holds, by system then kind (e.g. "xk" / "PUR_ReceiveBill"). */
    private static final Map<String, Map<String, List<Map<String, Object>>>> HELD = new HashMap<>();

    private Outside() {
    }

    /** Records a request to an outside system. */
    public static void record(String system, String action, Object request) {
        // The request is only shown; nothing is sent to the outside system.
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("action", action);
        shown.put("request", request);
        Host.show("request to " + system, shown);
    }

    public static synchronized List<Map<String, Object>> held(String system, String kind) {
        return HELD.computeIfAbsent(system, k -> new HashMap<>()).computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /** What an outside system holds of a kind, starting from the given items when it is first asked. */
    public static synchronized List<Map<String, Object>> held(String system, String kind, List<Map<String, Object>> start) {
        return HELD.computeIfAbsent(system, k -> new HashMap<>()).computeIfAbsent(kind, k -> new ArrayList<>(start));
    }

    static synchronized void clear() {
        HELD.clear();
    }
}
