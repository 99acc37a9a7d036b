// Host stand-in: ApiResult, the answer of an API plug-in: success with data, or failure with code and message.
package kd.bos.entity.api;

public class ApiResult {
    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        r.errorCode = "0";
        r.data = data;
        return r;
    }

    public static ApiResult fail(String message) {
        return fail("1", message);
    }

    public static ApiResult fail(String errorCode, String message) {
        ApiResult r = new ApiResult();
        r.errorCode = errorCode;
        r.message = message;
        return r;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
