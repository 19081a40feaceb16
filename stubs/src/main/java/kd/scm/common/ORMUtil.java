// Stand-in for the vendor module's data loading by a filter map ({field: {operator: value}}, "qfilter" for a ready filter).
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
}
