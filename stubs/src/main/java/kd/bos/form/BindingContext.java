// Stand-in for the host platform's data-binding context of a control.
package kd.bos.form;

public class BindingContext {
}
