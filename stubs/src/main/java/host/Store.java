// Part of the host platform stand-in: the in-memory store of bills and base data, by entity.
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> DATA = new HashMap<>();

    private Store() {
    }

    static synchronized void clear() {
        DATA.clear();
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(Host.canonical(entity), k -> new LinkedHashMap<>());
    }

    public static Long id(Object pk) {
        Object v = Values.plain(pk);
        if (v == null || v.toString().trim().isEmpty()) {
            return null;
        }
        try {
            long id = Values.toDecimal(v).longValue();
            return id == 0 ? null : id;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Gives the bill and its rows ids where they have none, then stores a copy of it. */
    public static synchronized DynamicObject save(String entity, DynamicObject obj) {
        assignIds(obj);
        DynamicObject copy = copy(obj, Host.type(entity));
        table(entity).put(id(obj.getPkValue()), copy);
        for (DynamicObjectType type : Host.sharing(entity)) {
            learn(type, copy);
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        Long id = id(obj.getPkValue());
        if (id == null) {
            obj.set("id", Host.newId());
        } else {
            Host.seenId(id);
            if (!(obj.getPkValue() instanceof Long)) {
                obj.set("id", id);
            }
        }
        for (Object v : new ArrayList<>(obj.getValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /**
     * Stores only what changed on a bill loaded earlier: the fields set since, row by row; new rows are added.
     * Fields that others stored meanwhile stay. A bill not stored yet is stored whole.
     */
    public static synchronized DynamicObject saveChanges(String entity, DynamicObject obj) {
        Long id = id(obj.getPkValue());
        DynamicObject stored = id == null ? null : table(entity).get(id);
        if (stored == null) {
            return save(entity, obj);
        }
        assignIds(obj);
        merge(stored, obj);
        for (DynamicObjectType type : Host.sharing(entity)) {
            learn(type, stored);
        }
        return obj;
    }

    private static void merge(DynamicObject stored, DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = stored.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject old = null;
                    for (DynamicObject r : rows) {
                        if (id(r.getPkValue()) != null && id(r.getPkValue()).equals(id(row.getPkValue()))) {
                            old = r;
                        }
                    }
                    if (old == null) {
                        rows.add(copy(row, rows.getDynamicObjectType()));
                    } else {
                        merge(old, row);
                    }
                }
            } else if (obj.getDirtyKeys().contains(e.getKey())) {
                stored.set(e.getKey(), v instanceof DynamicObject ? copy((DynamicObject) v, ((DynamicObject) v).getDynamicObjectType()) : v);
            }
        }
    }

    /** Teaches a type the fields and entries that a bill holds. */
    static void learn(DynamicObjectType type, DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectType rowType = type.entryType(e.getKey());
                type.registerEntry(e.getKey(), rowType);
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    learn(rowType, row);
                }
            } else {
                type.register(e.getKey(), e.getValue());
            }
        }
    }

    public static synchronized boolean exists(String entity, Object pk) {
        Long id = id(pk);
        return id != null && table(entity).containsKey(id);
    }

    /** A copy of the stored bill, typed as the entity asked for; null when none is stored. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Long id = id(pk);
        DynamicObject stored = id == null ? null : table(entity).get(id);
        if (stored == null) {
            return null;
        }
        DynamicObject copy = copy(stored, Host.type(entity));
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    /** The stored bills themselves, for reading only. */
    public static synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Long id = id(pk);
        return id != null && table(entity).remove(id) != null;
    }

    public static synchronized Map<String, List<DynamicObject>> everything() {
        Map<String, List<DynamicObject>> all = new LinkedHashMap<>();
        DATA.forEach((k, v) -> all.put(k, new ArrayList<>(v.values())));
        return all;
    }

    /** A copy of all stored data, to undo an operation's transaction. */
    public static synchronized Map<String, LinkedHashMap<Long, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>();
        DATA.forEach((k, v) -> {
            LinkedHashMap<Long, DynamicObject> t = new LinkedHashMap<>();
            v.forEach((id, o) -> t.put(id, copy(o, o.getDynamicObjectType())));
            copy.put(k, t);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, LinkedHashMap<Long, DynamicObject>> snapshot) {
        DATA.clear();
        DATA.putAll(snapshot);
    }

    /** A deep copy: rows are copied into the target type's entries, references keep their own type. */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject target = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(e.getKey()), target);
                for (DynamicObject row : from) {
                    rows.add(copy(row, rows.getDynamicObjectType()));
                }
                target.set(e.getKey(), rows);
            } else if (v instanceof DynamicObject) {
                target.set(e.getKey(), copy((DynamicObject) v, ((DynamicObject) v).getDynamicObjectType()));
            } else {
                target.set(e.getKey(), v);
            }
        }
        target.getDataEntityState().setChanged(false);
        target.getDirtyKeys().clear();
        return target;
    }
}
