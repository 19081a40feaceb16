// Stand-in for the vendor module's data-handle result.
package kd.scm.common.helper.scdatahandle;

import java.util.Date;

public class ScDataHandleResult {
    private boolean success = true;
    private String message;
    private Date startTime;
    private Date endTime;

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

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "success=" + success + (message == null ? "" : ", message=" + message);
    }
}
