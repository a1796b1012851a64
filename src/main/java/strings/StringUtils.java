/*
 * Null-tolerant text checks, plus trimming for search keywords.
 */
package strings;

public abstract class StringUtils {
    /**
     * Null counts as empty here, but a string of spaces does not, unlike hasContent.
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    // True when the text holds something other than white space.
    public static boolean hasContent(String s) {
        return s != null && s.trim().length() > 0;
    }

    // Search keyword as typed, without the surrounding white space.
    public static String normalizeKeyword(String s) {
        return s == null ? null : s.trim();
    }
}
