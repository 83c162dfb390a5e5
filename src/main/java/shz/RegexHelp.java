/*
 * Single-match lookup with a regular expression.
 */
package shz;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则帮助类
 */
public final class RegexHelp {
    /**
     * 从start处开始查找第一个匹配
     *
     * @return 该匹配的第group组，未匹配时为null
     */
    public static String find(String input, int start, String regex, int group) {
        // The pattern is compiled again on every call. find(start) throws when start lies outside
        // the input, and group throws for an index beyond the pattern's groups.
        Matcher matcher = Pattern.compile(regex).matcher(input);
        return matcher.find(start) ? matcher.group(group) : null;
    }

    private RegexHelp() {
        throw new IllegalStateException();
    }
}
