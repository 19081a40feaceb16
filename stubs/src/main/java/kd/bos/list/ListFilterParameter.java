// Stand-in for the host platform's filters of a list to show.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setFilter(QFilter filter) {
        qFilters.add(filter);
    }

    /** Lists rows of an entry: the host's lists show one row per bill. */
    public void setSelectEntity(String selectEntity) {
        // one row per bill here
    }

    /** A filter given as text; the host's lists take their filters as QFilters only. */
    public void setQFilter(String filterExpression) {
        throw new UnsupportedOperationException("text list filters are not supported: " + filterExpression);
    }
}
