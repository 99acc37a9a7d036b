// Host stand-in: BaseDataResponse, the result of a base-data service: success, message and the
// errors by data id (each by org id).
package kd.bos.entity.basedata;

import java.util.Map;

public class BaseDataResponse {
    private boolean success = true;
    private String errorMsg;
    private Map<Long, Map<Long, String>> result;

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

    public Map<Long, Map<Long, String>> getResult() {
        return result;
    }

    public void setResult(Map<Long, Map<Long, String>> result) {
        this.result = result;
    }
}
