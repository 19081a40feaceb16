// Stand-in for the host platform's label.
package kd.bos.form.control;

import host.Host;

public class Label extends Control {
    public void setText(String text) {
        Host.show("text", getKey() + " = " + text);
    }
}
