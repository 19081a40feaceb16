// Stand-in for the host platform's entity type (header or entry).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private DynamicObjectType parent;

    public EntityType(String name) {
        super(name);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public LocaleString getDisplayName() {
        // The entity's number stands in for its caption here, unlike the platform.
        return new LocaleString(getName());
    }

    /** The fields of this entity, entries left out. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!getEntryTypes().containsKey(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
