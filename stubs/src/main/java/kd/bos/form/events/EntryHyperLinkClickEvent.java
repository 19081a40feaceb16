// Stand-in for the host platform's event of a hyperlink on an entry field of a list.
package kd.bos.form.events;

import java.util.EventObject;

public class EntryHyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final Object entryPk;

    public EntryHyperLinkClickEvent(Object source, String fieldName, Object entryPk) {
        super(source);
        this.fieldName = fieldName;
        this.entryPk = entryPk;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getEntryPk() {
        return entryPk;
    }
}
