// Stand-in for the host platform's grid: ticked rows and cell styles.
package kd.bos.form.control;

import java.util.List;
import java.util.TreeSet;

import host.Host;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.report.CellStyle;

public abstract class AbstractGrid extends Control {
    protected final TreeSet<Integer> selection = new TreeSet<>();

    /** Ticks a row and makes it the entry's current row. */
    public void selectRows(int rowIndex) {
        selection.add(rowIndex);
        focus(rowIndex);
    }

    /** Makes a row the entry's current row. */
    protected void focus(int rowIndex) {
        if (getModel() instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) getModel()).setEntryCurrentRowIndex(getKey(), rowIndex);
        }
    }

    public int[] getSelectRows() {
        return selection.stream().mapToInt(Integer::intValue).toArray();
    }

    public void focusCell(int rowIndex, String fieldKey) {
        focus(rowIndex);
    }

    public void setCellStyle(List<CellStyle> styles) {
        StringBuilder text = new StringBuilder(getKey());
        for (CellStyle s : styles) {
            text.append(' ').append(s.getFieldKey()).append('[').append(s.getRow()).append("]:")
                    .append(s.getBackColor() != null ? s.getBackColor() : s.getForeColor());
        }
        Host.show("cell style", text.toString());
    }
}
