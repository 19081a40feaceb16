// Stand-in for the vendor module's entry row status values (entrystatus): A normal, B closed.
package kd.scm.common.enums;

public enum BillEntryStatusEnum {
    COMMON("A"), CLOSED("B");

    private final String val;

    BillEntryStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
