package cn.valvonex.streaminforetriever.SUParse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import app.util.AppUtils;
import cn.valvonex.common.entity.WebPageResult;

/**
 * One HTTP step of a rule: fills the placeholders of its url, headers and post body, fetches the
 * page once and hands out the page fields named by provides (variable -> WebPageResult key).
 */
public class HttpSource extends PlaceholderResolver {
    private SourceHttp sourceHttp;
    protected String source;
    protected HashMap params;
    protected HashMap postBody;
    protected HashMap results = null;

    public boolean resolved = false;

    public HttpSource(SourceHttp sourceHttp) {
        this.sourceHttp = sourceHttp;
        source = sourceHttp.url;
        // Copies, so resolving never changes the shared rule.
        params = sourceHttp.headers == null ? null : new HashMap(sourceHttp.headers);
        postBody = sourceHttp.postBody == null ? null : new HashMap(sourceHttp.postBody);
    }

    public String getGoal() {
        return sourceHttp.goal;
    }

    /**
     * False while an "@" remains in the url, a header or a post value.
     */
    public boolean resolvePlaceholders(HashMap cache) {
        source = resolve(source, cache);
        boolean allResolved = source != null && !source.contains("@");
        allResolved = resolveMap(params, cache) && allResolved;
        allResolved = resolveMap(postBody, cache) && allResolved;
        return allResolved;
    }

    /**
     * Fetches the page until one fetch gives values; those are kept and returned on later calls.
     */
    public HashMap getResults() {
        if (results != null && results.size() > 0)
            return results;

        HashMap values = new HashMap(10);
        WebPageResult wpr = fetch();
        if (wpr != null && wpr.succeeded && sourceHttp.provides != null) {
            for (String key : sourceHttp.provides.keySet()) {
                String field = sourceHttp.provides.get(key);
                String value = field == null ? null : wpr.get(field);
                if (value != null)
                    values.put(key, value);
            }
        }
        if (values.size() > 0) {
            results = values;
            resolved = true;
        }
        return values;
    }

    private String header(String name) {
        if (params != null)
            for (Object key : params.keySet())
                if (name.equalsIgnoreCase((String) key))
                    return (String) params.get(key);
        return null;
    }

    /**
     * GET, or POST when the rule has a post body. Without followRedirects a 3xx answer gives its
     * Location as the matched url. Returns null on a network error.
     */
    private WebPageResult fetch() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(source).openConnection();
            conn.setInstanceFollowRedirects(sourceHttp.followRedirects);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (params != null)
                for (Object key : params.keySet())
                    conn.setRequestProperty((String) key, (String) params.get(key));
            if (postBody != null) {
                byte[] body = AppUtils.toQueryString(postBody).getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                if (header("Content-Type") == null)
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int status = conn.getResponseCode();
            String matched = conn.getURL().toString();
            String html = null;
            if (status >= 300 && status < 400 && conn.getHeaderField("Location") != null)
                matched = new URL(conn.getURL(), conn.getHeaderField("Location")).toString();
            else if (status < 400)
                html = AppUtils.readTextStream(conn.getInputStream(), 1024);

            String cookies = null;
            List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
            if (setCookies != null) {
                StringBuilder sb = new StringBuilder();
                for (String c : setCookies) {
                    if (sb.length() > 0)
                        sb.append("; ");
                    sb.append(c.split(";", 2)[0]);
                }
                cookies = sb.toString();
            }

            return new WebPageResult(source, status < 400, matched, source, html, conn.getContentType(), null,
                    html, cookies, cookies, header("Cookie"), header("Referer"), header("User-Agent"));
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
