/*
 * Shared constants for network and text handling: compiled regex patterns, a table of extra
 * request headers keyed by URL pattern, request codes and timing values in milliseconds.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class NetworkConstants {
    /**
     * Matches non-empty strings made only of printable ASCII, from space through tilde.
     */
    public static final Pattern printableAsciiPattern = Pattern.compile("^[\\x20-\\x7e]+$");
    /**
     * Matches a whole string drawn from CJK ideographs, several punctuation ranges, printable
     * ASCII and the middle dot, and requires at least one ideograph or ideographic comma or full
     * stop.
     */
    public static final Pattern cjkTextPattern = Pattern.compile("^[\\u4E00-\\u9FFF,\\u2013-\\u2027,\\u3001-\\u3015,\\uFF01-\\uFF65,\\x20-\\x7e,\\u00b7]*[\\u4E00-\\u9FFF\\u3001-\\u3002]+[\\u4E00-\\u9FFF,\\u2013-\\u2027,\\u3001-\\u3015,\\uFF01-\\uFF65,\\x20-\\x7e,\\u00b7]*$");
    public static final Pattern doubanSubjectPattern = Pattern.compile("http[s]*://.+.douban.com.*/subject/(\\d+)/.*");
    public static final String[] shuffledAlphabet = new String[]{"a", "b", "5", "w", "v", "t", "r", "x", "h", "1", "s", "k", "z", "y", "u", "q", "n", "o", "p", "0", "g", "c", "d", "e", "f", "i", "j", "l", "m", "2", "3", "4", "6", "7", "8", "9"};
    /**
     * Maps a compiled URL pattern to headers to add to matching requests. Raw douban paths get a
     * movie.douban.com Referer.
     */
    public static final Map refererHeaders = new HashMap() {
        {
            this.put(Pattern.compile(".+.douban.*.com/.+/raw/.+"), new HashMap() {
                {
                    this.put("Referer", "https://movie.douban.com/");
                }
            });
        }
    };
    public static int defaultRequestCode = 100;
    public static int chooseMovieRequestCode = 101;
    public static int chooseVideoRequestCode = 102;
    public static int statusCode1003 = 1003;
    public static long delayMillis = 1000L;
    public static long timeoutMillis = 20000L;
}
