// Stand-in for the host platform's field editor.
package kd.bos.form.field;

import host.Host;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public IDataEntityProperty getProperty() {
        return getModel().getProperty(getKey());
    }

    public void setMustInput(boolean mustInput) {
        Host.show("must input", getKey() + " = " + mustInput);
    }
}
