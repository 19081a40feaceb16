// Stand-in for the vendor module's reconciliation status of a hand-check row (checkstatus): 1 no difference, 2 difference.
package kd.scm.common.enums;

public enum CheckStatusEnum {
    NODIFFERENCE("1", "无差异"), DIFFERENCE("2", "有差异");

    private final String val;
    private final String name;

    CheckStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /** The status with this value; a blank or unknown value counts as a difference. */
    public CheckStatusEnum fromVal(String value) {
        for (CheckStatusEnum e : values()) {
            if (e.val.equals(value)) {
                return e;
            }
        }
        return DIFFERENCE;
    }
}
