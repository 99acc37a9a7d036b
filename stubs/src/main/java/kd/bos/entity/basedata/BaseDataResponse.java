// Host stand-in: BaseDataResponse, the answer of a base-data service: success, a general error
// message, and the failures by data id (org id to error message).
package kd.bos.entity.basedata;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseDataResponse {
    private boolean success;
    private String errorMsg;
    private Map<Long, Map<Long, String>> result = new LinkedHashMap<>();

    public BaseDataResponse() {
    }

    public BaseDataResponse(boolean success, String errorMsg) {
        this.success = success;
        this.errorMsg = errorMsg;
    }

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
