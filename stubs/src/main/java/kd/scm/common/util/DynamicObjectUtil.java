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

    /** The select list with the entry's fields ("entry.field") and its id appended. */
    public static String getEntrySelectfields(String selectFields, String entityNumber, String entryKey, boolean withSub) {
        StringBuilder b = new StringBuilder(selectFields == null ? "" : selectFields);
        DynamicObjectType row = Host.type(entityNumber).getEntryTypes().get(entryKey);
        b.append(b.length() == 0 ? "" : ",").append(entryKey).append(".id");
        if (row != null) {
            for (IDataEntityProperty p : row.getProperties()) {
                if (!"id".equals(p.getName()) && !row.getEntryTypes().containsKey(p.getName())) {
                    b.append(',').append(entryKey).append('.').append(p.getName());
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
}
