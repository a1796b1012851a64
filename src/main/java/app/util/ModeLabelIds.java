/*
 * Holds the string resource ids of the four title orders as static final ints, set once in a
 * static initializer from R, so other code can refer to them through this class.
 */
package app.util;

/**
 * strings.xml: labels of the movie title orders (SubtitleMode)
 */
public abstract class ModeLabelIds {

    /**
     * String resource ids read from R at class load; the values are ids, not texts.
     */
    public static final int ce_original_chinese;
    public static final int chinese_english_original;
    public static final int english_chinese_original;
    public static final int original_chinese_english;

    static {
        ce_original_chinese = R.string.ce_original_chinese;
        chinese_english_original = R.string.chinese_english_original;
        english_chinese_original = R.string.english_chinese_original;
        original_chinese_english = R.string.original_chinese_english;
    }

}
