// Stand-in for the host platform's entry grid: row selection, row clicks and the listeners of its cells.
package kd.bos.form.control;

import host.Forms;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    /** The grid's selection state. */
    public static class EntryGridState {
        private final int[] selectedRows;

        public EntryGridState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        listen(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        listen(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        listen(listener);
    }

    public void selectRows(int rowIndex, boolean select) {
        if (select) {
            selectRows(rowIndex);
        } else {
            selection.remove(rowIndex);
        }
    }

    /** Replaces the selection. */
    public void selectRows(int[] rowIndexes, int focusRow) {
        selection.clear();
        for (int i : rowIndexes) {
            selectRows(i);
        }
        if (focusRow >= 0) {
            focus(focusRow);
        }
    }

    public void clearEntryState() {
        selection.clear();
    }

    public EntryGridState getEntryState() {
        return new EntryGridState(getSelectRows());
    }

    /** A click on a row: it becomes current and the row-click listeners hear it. */
    public void entryRowClick(int rowIndex) {
        focus(rowIndex);
        RowClickEvent e = new RowClickEvent(this);
        for (RowClickEventListener l : Forms.listeners(getView(), getKey(), RowClickEventListener.class)) {
            l.entryRowClick(e);
        }
    }

    public void setPageIndex(int pageIndex) {
        // one page holds every row here
    }
}
