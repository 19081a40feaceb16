// Stand-in for the host platform's container (panel) of controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    public void setCollapse(boolean collapse) {
        // panels are not drawn here
    }
}
