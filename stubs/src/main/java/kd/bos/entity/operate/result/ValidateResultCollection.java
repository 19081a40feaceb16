// Stand-in for the host platform's validation results of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        validateErrors.add(result);
    }

    public int getErrorCount() {
        int n = 0;
        for (ValidateResult r : validateErrors) {
            n += r.getAllErrorInfo().size();
        }
        return n;
    }

    public boolean isSuccess() {
        return getErrorCount() == 0;
    }

    public String getMessage() {
        StringBuilder b = new StringBuilder();
        for (ValidateResult r : validateErrors) {
            b.append(b.length() == 0 ? "" : "\n").append(r.getMessage());
        }
        return b.toString();
    }
}
