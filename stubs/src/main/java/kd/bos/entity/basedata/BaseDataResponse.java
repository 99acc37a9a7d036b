// Host stand-in: BaseDataResponse, the answer of a base-data service: success, error message and
// result.
package kd.bos.entity.basedata;

public class BaseDataResponse {
    private boolean success;
    private String errorMsg;
    private Object result;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
