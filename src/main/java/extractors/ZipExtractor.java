/*
 * Rewrites text with a list of regex replacements, each applied to the output of the one before.
 * The result is returned as a one-element array.
 */
package extractors;

import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

/**
 * params are pairs (regex, replacement) applied to source in order; the one result is the
 * replaced text.
 */
public class ZipExtractor {
    private static final ZipExtractor instance = new ZipExtractor();

    public static ZipExtractor getInstance() {
        return instance;
    }

    public String[] extract(String source, String[] params) {
        if (source == null)
            return null;
        if (params != null) {
            // A trailing unpaired param is skipped, and so is a pair that holds a null.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i] != null && params[i + 1] != null) {
                    try {
                        // quoteReplacement makes the replacement literal, so "$1" or a backslash
                        // in it is inserted as typed rather than read as a group reference.
                        source = source.replaceAll(params[i], Matcher.quoteReplacement(params[i + 1]));
                    } catch (PatternSyntaxException e) {
                        // A value that is no valid regex is replaced as plain text.
                        source = source.replace(params[i], params[i + 1]);
                    }
                }
            }
        }
        return new String[] { source };
    }
}
