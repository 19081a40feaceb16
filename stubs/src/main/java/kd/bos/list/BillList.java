// Stand-in for the host platform's list grid ("billlistap"): the rows of its list view and their selection.
package kd.bos.list;

import java.util.ArrayList;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private final ListFilterParameter filterParameter = new ListFilterParameter();

    private ListView list() {
        return getView() instanceof ListView ? (ListView) getView() : null;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list() == null ? new ListSelectedRowCollection() : list().getSelectedRows();
    }

    public void clearSelection() {
        if (list() != null) {
            list().select(new ArrayList<>(), false);
        }
    }

    /** The row whose hyperlink was clicked last. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list() == null ? null : list().getCurrentRow();
    }

    /** Filters of an embedded list, added to those of its parameter. */
    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listen(listener);
    }

    public void refreshData() {
        if (list() != null) {
            list().refresh();
        }
    }
}
