// Stand-in for the vendor module's check status of an invoice-cloud invoice (invcheckstatus): 0 not checked, 1 passed, 2 failed.
package kd.scm.common.invcloud.enums;

public enum InvCheckStatusEnum {
    NOTCHECK("0"), PASS("1"), FAIL("2");

    private final String val;

    InvCheckStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /** The status with this value; an unknown or blank one is "not checked". */
    public static InvCheckStatusEnum fromVal(String val) {
        for (InvCheckStatusEnum e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return NOTCHECK;
    }
}
