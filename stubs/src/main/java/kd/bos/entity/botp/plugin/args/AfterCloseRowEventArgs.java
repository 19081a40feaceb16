// Stand-in for the host platform's write-back event args for one linked target and source row.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterCloseRowEventArgs {
    private final DynamicObject targetActiveRow;
    private final DynamicObject srcActiveRow;

    public AfterCloseRowEventArgs(DynamicObject targetActiveRow, DynamicObject srcActiveRow) {
        this.targetActiveRow = targetActiveRow;
        this.srcActiveRow = srcActiveRow;
    }

    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }
}
