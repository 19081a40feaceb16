// Stand-in for the host platform's dynamic type: properties learnt from the data set on it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType() {
        this("");
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    /** Learns a property from a value set on an object of this type. */
    public void register(String key, Object value) {
        DynamicProperty old = properties.get(key);
        if (old == null || value instanceof DynamicObject && !(old instanceof BasedataProp)) {
            addProperty(value instanceof DynamicObject ? new BasedataProp(key) : new DynamicProperty(key));
        }
    }

    public void registerEntry(String key, DynamicObjectType itemType) {
        if (!(properties.get(key) instanceof EntryProp)) {
            addProperty(new EntryProp(key, itemType));
        }
        entries.putIfAbsent(key, itemType);
    }

    /** The row type of an entry of this type, made on first use: its rows have a seq. */
    public DynamicObjectType entryType(String key) {
        return entries.computeIfAbsent(key, k -> {
            EntryType type = new EntryType(k);
            type.setParent(this);
            type.register("seq", null);
            return type;
        });
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return entries;
    }

    @Override
    public String toString() {
        return name;
    }
}
