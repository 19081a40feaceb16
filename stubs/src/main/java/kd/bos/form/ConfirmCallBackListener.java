// Stand-in for the host platform's confirm callback: its id, and the plug-in that gets the answer.
package kd.bos.form;

public class ConfirmCallBackListener implements IConfirmCallBack {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
