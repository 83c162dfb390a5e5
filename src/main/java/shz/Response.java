/*
 * Immutable pair of a code and a message, created only through fail, which copies both from a
 * FailureMessage; no field uses the type parameter.
 */
package shz;

import shz.msg.FailureMessage;

/**
 * 响应结果
 */
public final class Response<T> {
    private final int code;
    private final String msg;

    private Response(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static <T> Response<T> fail(FailureMessage fail) {
        return new Response<>(fail.code(), fail.msg());
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
