// Stand-in for the vendor module's bill status values (billstatus).
package kd.scm.common.enums;

public enum BillStatusEnum {
    SAVE("A", "暂存"), SUBMIT("B", "已提交"), AUDIT("C", "已审核"), CLOSED("D", "已关闭"), CHANGED("E", "已变更"), INVALID("Z", "已作废");

    private final String val;
    private final String name;

    BillStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    public static BillStatusEnum fromVal(String val) {
        for (BillStatusEnum e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return null;
    }
}
