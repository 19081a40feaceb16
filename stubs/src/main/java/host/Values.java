// Part of the host platform stand-in: value conversions and comparisons shared by the store, queries and filters.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    private Values() {
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    public static boolean isDateText(String s) {
        return s.matches("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}(:\\d{2})?)?");
    }

    /** A reference compares by its id. */
    public static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** A value as a field of that class holds it (a reference by its id). */
    public static Object as(Class<?> kind, Object v) {
        v = plain(v);
        if (v == null || kind.isInstance(v)) {
            return v;
        }
        if (kind == String.class || kind == Boolean.class || kind == Date.class) {
            return kind == String.class ? v.toString() : kind == Boolean.class ? (Object) truth(v) : toDate(v);
        }
        BigDecimal d = toDecimal(v);
        return d == null ? null : kind == Integer.class ? (Object) d.intValue() : kind == Long.class ? (Object) d.longValue() : d;
    }

    public static BigDecimal toDecimal(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        if (s.matches("[-+]?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) {
            return new BigDecimal(s);
        }
        return null;
    }

    /** Compares two values loosely: numbers by value, dates by time, booleans with 1/0, else as text; null sorts first. */
    public static int compare(Object a, Object b) {
        a = blankDefault(plain(a), plain(b));
        b = blankDefault(plain(b), a);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        BigDecimal na = toDecimal(a);
        BigDecimal nb = toDecimal(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Equality as the database sees it: a missing value equals blank text, zero or false. */
    public static boolean same(Object a, Object b) {
        a = blankDefault(plain(a), plain(b));
        b = blankDefault(b == null ? null : plain(b), a);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof String && b instanceof String) {
            return a.toString().trim().equals(b.toString().trim());
        }
        return compare(a, b) == 0;
    }

    /** The stored default of a missing value, in the kind of the value it is compared with. */
    public static Object blankDefault(Object v, Object other) {
        if (v != null || other == null) {
            return v;
        }
        if (other instanceof Number) {
            return BigDecimal.ZERO;
        }
        if (other instanceof Boolean) {
            return Boolean.FALSE;
        }
        return other instanceof String ? "" : null;
    }

    public static boolean truth(Object v) {
        v = plain(v);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public static boolean in(Object v, Object values) {
        if (values == null) {
            return false;
        }
        if (values instanceof Collection) {
            for (Object o : (Collection<?>) values) {
                if (same(v, o)) {
                    return true;
                }
            }
            return false;
        }
        if (values.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(values);
            for (int i = 0; i < n; i++) {
                if (same(v, java.lang.reflect.Array.get(values, i))) {
                    return true;
                }
            }
            return false;
        }
        return same(v, values);
    }

    public static boolean like(Object v, Object pattern) {
        v = plain(v);
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return v.toString().matches(regex.toString());
    }

    /** Applies a filter operator to a field value. */
    public static boolean test(Object v, String cp, Object value) {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        switch (op) {
            case "=":
            case "==":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case ">":
                return value != null && compare(v, value) > 0;
            case ">=":
                return value != null && compare(v, value) >= 0;
            case "<":
                return value != null && compare(v, value) < 0;
            case "<=":
                return value != null && compare(v, value) <= 0;
            case "in":
                return in(v, value);
            case "not in":
                return !in(v, value);
            case "like":
            case "ftlike":
                return like(v, value);
            case "not like":
                return !like(v, value);
            case "is null":
                return plain(v) == null || "".equals(plain(v).toString().trim());
            case "is not null":
                return !(plain(v) == null || "".equals(plain(v).toString().trim()));
            default:
                throw new IllegalArgumentException("filter operator not supported: " + cp);
        }
    }
}
