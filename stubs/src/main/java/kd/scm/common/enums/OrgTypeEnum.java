// Stand-in for the vendor module's organisation functions, by the view type codes of the host's org relations.
package kd.scm.common.enums;

public enum OrgTypeEnum {
    PURCHASE("02"), INVENTORY("05");

    private final String val;

    OrgTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
