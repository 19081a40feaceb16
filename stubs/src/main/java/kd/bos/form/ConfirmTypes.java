// Stand-in for the host platform's kinds of confirm.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
