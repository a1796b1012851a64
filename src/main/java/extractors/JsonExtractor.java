/*
 * Evaluates a small path language over parsed JSON. extract parses the text once, then select
 * walks each path from left to right. It keeps a list of current nodes, and applyName or
 * applyBracket replaces that list at each step. Bracket filters go through matches, which compares
 * values with sameValue after unquote strips their quotes. addIfPresent keeps JSON nulls and
 * missing values out of every list, so a step that finds nothing leaves an empty list and ends the
 * walk. No state is kept between calls, so the one shared instance can be reused.
 */
package extractors;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads values from JSON by paths such as "data.videos[0].videoId", "tv.0.res[?(@.t == 'TS3')].vid",
 * "$.vl.vi[0].cl.ci[*].key" or "info.rfiles[?(@.filesize)].url". One result per path: the first
 * value found, or null.
 */
public class JsonExtractor {
    private static final JsonExtractor instance = new JsonExtractor();

    public static JsonExtractor getInstance() {
        return instance;
    }

    public String[] extract(String source, String[] paths) {
        if (source == null || paths == null)
            return null;
        Object root;
        try {
            // Trimming lets surrounding whitespace pass. A parse error returns null for the whole
            // call, while a path that only finds nothing leaves just its own slot null.
            root = new JSONTokener(source.trim()).nextValue();
        } catch (JSONException e) {
            return null;
        }

        // results lines up with paths by index, and a null path keeps its slot null.
        String[] results = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            if (paths[i] == null)
                continue;
            List<Object> nodes = select(root, paths[i]);
            for (Object node : nodes) {
                // A selected array with exactly one element gives that element, so ["abc"] yields
                // abc. Larger arrays come back as their JSON text.
                if (node instanceof JSONArray && ((JSONArray) node).length() == 1)
                    node = ((JSONArray) node).opt(0);
                if (node != null && node != JSONObject.NULL) {
                    // The first usable node wins, so a path ending in [*] returns only the first
                    // element's text.
                    results[i] = node.toString();
                    break;
                }
            }
        }
        return results;
    }

    private List<Object> select(Object root, String path) {
        List<Object> nodes = new ArrayList<Object>();
        nodes.add(root);
        // A leading "$" is skipped, so "$.a" and "a" select the same thing.
        int pos = path.startsWith("$") ? 1 : 0;
        // The loop ends as soon as no nodes remain, so the rest of a path that already failed is
        // not walked.
        while (pos < path.length() && !nodes.isEmpty()) {
            char c = path.charAt(pos);
            if (c == '.') {
                pos++;
            } else if (c == '[') {
                // A filter ends at ")]" rather than at the first "]", and the +1 moves end onto
                // the "]". If the closing text is missing, indexOf gives -1, end is at most pos,
                // and the check below returns an empty list.
                int end = path.startsWith("[?(", pos) ? path.indexOf(")]", pos) + 1 : path.indexOf(']', pos);
                if (end <= pos)
                    return new ArrayList<Object>();
                // The brackets are dropped, so "[?(@.t == 'TS3')]" passes "?(@.t == 'TS3')".
                nodes = applyBracket(nodes, path.substring(pos + 1, end).trim());
                pos = end + 1;
            } else {
                int end = pos;
                // A name runs to the next '.' or '[', so "videos[0]" selects videos and then
                // applies [0] as its own step.
                while (end < path.length() && path.charAt(end) != '.' && path.charAt(end) != '[')
                    end++;
                nodes = applyName(nodes, path.substring(pos, end));
                pos = end;
            }
        }
        return nodes;
    }

    private List<Object> applyName(List<Object> nodes, String name) {
        List<Object> out = new ArrayList<Object>();
        for (Object node : nodes) {
            if (node instanceof JSONObject) {
                addIfPresent(out, ((JSONObject) node).opt(name));
            } else if (node instanceof JSONArray) {
                JSONArray array = (JSONArray) node;
                // On an array, a numeric name is an index, which is how "tv.0.res" reaches element
                // 0. Any other name is looked up in each object element, and the hits are
                // flattened into one list.
                if (name.matches("\\d+"))
                    addIfPresent(out, array.opt(Integer.parseInt(name)));
                else
                    for (int i = 0; i < array.length(); i++)
                        if (array.opt(i) instanceof JSONObject)
                            addIfPresent(out, ((JSONObject) array.opt(i)).opt(name));
            }
        }
        return out;
    }

    private List<Object> applyBracket(List<Object> nodes, String expr) {
        List<Object> out = new ArrayList<Object>();
        for (Object node : nodes) {
            if (expr.startsWith("?(")) {
                // Filters run over the elements of an array, or over the object itself.
                String cond = expr.substring(2, expr.length() - 1).trim();
                if (node instanceof JSONArray) {
                    JSONArray array = (JSONArray) node;
                    for (int i = 0; i < array.length(); i++)
                        if (matches(array.opt(i), cond))
                            out.add(array.opt(i));
                } else if (matches(node, cond)) {
                    out.add(node);
                }
            } else if (node instanceof JSONArray) {
                JSONArray array = (JSONArray) node;
                // On an array, bracket text that is neither * nor an integer selects nothing.
                if (expr.equals("*")) {
                    for (int i = 0; i < array.length(); i++)
                        addIfPresent(out, array.opt(i));
                } else if (expr.matches("-?\\d+")) {
                    int index = Integer.parseInt(expr);
                    addIfPresent(out, array.opt(index < 0 ? array.length() + index : index));
                }
            } else if (node instanceof JSONObject) {
                // On an object, [*] collects every member value in the order keys() iterates. Any
                // other text is a key, quoted or bare, so ['a.b'] can reach a key that contains a
                // dot.
                if (expr.equals("*")) {
                    JSONObject object = (JSONObject) node;
                    for (java.util.Iterator<String> it = object.keys(); it.hasNext(); )
                        addIfPresent(out, object.opt(it.next()));
                } else {
                    addIfPresent(out, ((JSONObject) node).opt(unquote(expr)));
                }
            }
        }
        return out;
    }

    /**
     * cond is "@.key", "@.key == value" or "@.key != value"; value is quoted text or a number.
     */
    private boolean matches(Object node, String cond) {
        // Only objects can match, so a filter over an array of plain strings or numbers selects
        // nothing.
        if (!(node instanceof JSONObject) || !cond.startsWith("@."))
            return false;
        JSONObject object = (JSONObject) node;
        // "==" is looked for before "!=". A condition with neither is a presence test.
        String op = cond.contains("==") ? "==" : (cond.contains("!=") ? "!=" : null);
        if (op == null)
            return object.has(cond.substring(2).trim()) && !object.isNull(cond.substring(2).trim());
        int at = cond.indexOf(op);
        String key = cond.substring(2, at).trim();
        // Both operators are two characters long, so at + 2 is where the value starts.
        String expected = unquote(cond.substring(at + 2).trim());
        Object actual = object.opt(key);
        // A missing or null key is never equal, so "!=" also keeps objects that lack the key.
        boolean equal = actual != null && actual != JSONObject.NULL && sameValue(actual, expected);
        return op.equals("==") ? equal : !equal;
    }

    private boolean sameValue(Object actual, String expected) {
        // Text is compared first, so the string TS3 matches 'TS3' and a boolean true matches true.
        if (actual.toString().equals(expected))
            return true;
        if (actual instanceof Number) {
            try {
                // Numbers also compare by value, so 1 matches 1.0 even though their text differs.
                // A non-numeric expected value fails here.
                return ((Number) actual).doubleValue() == Double.parseDouble(expected);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    private String unquote(String text) {
        // Only one pair of matching quotes is stripped, so 'a stays as it is.
        if (text.length() >= 2 && (text.startsWith("'") && text.endsWith("'") || text.startsWith("\"") && text.endsWith("\"")))
            return text.substring(1, text.length() - 1);
        return text;
    }

    private void addIfPresent(List<Object> out, Object value) {
        if (value != null && value != JSONObject.NULL)
            out.add(value);
    }
}
