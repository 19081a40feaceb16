// Stand-in for the host platform's write-back plug-in base: runs on the target bill's operations.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;

public abstract class AbstractWriteBackPlugIn {
    private String opType;

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public void preparePropertys(PreparePropertysEventArgs e) {
    }

    public void afterCloseRow(AfterCloseRowEventArgs e) {
    }
}
