// Stand-in for the host platform's query filter, evaluated by the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import host.Expr;
import host.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private transient Expr.Node expression;
    private final String text;
    private final Object[] params;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.text = null;
        this.params = null;
    }

    private QFilter(String text, Object[] params) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.text = text;
        this.params = params;
    }

    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, params);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    private Expr.Node node() {
        if (expression == null) {
            expression = Expr.parse(text, params, null);
        }
        return expression;
    }

    /** The field paths this filter and its nested filters read. */
    public Set<String> fields() {
        Set<String> set = new LinkedHashSet<>();
        if (text != null) {
            Expr.parse(text, params, set);
        } else {
            set.add(property);
        }
        for (Object[] n : nests) {
            set.addAll(((QFilter) n[1]).fields());
        }
        return set;
    }

    /** Evaluates this filter, then its nested filters in the order they were added. */
    public boolean test(Function<String, Object> fields) {
        boolean result = text != null ? Values.truth(node().eval(fields)) : Values.test(fields.apply(property), cp, value);
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).test(fields);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(text != null ? text : property + " " + cp + " " + describe(value));
        for (Object[] n : nests) {
            b.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return b.toString();
    }

    private static String describe(Object v) {
        if (v != null && v.getClass().isArray()) {
            return java.util.Arrays.deepToString(new Object[] {v});
        }
        return String.valueOf(v);
    }

    /** An independent copy, nested filters copied too. */
    public QFilter copy() {
        QFilter c = text != null ? new QFilter(text, params) : new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }
}
