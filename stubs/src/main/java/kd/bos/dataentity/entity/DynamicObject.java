// Stand-in for the host platform's data entity: values by key, no schema needed.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObject {
    private final DynamicObjectType type;
    final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();
    private final java.util.Set<String> dirty = new java.util.HashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    /** The keys set to another value since the object was loaded or made. */
    public java.util.Set<String> getDirtyKeys() {
        return dirty;
    }

    /** Raw values held by this object, in the order they were set. */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * An unknown name gives null in this stub, after it tries a dotted path and a reference id
     * read under "<x>_id"; the platform's DynamicObject throws for a property its type does not
     * declare.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty prop = type.getProperty(name);
        if (prop != null && prop.isEntry()) {
            return getDynamicObjectCollection(name);
        }
        for (int dot = name.lastIndexOf('.'); dot > 0; dot = name.lastIndexOf('.', dot - 1)) {
            String prefix = name.substring(0, dot);
            if (values.containsKey(prefix) || prefix.indexOf('.') < 0) {
                Object head = get(prefix);
                if (head instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) head;
                    head = rows.isEmpty() ? null : rows.get(0);
                }
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        return null;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(DynamicProperty property) {
        return get(property.getName());
    }

    /**
     * This stub accepts any name and adds a property the type does not know to the type as the
     * value is set; the platform's DynamicObject throws for a property its type does not declare.
     */
    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name) && type.getProperty(name) == null) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
                return;
            }
        }
        String ref = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (ref != null && !values.containsKey(name) && (type.getProperty(ref) instanceof BasedataProp
                || type.getProperty(ref) == null && type.getProperty(name) == null)) {
            if (type.getProperty(ref) == null) {
                type.addProperty(new BasedataProp(ref)); // a field "<x>_id" that the type does not know sets the reference x
            }
            set(ref, host.Forms.reference(this, ref, value)); // the reference's id, which get reads under this name
            return;
        }
        if (host.Forms.declared(type.getProperty(name))) {
            value = host.Forms.reference(this, name, value);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            rows.setParent(this);
            type.registerEntry(name, rows.getDynamicObjectType());
        } else {
            type.register(name, value);
        }
        Object old = values.put(name, value);
        if (old != value && (old == null || !old.equals(value))) {
            state.setChanged(true);
            dirty.add(name);
        }
    }

    public void set(DynamicProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    /** The value as text; a missing value reads as empty text, as a stored text field does. */
    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? "" : pk.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public String getString(DynamicProperty property) {
        return getString(property.getName());
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public long getLong(DynamicProperty property) {
        return getLong(property.getName());
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        Number n = toNumber(v);
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    public BigDecimal getBigDecimal(DynamicProperty property) {
        return getBigDecimal(property.getName());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Date || v == null) {
            return (Date) v;
        }
        return host.Values.toDate(v);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(DynamicProperty property) {
        return getDynamicObject(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v == null && name.indexOf('.') > 0) {
            Object nested = get(name);
            if (nested instanceof DynamicObjectCollection) {
                return (DynamicObjectCollection) nested;
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(name), this);
        values.put(name, rows);
        type.registerEntry(name, rows.getDynamicObjectType());
        return rows;
    }

    public DynamicObjectCollection getDynamicObjectCollection(DynamicProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    private static Number toNumber(Object v) {
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof DynamicObject) {
            return toNumber(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
