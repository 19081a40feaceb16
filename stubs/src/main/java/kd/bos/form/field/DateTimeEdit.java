// Stand-in for the host platform's date field editor.
package kd.bos.form.field;

import java.util.Date;

public class DateTimeEdit extends FieldEdit {
    /** The earliest date the picker offers: the host has no picker. */
    public void setMinDate(Date minDate) {
        // no picker here
    }
}
