// Stand-in for the vendor module's data entity helpers.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    /** The select list with the entry's fields ("entry.field", named as the field itself when aliased) and its id appended. */
    public static String getEntrySelectfields(String selectFields, String entityNumber, String entryKey, boolean alias) {
        StringBuilder b = new StringBuilder(selectFields == null ? "" : selectFields);
        DynamicObjectType row = Host.type(entityNumber).getEntryTypes().get(entryKey);
        b.append(b.length() == 0 ? "" : ",").append(entryKey).append(".id");
        if (row != null) {
            for (IDataEntityProperty p : row.getProperties()) {
                if (!"id".equals(p.getName()) && !row.getEntryTypes().containsKey(p.getName())) {
                    b.append(',').append(entryKey).append('.').append(p.getName()).append(alias ? " " + p.getName() : "");
                }
            }
        }
        return b.toString();
    }

    /** The distinct non-blank values of a row field over all rows of an entry, as text. */
    public static List<String> getProVal2List(kd.bos.dataentity.entity.DynamicObject[] bills, String entryKey, String field) {
        java.util.Set<String> values = new java.util.LinkedHashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject bill : bills) {
            for (kd.bos.dataentity.entity.DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                String v = row.getString(field);
                if (!v.trim().isEmpty()) {
                    values.add(v);
                }
            }
        }
        return new ArrayList<>(values);
    }

    /** The distinct non-blank values of a header field, as text. */
    public static List<String> getProVal2List(kd.bos.dataentity.entity.DynamicObject[] bills, String field) {
        java.util.Set<String> values = new java.util.LinkedHashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject bill : bills) {
            String v = bill.getString(field);
            if (!v.trim().isEmpty()) {
                values.add(v);
            }
        }
        return new ArrayList<>(values);
    }

    /** The ids in a field of the rows, as Longs. */
    public static List<Long> col2ListId(DynamicObjectCollection rows, String idField) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong(idField));
        }
        return ids;
    }

    /** A field of the bills, joined with ",". */
    public static String getBillPro2Str(Object[] bills, String field) {
        List<String> values = new ArrayList<>();
        for (Object bill : bills) {
            values.add(((DynamicObject) bill).getString(field));
        }
        return String.join(",", values);
    }

    /** The field names of a row type, lower case, its entries left out. */
    public static List<String> getEntryentityProperties(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!type.getEntryTypes().containsKey(p.getName())) {
                names.add(p.getName().toLowerCase());
            }
        }
        return names;
    }

    /** The ids of a multi-base-data value: each element's fbasedataid, or the element's own id. */
    public static Object[] getMulBaseDataOfId(DynamicObjectCollection values) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject v : values == null ? new DynamicObjectCollection() : values) {
            Object id = v.get("fbasedataid");
            ids.add(host.Values.plain(id == null ? v.getPkValue() : id));
        }
        return ids.toArray();
    }

    /** The fields of a flat query row by name. */
    public static Map<String, Object> object2MapByQuery(DynamicObject row) {
        return new LinkedHashMap<>(row.getValues());
    }

    /** The fields of a plain (flat) object by name. */
    public static Map<String, Object> plainObject2Map(DynamicObject row) {
        return object2MapByQuery(row);
    }

    /** Numbers the entry's rows 1..n. */
    public static void setBillEntrySeq(DynamicObject bill, String entryKey) {
        int seq = 1;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            row.set("seq", seq++);
        }
    }
}
