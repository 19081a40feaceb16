// Stand-in for the vendor module's result of one joint call.
package kd.scm.common.helper.multisystemjoint;

public class MultiDataHandleResult {
    private boolean success = true;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
