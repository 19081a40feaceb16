// Stand-in for the host platform's event of a client callback.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ClientCallBackEvent(Object source) {
        super(source);
    }
}
