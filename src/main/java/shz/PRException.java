/*
 * Unchecked wrapper that keeps a checked exception as its cause; instances are created through of.
 */
package shz;

/**
 * 将受检异常包装为运行时异常
 */
public final class PRException extends RuntimeException {
    private PRException(Throwable cause) {
        super(cause);
    }

    public static PRException of(Throwable cause) {
        return new PRException(cause);
    }
}
