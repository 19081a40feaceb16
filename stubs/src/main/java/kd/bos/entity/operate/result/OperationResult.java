// Stand-in for the host platform's operation result: success, operated ids, messages and validation results.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {
    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private int billCount;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();
    private Map<Object, String> billNos = new LinkedHashMap<>();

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

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** The messages of the operation and of its validators, errors and warnings alike. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> list = new ArrayList<>(allErrorInfo);
        for (ValidateResult r : validateResult.getValidateErrors()) {
            list.addAll(r.getAllErrorInfo());
        }
        return list;
    }

    public void mergeOperateResult(OperationResult other) {
        if (other == null) {
            return;
        }
        success = success && other.success;
        billCount += other.billCount;
        successPkIds.addAll(other.successPkIds);
        allErrorInfo.addAll(other.allErrorInfo);
        validateResult.getValidateErrors().addAll(other.validateResult.getValidateErrors());
        billNos.putAll(other.billNos);
        if (other.message != null && !other.message.isEmpty()) {
            message = message == null || message.isEmpty() ? other.message : message + "\n" + other.message;
        }
    }

    @Override
    public String toString() {
        return "success=" + success + ", successPkIds=" + successPkIds + (message == null ? "" : ", message=" + message)
                + (getAllErrorOrValidateInfo().isEmpty() ? "" : ", messages=" + getAllErrorOrValidateInfo());
    }
}
