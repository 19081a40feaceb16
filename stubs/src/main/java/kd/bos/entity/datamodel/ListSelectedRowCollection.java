// Stand-in for the host platform's selected list rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    /** The distinct bill ids, in order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow r : this) {
            ids.add(r.getPrimaryKeyValue());
        }
        return ids.toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow r : this) {
            if (r.getEntryPrimaryKeyValue() != null) {
                ids.add(r.getEntryPrimaryKeyValue());
            }
        }
        return ids.toArray();
    }

    public String[] getBillNos() {
        Set<String> nos = new LinkedHashSet<>();
        for (ListSelectedRow r : this) {
            nos.add(r.getBillNo());
        }
        return nos.toArray(new String[0]);
    }
}
