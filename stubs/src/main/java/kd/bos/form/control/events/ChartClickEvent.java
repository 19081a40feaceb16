// Stand-in for the host platform's event of a chart click.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ChartClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ChartClickEvent(Object source) {
        super(source);
    }
}
