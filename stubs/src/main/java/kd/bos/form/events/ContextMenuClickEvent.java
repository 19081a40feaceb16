// Stand-in for the host platform's event of a context-menu click.
package kd.bos.form.events;

import java.util.EventObject;

public class ContextMenuClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String menuKey;

    public ContextMenuClickEvent(Object source, String menuKey) {
        super(source);
        this.menuKey = menuKey;
    }

    public String getMenuKey() {
        return menuKey;
    }
}
