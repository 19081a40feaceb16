// Stand-in for the vendor module's logistics status values (logstatus, rowlogstatus).
package kd.scm.common.enums;

public enum LogisticsStatusEnum {
    CONFIRM("A", "已确认"), PARTOUTSTOCK("B", "部分发货"), ALLOUTSTOCK("C", "全部发货"), PARTRECIPT("D", "部分收货"),
    ALLRECIPT("E", "全部收货"), PARTINSTOCK("F", "部分入库"), ALLINSTOCK("G", "全部入库");

    private final String val;
    private final String name;

    LogisticsStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    public static LogisticsStatusEnum fromVal(String val) {
        for (LogisticsStatusEnum e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return null;
    }
}
