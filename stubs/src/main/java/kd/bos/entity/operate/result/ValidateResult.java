// Stand-in for the host platform's validation result of one validator.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public String getMessage() {
        StringBuilder b = new StringBuilder();
        for (OperateErrorInfo i : allErrorInfo) {
            b.append(b.length() == 0 ? "" : "\n").append(i.getMessage());
        }
        return b.toString();
    }
}
