// Stand-in for the host platform's event before all rows of an entry are deleted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BeforeDeleteEntryEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeDeleteEntryEventArgs(Object source) {
        super(source);
    }
}
