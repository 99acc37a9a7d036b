// Host stand-in: OperationResult, what an operation did: the rows it saved or changed and its errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success && errors.isEmpty() && validateResult.getAllErrorInfo().isEmpty();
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

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addSuccessPkId(Object pk) {
        if (pk != null && !successPkIds.contains(pk)) {
            successPkIds.add(pk);
        }
    }

    public void addErrorInfo(OperateErrorInfo error) {
        errors.add(error);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Every error: the validators' and the operation's. */
    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        List<OperateErrorInfo> all = new ArrayList<>(validateResult.getAllErrorInfo());
        all.addAll(errors);
        return all;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(isSuccess() ? "success" : "failure");
        if (message != null) {
            sb.append(": ").append(message);
        }
        sb.append(" ids=").append(successPkIds);
        for (OperateErrorInfo e : getAllErrorOrValidateInfo()) {
            sb.append("\n  error ").append(e);
        }
        return sb.toString();
    }
}
