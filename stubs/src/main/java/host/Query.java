// Part of the host platform stand-in: runs a query (select list, filters, order, top) over the stored bills of an entity.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Query {
    /** Column names and rows of a query. */
    public static final class Result {
        public final String[] names;
        public final List<Object[]> rows;

        Result(String[] names, List<Object[]> rows) {
            this.names = names;
            this.rows = rows;
        }
    }

    private Query() {
    }

    public static Result run(String entity, String select, QFilter[] filters, String orderBy, int top) {
        // The query runs in memory over the bills the store holds, where the platform's query
        // service sends it to the database.
        return run(Store.all(entity), select, filters, orderBy, top);
    }

    /** Runs the query over the given bills: one row per row of the entries that the select list names. */
    public static Result run(List<DynamicObject> bills, String select, QFilter[] filters, String orderBy, int top) {
        List<String> items = Expr.splitItems(select == null || select.trim().isEmpty() ? "id" : select);
        String[] names = new String[items.size()];
        Expr.Node[] nodes = new Expr.Node[items.size()];
        Set<String> selectFields = new LinkedHashSet<>();
        for (int i = 0; i < names.length; i++) {
            String[] ea = Expr.itemAlias(items.get(i));
            names[i] = ea[1];
            nodes[i] = Expr.parse(ea[0], null, selectFields);
        }
        List<String[]> order = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String spec : orderBy.split(",")) {
                String[] parts = spec.trim().split("\\s+");
                order.add(new String[] {parts[0], parts.length > 1 ? parts[1] : "asc"});
                if (indexOf(names, parts[0]) < 0) {
                    selectFields.add(parts[0]);
                }
            }
        }
        Set<String> filterFields = new LinkedHashSet<>();
        List<QFilter> active = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    active.add(f);
                    filterFields.addAll(f.fields());
                }
            }
        }
        List<Object[]> rows = new ArrayList<>();
        List<Object[]> sortKeys = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Map<String, String> parents = new LinkedHashMap<>();
            entries(bill, null, parents);
            Set<String> shown = referenced(selectFields, parents);
            Set<String> used = new LinkedHashSet<>(shown);
            used.addAll(referenced(filterFields, parents));
            Set<List<Object>> seen = new HashSet<>();
            for (Map<String, DynamicObject> ctx : contexts(bill, null, used, parents)) {
                Function<String, Object> fields = path -> resolve(bill, ctx, parents, path);
                boolean ok = true;
                for (QFilter f : active) {
                    if (!f.test(fields)) {
                        ok = false;
                        break;
                    }
                }
                if (!ok) {
                    continue;
                }
                List<Object> key = new ArrayList<>();
                for (String e : shown) {
                    key.add(System.identityHashCode(ctx.get(e)));
                }
                if (!seen.add(key)) {
                    continue;
                }
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = Values.plain(nodes[i].eval(fields));
                }
                Object[] sort = new Object[order.size()];
                for (int i = 0; i < sort.length; i++) {
                    int col = indexOf(names, order.get(i)[0]);
                    sort[i] = col >= 0 ? row[col] : Values.plain(fields.apply(order.get(i)[0]));
                }
                rows.add(row);
                sortKeys.add(sort);
            }
        }
        if (!order.isEmpty()) {
            IdentityHashMap<Object[], Object[]> keys = new IdentityHashMap<>();
            for (int i = 0; i < rows.size(); i++) {
                keys.put(rows.get(i), sortKeys.get(i));
            }
            rows.sort((a, b) -> {
                for (int i = 0; i < order.size(); i++) {
                    int c = Values.compare(keys.get(a)[i], keys.get(b)[i]);
                    if (c != 0) {
                        return "desc".equalsIgnoreCase(order.get(i)[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        if (top > 0 && rows.size() > top) {
            rows = new ArrayList<>(rows.subList(0, top));
        }
        return new Result(names, rows);
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Finds the entries of a bill and the entry each one sits in (null for the header). */
    private static void entries(DynamicObject obj, String parent, Map<String, String> parents) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && !isReferenceList((DynamicObjectCollection) e.getValue())) {
                parents.putIfAbsent(e.getKey(), parent);
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    entries(row, e.getKey(), parents);
                }
            }
        }
        for (String entry : obj.getDynamicObjectType().getEntryTypes().keySet()) {
            parents.putIfAbsent(entry, parent);
        }
    }

    /** A multi base-data value: rows that only hold a reference under fbasedataid. */
    private static boolean isReferenceList(DynamicObjectCollection rows) {
        return !rows.isEmpty() && rows.get(0).getValues().containsKey("fbasedataid");
    }

    /** The entries (with the entries they sit in) that the paths read. */
    private static Set<String> referenced(Set<String> paths, Map<String, String> parents) {
        Set<String> set = new LinkedHashSet<>();
        for (String path : paths) {
            for (String seg : path.split("\\.")) {
                if (parents.containsKey(seg)) {
                    for (String e = seg; e != null; e = parents.get(e)) {
                        set.add(e);
                    }
                } else {
                    break;
                }
            }
        }
        return set;
    }

    private static List<Map<String, DynamicObject>> contexts(DynamicObject obj, String level, Set<String> used, Map<String, String> parents) {
        List<Map<String, DynamicObject>> list = new ArrayList<>();
        list.add(new LinkedHashMap<>());
        for (String entry : used) {
            if (!java.util.Objects.equals(parents.get(entry), level)) {
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>();
            if (obj != null && obj.getValues().get(entry) instanceof DynamicObjectCollection) {
                rows.addAll((DynamicObjectCollection) obj.getValues().get(entry));
            }
            if (rows.isEmpty()) {
                rows.add(null);
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : list) {
                for (DynamicObject row : rows) {
                    for (Map<String, DynamicObject> sub : contexts(row, entry, used, parents)) {
                        Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                        c.put(entry, row);
                        c.putAll(sub);
                        next.add(c);
                    }
                }
            }
            list = next;
        }
        return list;
    }

    /** Reads a field path in a row context: entry names step into the current row of that entry. */
    static Object resolve(DynamicObject bill, Map<String, DynamicObject> ctx, Map<String, String> parents, String path) {
        String[] segs = path.split("\\.");
        DynamicObject obj = bill;
        int i = 0;
        while (i < segs.length && parents.containsKey(segs[i]) && ctx.containsKey(segs[i])) {
            obj = ctx.get(segs[i]);
            i++;
            if (obj == null) {
                return null;
            }
        }
        if (i == segs.length) {
            return obj.getPkValue();
        }
        String rest = String.join(".", java.util.Arrays.copyOfRange(segs, i, segs.length));
        Object v = obj.get(rest);
        if (v == null) {
            for (String key : obj.getValues().keySet()) {
                if (key.equalsIgnoreCase(rest)) {
                    v = obj.get(key); // the database takes a field name in any case
                }
            }
        }
        if (v == null && i == 0 && segs.length == 1 && !obj.getValues().containsKey(rest)) {
            v = entryField(ctx, rest);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            if (isReferenceList(rows)) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject r : rows) {
                    ids.add(Values.plain(r.get("fbasedataid")));
                }
                return ids.isEmpty() ? null : ids.get(0);
            }
            return null;
        }
        return v;
    }

    /** A bare field name that only an entry row of the context holds. */
    private static Object entryField(Map<String, DynamicObject> ctx, String name) {
        List<DynamicObject> rows = new ArrayList<>(ctx.values());
        Collections.reverse(rows);
        for (DynamicObject row : rows) {
            if (row != null && row.getValues().containsKey(name)) {
                return row.get(name);
            }
        }
        return null;
    }
}
