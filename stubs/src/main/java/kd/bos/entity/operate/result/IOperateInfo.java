// Stand-in for the host platform's operation message contract.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();

    String getLevel();

    String getTitle();
}
