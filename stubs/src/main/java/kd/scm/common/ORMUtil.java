// Stand-in for the vendor module's data loading by a filter map ({field: {operator: value}}, "qfilter" for a ready filter).
package kd.scm.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORMUtil {
    /** The whole bills matching the filters (all bills when none). */
    public static DynamicObject[] query(String entityNumber, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityNumber, selectFields, filters);
    }

    public static DynamicObject[] load(String entityNumber, String selectFields, Map<String, Map<String, Object>> filterMap) {
        return BusinessDataServiceHelper.load(entityNumber, selectFields, filters(filterMap));
    }

    /** The filters of a filter map: {field: {operator: value}}, the key "qfilter" holding a ready QFilter. */
    public static QFilter[] filters(Map<String, ? extends Map<String, Object>> filterMap) {
        List<QFilter> list = new ArrayList<>();
        if (filterMap != null) {
            for (Map.Entry<String, ? extends Map<String, Object>> e : filterMap.entrySet()) {
                for (Map.Entry<String, Object> c : e.getValue().entrySet()) {
                    list.add("qfilter".equals(e.getKey()) || c.getValue() instanceof QFilter ? (QFilter) c.getValue()
                            : new QFilter(e.getKey(), c.getKey(), c.getValue()));
                }
            }
        }
        return list.toArray(new QFilter[0]);
    }

    /** A new empty bill of the entity. */
    public static DynamicObject newDynamicObject(String entityNumber) {
        return BusinessDataServiceHelper.newDynamicObject(entityNumber);
    }

    /** A new empty object (bill or entry row) of the type. */
    public static DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }

    /** Flat query rows (one per entry row when entry fields are selected) matching the filter map. */
    public static DynamicObjectCollection queryDynamicObjectCollection(String entityNumber, String selectFields,
            Map<String, Map<String, Object>> filterMap) {
        return QueryServiceHelper.query(entityNumber, selectFields, filters(filterMap));
    }

    public static DynamicObjectCollection queryDynamicObjectCollection(String entityNumber, String selectFields,
            Map<String, Map<String, Object>> filterMap, String orderBy, int top) {
        return QueryServiceHelper.query(entityNumber, selectFields, filters(filterMap), orderBy, top);
    }

    public static DynamicObjectCollection queryDynamicObjectCollection(String entityNumber, String selectFields, QFilter[] filters,
            String orderBy) {
        return QueryServiceHelper.query(entityNumber, selectFields, filters, orderBy);
    }

    /** The first row whose fields equal the given values; null when none. */
    public static DynamicObject queryOneByPro(String entityNumber, String selectFields, Map<String, Object> fieldValues) {
        Map<String, Map<String, Object>> filterMap = new HashMap<>();
        fieldValues.forEach((field, value) -> {
            Map<String, Object> eq = new HashMap<>();
            eq.put("=", value);
            filterMap.put(field, eq);
        });
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, selectFields, filters(filterMap), null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The same, for values that name one bill (a bill number). */
    public static DynamicObject querySingleByPro(String entityNumber, String selectFields, Map<String, Object> fieldValues) {
        return queryOneByPro(entityNumber, selectFields, fieldValues);
    }
}
