// Stand-in for the host platform's data mutex: locks on data objects (entity, id, operation) in process.
package kd.bos.mutex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(Map<String, Object> request) {
        return request.get("entityKey") + "/" + request.get("dataObjId") + "/" + request.get("groupId");
    }

    /** dataObjId → true when this call took the lock, false when it is held already. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> r : requests) {
            result.put(String.valueOf(r.get("dataObjId")), HELD.add(key(r)));
        }
        return result;
    }

    public void batchRelease(List<Map<String, Object>> requests) {
        requests.forEach(r -> HELD.remove(key(r)));
    }
}
