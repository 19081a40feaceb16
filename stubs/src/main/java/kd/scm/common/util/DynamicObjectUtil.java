// Stand-in for the vendor module's data entity helpers.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import host.Host;

public class DynamicObjectUtil {
    /** The header fields of an entity, comma-joined; with entry fields as "entry.field" when asked. */
    public static String getSelectfields(String entityNumber, boolean withEntries) {
        MainEntityType type = Host.type(entityNumber);
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!type.getEntryTypes().containsKey(p.getName())) {
                fields.add(p.getName());
            }
        }
        if (withEntries) {
            for (java.util.Map.Entry<String, DynamicObjectType> e : type.getEntryTypes().entrySet()) {
                for (IDataEntityProperty p : e.getValue().getProperties()) {
                    if (!e.getValue().getEntryTypes().containsKey(p.getName())) {
                        fields.add(e.getKey() + "." + p.getName());
                    }
                }
            }
        }
        if (!fields.contains("id")) {
            fields.add(0, "id");
        }
        return String.join(",", fields);
    }
}
