// Host stand-in: KDException, a platform error with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode code, Object... args) {
        super(code.getMessage() == null ? code.getCode() : String.format(code.getMessage(), args));
    }
}
