// Stand-in for the host platform's metadata cache: entity types learnt from the data, operation names from the host's settings.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import host.Host;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Host.type(entityNumber);
    }

    /** The operation's name and success message; the host's settings may name them (opname.<key>). */
    public static Map<String, Object> getDataEntityOperate(String entityNumber, String operateKey) {
        String name = Host.setting("opname." + operateKey);
        name = name == null ? operateKey : name;
        Map<String, Object> op = new HashMap<>();
        Map<String, String> nameMap = new HashMap<>();
        nameMap.put("zh_CN", name);
        Map<String, String> msg = new HashMap<>();
        msg.put("zh_CN", name + " succeeded");
        op.put("key", operateKey);
        op.put("name", nameMap);
        op.put("successMsg", msg);
        return op;
    }
}
