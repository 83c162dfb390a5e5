/*
 * Server-level failures expressed as FailureMessage constants.
 */
package shz.msg;

/**
 * 服务级别的失败
 */
public enum ServerFailure implements FailureMessage {
    INTERNAL_ERROR(500, "服务器内部错误");

    private final int code;
    private final String msg;

    ServerFailure(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public int code() {
        return code;
    }

    @Override
    public String msg() {
        return msg;
    }

    /**
     * @return t本身为FailureMessage时返回t，否则返回当前失败
     */
    public FailureMessage fail(Throwable t) {
        // An exception that implements FailureMessage keeps its own code and message, while any
        // other throwable, or null, falls back to this constant.
        return t instanceof FailureMessage ? (FailureMessage)t : this;
    }
}
