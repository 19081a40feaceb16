// Stand-in for the vendor module's form data helpers: grid rows from data objects, the selected rows of a grid.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class DynamicFormUtil {
    /** One grid row per object: each listed field (suffix appended) that the object holds, references by id. */
    public static TableValueSetter batchBindData(Collection<DynamicObject> rows, List<String> fields, String suffix) {
        TableValueSetter setter = new TableValueSetter();
        int i = 0;
        for (DynamicObject row : rows) {
            for (String field : fields) {
                Object value = row.get(field);
                if (value != null && !"id".equals(field) && !"seq".equals(field)) {
                    setter.set(field + suffix, host.Values.plain(value), i);
                }
            }
            i++;
        }
        return setter;
    }

    /** The rows of the entry that are ticked on its grid. */
    public static List<DynamicObject> getSelectedData(IFormView view, IDataModel model, String entryKey) {
        List<DynamicObject> rows = new ArrayList<>();
        EntryGrid grid = view.getControl(entryKey);
        for (int index : grid.getSelectRows()) {
            DynamicObject row = model.getEntryRowEntity(entryKey, index);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }
}
