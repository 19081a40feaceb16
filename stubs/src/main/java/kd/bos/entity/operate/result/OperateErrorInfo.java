// Stand-in for the host platform's operation message (validation or error).
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private String message;
    private Object pkValue;
    private String level;
    private String title;
    private Integer rowIndex;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String level, String title, String message, Integer rowIndex) {
        this.pkValue = pkValue;
        this.level = level;
        this.title = title;
        this.message = message;
        this.rowIndex = rowIndex;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getLevel() {
        return level;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    @Override
    public String toString() {
        return level + " " + (pkValue == null ? "" : pkValue + " ") + (rowIndex == null ? "" : "row " + rowIndex + " ") + message;
    }
}
