// Part of the host platform stand-in: the algo DataSet held in memory.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemoryDataSet implements DataSet {
    private final String[] names;
    private final DataType[] types;
    private final List<Object[]> rows;
    private int cursor;

    public MemoryDataSet(String[] names, List<Object[]> rows) {
        this(names, null, rows);
    }

    public MemoryDataSet(String[] names, DataType[] types, List<Object[]> rows) {
        this.names = names;
        this.types = types != null ? types : guessTypes(names, rows);
        this.rows = rows;
    }

    private static DataType[] guessTypes(String[] names, List<Object[]> rows) {
        DataType[] t = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            t[i] = DataType.UnknownType;
            for (Object[] r : rows) {
                Object v = r[i];
                if (v != null) {
                    t[i] = v instanceof Long || v instanceof Integer ? DataType.LongType
                            : v instanceof BigDecimal ? DataType.BigDecimalType
                            : v instanceof java.util.Date ? DataType.DateType
                            : v instanceof Boolean ? DataType.BooleanType : DataType.StringType;
                    break;
                }
            }
        }
        return t;
    }

    /** The rows not read yet. */
    public List<Object[]> remaining() {
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }

    private List<Object[]> drain() {
        List<Object[]> list = remaining();
        cursor = rows.size();
        return list;
    }

    public String[] names() {
        return names;
    }

    int index(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    static java.util.function.Function<String, Object> resolver(String[] names, Object[] row) {
        return f -> {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(f)) {
                    return row[i];
                }
            }
            throw new IllegalArgumentException("no field " + f + " in " + Arrays.toString(names));
        };
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta(names, types);
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemoryRow(names, types, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public DataSet copy() {
        return new MemoryDataSet(names, types, remaining());
    }

    @Override
    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        Expr.Node node = Expr.parse(expression, null, null);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] r : drain()) {
            java.util.function.Function<String, Object> fields = resolver(names, r);
            if (Values.truth(node.eval(f -> params != null && params.containsKey(f) ? params.get(f) : fields.apply(f)))) {
                kept.add(r);
            }
        }
        return new MemoryDataSet(names, types, kept);
    }

    @Override
    public DataSet select(String... fields) {
        List<String> items = new ArrayList<>();
        for (String f : fields) {
            items.addAll(Expr.splitItems(f));
        }
        String[] out = new String[items.size()];
        Expr.Node[] nodes = new Expr.Node[items.size()];
        for (int i = 0; i < out.length; i++) {
            String[] ea = Expr.itemAlias(items.get(i));
            out[i] = ea[1];
            nodes[i] = Expr.parse(ea[0], null, null);
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] r : drain()) {
            Object[] o = new Object[out.length];
            for (int i = 0; i < out.length; i++) {
                o[i] = nodes[i].eval(resolver(names, r));
            }
            result.add(o);
        }
        return new MemoryDataSet(out, result);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        String[] all = Arrays.copyOf(names, names.length + 1);
        String[] items = new String[all.length];
        for (int i = 0; i < names.length; i++) {
            items[i] = names[i];
        }
        items[names.length] = expression + " " + alias;
        return select(items);
    }

    @Override
    public DataSet removeFields(String... fields) {
        List<String> keep = new ArrayList<>();
        for (String n : names) {
            if (Arrays.stream(fields).noneMatch(n::equalsIgnoreCase)) {
                keep.add(n);
            }
        }
        return select(keep.toArray(new String[0]));
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> list = drain();
        Comparator<Object[]> order = null;
        for (String spec : fields) {
            String[] parts = spec.trim().split("\\s+");
            int i = index(parts[0]);
            boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
            Comparator<Object[]> c = (a, b) -> Values.compare(a[i], b[i]);
            if (desc) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            list.sort(order);
        }
        return new MemoryDataSet(names, types, list);
    }

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[] {other});
    }

    @Override
    public DataSet union(DataSet[] others) {
        List<Object[]> list = drain();
        for (DataSet o : others) {
            for (Object[] r : ((MemoryDataSet) o).drain()) {
                list.add(Arrays.copyOf(r, names.length));
            }
        }
        return new MemoryDataSet(names, types, list);
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> list = drain();
        return new MemoryDataSet(names, types, new ArrayList<>(list.subList(0, Math.min(n, list.size()))));
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : drain()) {
            seen.putIfAbsent(Arrays.asList(r), r);
        }
        return new MemoryDataSet(names, types, new ArrayList<>(seen.values()));
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(this, fields == null ? new String[0] : fields);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new Join(this, (MemoryDataSet) right, type);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        return groupBy().reduceGroup(function);
    }

    @Override
    public int count(String field, boolean distinct) {
        List<Object[]> list = remaining();
        if (!distinct) {
            return list.size();
        }
        int i = index(field);
        return (int) list.stream().map(r -> r[i]).distinct().count();
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        // nothing held
    }

    static final class MemoryRow implements Row {
        private final String[] names;
        private final DataType[] types;
        private final Object[] values;

        MemoryRow(String[] names, DataType[] types, Object[] values) {
            this.names = names;
            this.types = types;
            this.values = values;
        }

        @Override
        public Object get(String field) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(field)) {
                    return values[i];
                }
            }
            throw new IllegalArgumentException("no field " + field + " in " + Arrays.toString(names));
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public RowMeta getRowMeta() {
            return new RowMeta(names, types);
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }

    /** groupBy(...).sum/count/max/min(...).finish() and reduceGroup. */
    static final class Grouping implements GroupbyDataSet {
        private final MemoryDataSet source;
        private final String[] keys;
        private final List<String[]> aggregates = new ArrayList<>();

        Grouping(MemoryDataSet source, String[] keys) {
            this.source = source;
            this.keys = keys;
        }

        private GroupbyDataSet add(String kind, String field, String alias) {
            aggregates.add(new String[] {kind, field, alias});
            return this;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return add("sum", field, field);
        }

        @Override
        public GroupbyDataSet sum(String field, String alias) {
            return add("sum", field, alias);
        }

        @Override
        public GroupbyDataSet count(String alias) {
            return add("count", null, alias);
        }

        @Override
        public GroupbyDataSet count() {
            return add("count", null, "count");
        }

        @Override
        public GroupbyDataSet max(String field) {
            return add("max", field, field);
        }

        @Override
        public GroupbyDataSet max(String field, String alias) {
            return add("max", field, alias);
        }

        @Override
        public GroupbyDataSet min(String field) {
            return add("min", field, field);
        }

        @Override
        public GroupbyDataSet min(String field, String alias) {
            return add("min", field, alias);
        }

        private Map<List<Object>, List<Object[]>> groups() {
            int[] idx = new int[keys.length];
            for (int i = 0; i < keys.length; i++) {
                idx[i] = source.index(keys[i]);
                if (idx[i] < 0) {
                    throw new IllegalArgumentException("no field " + keys[i] + " in " + Arrays.toString(source.names));
                }
            }
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] r : source.drain()) {
                List<Object> key = new ArrayList<>();
                for (int i : idx) {
                    key.add(r[i]);
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
            return groups;
        }

        @Override
        public DataSet finish() {
            String[] out = new String[keys.length + aggregates.size()];
            System.arraycopy(keys, 0, out, 0, keys.length);
            for (int i = 0; i < aggregates.size(); i++) {
                out[keys.length + i] = aggregates.get(i)[2];
            }
            List<Object[]> result = new ArrayList<>();
            for (Map.Entry<List<Object>, List<Object[]>> g : groups().entrySet()) {
                Object[] o = new Object[out.length];
                for (int i = 0; i < keys.length; i++) {
                    o[i] = g.getKey().get(i);
                }
                for (int a = 0; a < aggregates.size(); a++) {
                    String[] agg = aggregates.get(a);
                    if ("count".equals(agg[0])) {
                        o[keys.length + a] = g.getValue().size();
                        continue;
                    }
                    int fi = source.index(agg[1]);
                    Object acc = null;
                    for (Object[] r : g.getValue()) {
                        Object v = r[fi];
                        if ("sum".equals(agg[0])) {
                            BigDecimal d = Values.toDecimal(v);
                            acc = d == null ? acc : acc == null ? d : ((BigDecimal) acc).add(d);
                        } else if (v != null && (acc == null || ("max".equals(agg[0]) ? Values.compare(v, acc) > 0 : Values.compare(v, acc) < 0))) {
                            acc = v;
                        }
                    }
                    o[keys.length + a] = acc;
                }
                result.add(o);
            }
            return new MemoryDataSet(out, result);
        }

        @Override
        public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
            RowMeta meta = function.getResultRowMeta();
            String[] out = meta.getFieldNames();
            DataType[] outTypes = new DataType[out.length];
            for (int i = 0; i < out.length; i++) {
                outTypes[i] = meta.getDataType(i);
            }
            List<Object[]> result = new ArrayList<>();
            for (List<Object[]> g : groups().values()) {
                List<Row> rs = new ArrayList<>();
                for (Object[] r : g) {
                    rs.add(new MemoryRow(source.names, source.types, r));
                }
                function.reduce(rs.iterator(), result::add);
            }
            return new MemoryDataSet(out, outTypes, result);
        }
    }

    /** join(...).on(...).select(...).finish(). */
    static final class Join implements JoinDataSet {
        private final MemoryDataSet left;
        private final MemoryDataSet right;
        private final JoinType type;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;
        private String[] fields;

        Join(MemoryDataSet left, MemoryDataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[] {leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            this.fields = fields;
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            List<Object[]> ls = left.drain();
            List<Object[]> rs = right.drain();
            String[] both = new String[left.names.length + right.names.length];
            System.arraycopy(left.names, 0, both, 0, left.names.length);
            System.arraycopy(right.names, 0, both, left.names.length, right.names.length);
            List<Object[]> joined = new ArrayList<>();
            boolean[] rightUsed = new boolean[rs.size()];
            for (Object[] l : ls) {
                boolean matched = false;
                for (int j = 0; j < rs.size(); j++) {
                    Object[] r = rs.get(j);
                    boolean ok = true;
                    for (String[] o : on) {
                        Object a = l[left.index(o[0])];
                        Object b = r[right.index(o[1])];
                        if (a == null || b == null || !Values.same(a, b)) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok || type == JoinType.CROSS) {
                        matched = true;
                        rightUsed[j] = true;
                        joined.add(concat(l, r));
                    }
                }
                if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                    joined.add(concat(l, new Object[right.names.length]));
                }
            }
            if (type == JoinType.RIGHT || type == JoinType.FULL) {
                for (int j = 0; j < rs.size(); j++) {
                    if (!rightUsed[j]) {
                        joined.add(concat(new Object[left.names.length], rs.get(j)));
                    }
                }
            }
            List<String> items = new ArrayList<>();
            if (fields != null) {
                items.addAll(Arrays.asList(fields));
            } else if (leftFields != null) {
                items.addAll(Arrays.asList(leftFields));
                for (String f : rightFields) {
                    String[] ea = Expr.itemAlias(f);
                    items.add("right$" + ea[0] + " " + ea[1]);
                }
            } else {
                items.addAll(Arrays.asList(left.names));
                for (String n : right.names) {
                    if (left.index(n) < 0) {
                        items.add(n);
                    }
                }
            }
            String[] out = new String[items.size()];
            Expr.Node[] nodes = new Expr.Node[out.length];
            for (int i = 0; i < out.length; i++) {
                String[] ea = Expr.itemAlias(items.get(i));
                out[i] = ea[1].startsWith("right$") ? ea[1].substring(6) : ea[1];
                nodes[i] = Expr.parse(ea[0], null, null);
            }
            List<Object[]> result = new ArrayList<>();
            for (Object[] row : joined) {
                Object[] o = new Object[out.length];
                for (int i = 0; i < out.length; i++) {
                    o[i] = nodes[i].eval(f -> {
                        if (f.startsWith("right$")) {
                            return row[left.names.length + right.index(f.substring(6))];
                        }
                        int li = left.index(f);
                        if (li >= 0) {
                            return row[li];
                        }
                        int ri = right.index(f);
                        if (ri >= 0) {
                            return row[left.names.length + ri];
                        }
                        throw new IllegalArgumentException("no field " + f + " in " + Arrays.toString(both));
                    });
                }
                result.add(o);
            }
            return new MemoryDataSet(out, result);
        }

        private static Object[] concat(Object[] a, Object[] b) {
            Object[] o = Arrays.copyOf(a, a.length + b.length);
            System.arraycopy(b, 0, o, a.length, b.length);
            return o;
        }
    }
}
