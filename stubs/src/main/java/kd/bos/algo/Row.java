// Stand-in for the host platform's DataSet row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Object get(int index);

    RowMeta getRowMeta();

    /* A missing value reads as the stored default of its kind: empty text, zero, false. */

    default String getString(String field) {
        Object v = get(field);
        return v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    default String getString(int index) {
        Object v = get(index);
        return v == null ? "" : v.toString();
    }

    default Long getLong(String field) {
        BigDecimal d = host.Values.toDecimal(get(field));
        return d == null ? 0L : d.longValue();
    }

    default Long getLong(int index) {
        BigDecimal d = host.Values.toDecimal(get(index));
        return d == null ? 0L : d.longValue();
    }

    default BigDecimal getBigDecimal(String field) {
        BigDecimal d = host.Values.toDecimal(get(field));
        return d == null ? BigDecimal.ZERO : d;
    }

    default BigDecimal getBigDecimal(int index) {
        BigDecimal d = host.Values.toDecimal(get(index));
        return d == null ? BigDecimal.ZERO : d;
    }

    default Boolean getBoolean(String field) {
        return host.Values.truth(get(field));
    }

    default Date getDate(String field) {
        return host.Values.toDate(get(field));
    }
}
