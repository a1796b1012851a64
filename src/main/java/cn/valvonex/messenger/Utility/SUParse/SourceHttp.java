/*
 * Describes one HTTP request of a parse chain: the goal it fills, the URL, optional headers and
 * post body, the keys it provides, and whether redirects are followed.
 */
package cn.valvonex.messenger.Utility.SUParse;

import java.util.HashMap;

/**
 * A rule for fetching a web page (e.g. an URL) into context information.
 * 
 */
public class SourceHttp {

    /**
     * The interested context information.
     */
    public String goal;

    /**
     * The source url, may contain context parameters.
     */
    public String url = null;

    public HashMap<String, String> postBody = null;

    public HashMap<String, String> headers = null;

    public boolean followRedirects = true;

    public HashMap<String, String> provides;

    public SourceHttp(String targetResource,
            HashMap<String, String> dependentResource,
            String sourceUrl,
            HashMap<String, String> headers,
            HashMap<String, String> postBody) {
        // The five-argument form delegates with followRedirects set to true, so only the
        // six-argument constructor can turn redirects off.
        this(targetResource, dependentResource, sourceUrl, headers, postBody, true);
    }

    public SourceHttp(String targetResource,
            HashMap<String, String> dependentResource,
            String sourceUrl,
            HashMap<String, String> headers,
            HashMap<String, String> postBody,
            boolean followRedirects) {
        this.goal = targetResource;
        // provides is filled from the dependentResource argument, and the maps are kept as the
        // same objects the caller passed.
        this.provides = dependentResource;
        this.url = sourceUrl;
        this.headers = headers;
        this.postBody = postBody;
        this.followRedirects = followRedirects;
    }
}
