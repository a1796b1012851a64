/*
 * Runs one regex over the source and picks captured groups out of its matches by number. Each pair
 * rescans the source from the start, so pairs are independent of each other and may repeat or come
 * in any order.
 */
package extractors;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * params are pairs (match number, group number), both counted from 1; one result per pair, null
 * where that match or group is absent. No params means group 1 of the first match.
 */
public class RegexExtractor {
    private static final RegexExtractor instance = new RegexExtractor();

    public static RegexExtractor getInstance() {
        return instance;
    }

    public String[] extract(String query, String source, String[] params) {
        if (query == null || source == null)
            return null;
        if (params == null || params.length < 2)
            params = new String[] { "1", "1" };

        String[] results = new String[params.length / 2];
        try {
            // DOTALL lets '.' cross line breaks, so one pattern can span several lines.
            Pattern pattern = Pattern.compile(query, Pattern.DOTALL);
            for (int i = 0; i < results.length; i++) {
                int matchNo = Integer.parseInt(params[i * 2].trim());
                int groupNo = Integer.parseInt(params[i * 2 + 1].trim());
                Matcher m = pattern.matcher(source);
                int found = 0;
                while (m.find()) {
                    // A matchNo of 0 or less never equals found, so its slot stays null.
                    if (++found == matchNo) {
                        // A group number beyond the pattern's groups leaves null instead of
                        // throwing. Group 0 is the whole match.
                        if (groupNo <= m.groupCount())
                            results[i] = m.group(groupNo);
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            // A bad pattern or a non-numeric param gives no results.
            return null;
        }
        return results;
    }
}
