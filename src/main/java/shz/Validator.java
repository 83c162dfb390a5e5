/*
 * Null-tolerant emptiness and blankness checks for character sequences, maps and arrays.
 */
package shz;

import java.util.Map;

/**
 * 校验帮助类
 */
public final class Validator {
    public static boolean isBlank(CharSequence cs) {
        if (cs == null)
            return true;
        // Null, empty and all-whitespace sequences count as blank, and the first non-whitespace
        // character ends the scan.
        for (int i = 0; i < cs.length(); i++)
            if (!Character.isWhitespace(cs.charAt(i)))
                return false;
        return true;
    }

    public static boolean nonBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    // 有元素的map
    public static boolean nonBlank(Map<?, ?> map) {
        // For maps, non-blank means the same as non-empty: not null and holding at least one
        // entry.
        return nonEmpty(map);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean nonEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    private Validator() {
        throw new IllegalStateException();
    }
}
