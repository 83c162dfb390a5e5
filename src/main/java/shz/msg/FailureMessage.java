/*
 * Code and message pair that Response.fail copies into a response.
 */
package shz.msg;

/**
 * 失败信息
 */
public interface FailureMessage {
    int code();

    String msg();
}
