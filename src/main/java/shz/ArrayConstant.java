package shz;

/**
 * 数组常量
 */
public final class ArrayConstant {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    private ArrayConstant() {
        throw new IllegalStateException();
    }
}
