// Stand-in for the vendor module's confirm status values (cfmstatus).
package kd.scm.common.enums;

public enum ConfirmStatusEnum {
    UNCONFIRM("A", "未确认"), CONFIRM("B", "已确认"), REJECT("C", "已打回"), CHANGING("D", "变更中"), AUTOCONFIRM("E", "自动确认");

    private final String val;
    private final String name;

    ConfirmStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    public static ConfirmStatusEnum fromVal(String val) {
        for (ConfirmStatusEnum e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return null;
    }
}
