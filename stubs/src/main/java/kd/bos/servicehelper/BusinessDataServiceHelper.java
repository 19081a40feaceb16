// Stand-in for the host platform's bill loading service, over the in-memory store (whole bills are loaded).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import host.Host;
import host.Query;
import host.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Host.type(entityName));
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.load(type.getName(), pk);
            if (o != null) {
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, 0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, 0);
    }

    /**
     * selectProperties is ignored here, so whole stored bills come back, whereas the platform
     * fills only the properties it names.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] row : Query.run(entityName, "id", filters, orderBy, 0).rows) {
            ids.add(row[0]);
        }
        List<Object> list = new ArrayList<>(ids);
        if (top > 0 && list.size() > top) {
            list = list.subList(0, top);
        }
        return load(list.toArray(), Host.type(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject o = Store.load(entityName, pk);
        if (o == null) {
            throw new kd.bos.exception.KDBizException("bill " + pk + " of " + entityName + " does not exist");
        }
        return o;
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] all = load(entityName, "id", filters);
        return all.length == 0 ? null : all[0];
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /**
     * No cache is kept here: each loadFromCache call reads the store again, unlike the platform,
     * which serves these from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(pks, Host.type(entityName))) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, IDataEntityType type) {
        return loadFromCache(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(entityName, "id", filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    /** Fills the references of the bills and of their rows with the stored base data they name. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object o : dataEntities) {
            for (Object v : ((DynamicObject) o).getValues().values()) {
                if (v instanceof DynamicObjectCollection) {
                    loadRefence(((DynamicObjectCollection) v).toArray(), type);
                } else if (v instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) v;
                    DynamicObject stored = Store.load(ref.getDynamicObjectType().getName(), ref.getPkValue());
                    if (stored != null) {
                        stored.getValues().forEach((k, x) -> {
                            if (!ref.getValues().containsKey(k)) {
                                ref.set(k, x);
                            }
                        });
                    }
                }
            }
        }
    }

    public static Object[] save(IDataEntityType type, DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            Store.save(type.getName(), o);
        }
        return dataEntities;
    }
}
