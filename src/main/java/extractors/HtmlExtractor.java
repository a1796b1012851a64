/*
 * Holds one shared HtmlExtractor, created when the class loads and handed out by getInstance.
 */
package extractors;

/**
 * The html parse type extracts nothing; only the instance is asked for.
 */
public class HtmlExtractor {
    private static final HtmlExtractor instance = new HtmlExtractor();

    public static HtmlExtractor getInstance() {
        return instance;
    }
}
