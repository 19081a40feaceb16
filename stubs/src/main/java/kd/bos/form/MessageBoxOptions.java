// Stand-in for the host platform's buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    OK(0), OKCancel(1), YesNo(4), YesNoCancel(3),
    /** Shares its value with the No answer: ScpScheduleDeliveryEdit compares the two values. */
    Toast(7);

    private final int value;

    MessageBoxOptions(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
