// Stand-in for the host platform's event args when an operation plug-in is set up.
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
    private final String operationKey;

    public InitOperationArgs(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
