// Stand-in for the host platform's main entity type of a bill or base data.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The header under its own name, then every entry and sub-entry under theirs. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
        for (Map.Entry<String, DynamicObjectType> e : type.getEntryTypes().entrySet()) {
            if (e.getValue() instanceof EntityType) {
                all.put(e.getKey(), (EntityType) e.getValue());
            }
            collect(e.getValue(), all);
        }
    }

    public String getAppId() {
        // Every entity gives this same app id here; the platform gives the app the entity belongs
        // to.
        return "scp";
    }
}
