// Stand-in for the host platform's DataSet row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Object get(int index);

    RowMeta getRowMeta();

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        Object v = get(field);
        BigDecimal d = host.Values.toDecimal(v);
        return d == null ? (v == null ? null : 0L) : d.longValue();
    }

    default Long getLong(int index) {
        BigDecimal d = host.Values.toDecimal(get(index));
        return d == null ? null : d.longValue();
    }

    default Integer getInteger(String field) {
        BigDecimal d = host.Values.toDecimal(get(field));
        return d == null ? null : d.intValue();
    }

    default BigDecimal getBigDecimal(String field) {
        return host.Values.toDecimal(get(field));
    }

    default BigDecimal getBigDecimal(int index) {
        return host.Values.toDecimal(get(index));
    }

    default Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : host.Values.truth(v);
    }

    default Date getDate(String field) {
        return host.Values.toDate(get(field));
    }
}
