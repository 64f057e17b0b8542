// Stand-in for the platform class kd.bos.entity.operate.result.OperationResult: the outcome of an operation on records.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Successful when no record failed (and not set unsuccessful); the message is the one set, then the errors. */
public class OperationResult {
    private final List<IOperateInfo> errors = new ArrayList<>();
    private boolean success = true;
    private String message;

    public boolean isSuccess() {
        return success && errors.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        StringBuilder sb = new StringBuilder(message == null ? "" : message);
        for (IOperateInfo e : errors) {
            sb.append(sb.length() > 0 ? "; " : "").append(((OperateInfo) e).getMessage());
        }
        return sb.toString();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }
}
