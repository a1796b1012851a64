/*
 * Performs HTTP requests over HttpURLConnection and wraps the replies in HttpResponse. The GET
 * helpers all funnel into requestFollowingRedirects, which handles 3xx replies itself by recursing
 * with a depth counter. On each hop it passes headers through redirectHeaders, which drops
 * credential headers when a hop changes host or falls from https to http. The fetch helpers reduce
 * the result to its text, and the POST helpers go through postBody, with postString requiring a
 * 200 reply. isResourceAvailable probes a URL with HEAD requests under its own redirect limit, and
 * checked exceptions escape undeclared via sneakyThrow.
 */
package app.util;

import android.net.Uri;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

/**
 * HTTP请求工具类
 */
public class HttpUtil {

    //校验资源
    public static boolean isResourceAvailable(Uri resource, boolean allowRedirect) {
        // Starts the probe at depth 0. The result is true only for a 200 or 206 HEAD reply with a
        // positive Content-Length, reached within the redirect limit.
        return isResourceAvailable(resource, allowRedirect, 0);
    }

    //校验资源 最多跟踪9次重定向
    private static boolean isResourceAvailable(Uri resource, boolean allowRedirect, int redirectDepth) {
        // No timeouts are set here, so the probe relies on the connection's default timeouts,
        // unlike the 30 second default in requestFollowingRedirects.
        HttpURLConnection urlConnection = null;
        try {
            //创建连接
            urlConnection = (HttpURLConnection) new URL(resource.toString()).openConnection();
            //是否重定向
            urlConnection.setInstanceFollowRedirects(allowRedirect);
            //设置请求方法
            urlConnection.setRequestMethod("HEAD");
            // 获取响应码
            int responseCode = urlConnection.getResponseCode();
            //重定向
            if (responseCode >= 300 && responseCode <= 307) {
                //重定向URL
                String redirectUrl = urlConnection.getHeaderField("Location");

                // Closes this hop's connection before recursing. A missing or empty Location, or a
                // tenth redirect, makes the resource count as unavailable.
                try {
                    urlConnection.disconnect();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }

                //跟踪重定向
                return redirectDepth < 9 && !(redirectUrl == null || redirectUrl.length() == 0) && isResourceAvailable(Uri.parse(redirectUrl), allowRedirect, redirectDepth + 1);
            }

            //成功
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                // getContentLength returns -1 when the reply has no Content-Length header, so a
                // missing length, or a declared length of 0, counts as unavailable.
                return urlConnection.getContentLength() > 0;
            }

            // Any other status, such as 404 or 500, reports the resource unavailable.
            return false;
        } catch (IOException e) {
            // A malformed URL (MalformedURLException is an IOException) or a network failure is
            // printed and reported as false instead of thrown.
            e.printStackTrace();
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    //可用的
    public static boolean isAvailable(String url) {
        // Follows redirects both inside the connection and by hand, after parsing the string with
        // Uri.parse.
        return isResourceAvailable(Uri.parse(url), true);
    }

    //通过请求头请求资源 允许重定向
    public HttpResponse request(Uri url, Header[] headers, boolean compress) {
        // Text request with redirects allowed, 30 second default timeouts and depth 0. It returns
        // null when requestFollowingRedirects gives up, and can throw IOException undeclared.
        return requestWithTimeout(url, headers, compress, true, 0, 0);
    }

    //通过请求头请求资源 设置允许重定向
    public HttpResponse requestResponse(Uri url, Header[] headers, boolean compress, boolean allowRedirect) {
        return requestWithTimeout(url, headers, compress, allowRedirect, 0, 0);
    }

    //通过请求头请求资源 设置允许重定向 设置连接超时时间
    public HttpResponse requestWithTimeout(Uri url, Header[] headers, boolean compress, boolean allowRedirect, int timeout, int redirectDepth) {
        // Always reads the body as text, so the byte-array path is reached only by calling
        // requestFollowingRedirects directly with asText false.
        return requestFollowingRedirects(url, headers, compress, true, allowRedirect, timeout, redirectDepth);
    }

    //处理请求重定向
    public HttpResponse requestFollowingRedirects(Uri url, Header[] headers, boolean compress, boolean asText, boolean allowRedirect, int timeout, int redirectDepth) {
        //最大重定向次数
        if (redirectDepth <= 9 && url != null && URLUtil.isNetworkUrl(url.toString())) {
            // Only http and https URLs pass URLUtil.isNetworkUrl. A relative Location such as
            // /next parses with no scheme, so a hop to it ends the chain with null.
            HttpResponse response = new HttpResponse();

            HttpURLConnection urlConnection = null;
            try {
                //创建新的连接
                urlConnection = (HttpURLConnection) new URL(url.toString()).openConnection();
                //是否重定向
                urlConnection.setInstanceFollowRedirects(allowRedirect);

                //超时
                urlConnection.setConnectTimeout(timeout > 0 ? timeout : 30000);
                // A timeout of 0 or below means 30000 ms for connect and for read. A timeout of
                // 5000 gives 5 seconds to each phase separately, not to the whole request.
                urlConnection.setReadTimeout(timeout > 0 ? timeout : 30000);

                //消息头
                if (headers != null) {
                    // Caller headers are sent again on every redirect hop, less the credential
                    // headers once a hop goes to another host or from https to http.
                    for (Header h : headers) {
                        // setRequestProperty replaces earlier values, so a repeated header name
                        // keeps only its last value. The Accept-Encoding set below overrides any
                        // value the caller gave.
                        urlConnection.setRequestProperty(h.getName(), h.getValue());
                    }
                }

                //压缩
                if (!compress) {
                    // When compress is false, the server is asked not to compress the body.
                    urlConnection.setRequestProperty("Accept-Encoding", "identity");
                }

                // 获取响应码
                long startTime = System.currentTimeMillis();
                // getResponseCode sends the request and waits for the status line. startTime is
                // taken just before it, so downloadTime covers waiting, reading the body and
                // collecting headers.
                int responseCode = urlConnection.getResponseCode();

                // Every code from 300 through 307 takes this branch. One without a Location header
                // yields null.
                if (responseCode >= 300 && responseCode <= 307) {
                    //重定向之后的URL
                    String redirectUrl = urlConnection.getHeaderField("Location");

                    try {
                        // The hop's connection is closed before the recursive call, so only one
                        // connection is open per hop. The finally block disconnects it again
                        // harmlessly.
                        urlConnection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //跟踪重定向的URL 凭据消息头不带到别的主机或明文http
                    return !(redirectUrl == null || redirectUrl.length() == 0) ? requestFollowingRedirects(Uri.parse(redirectUrl), redirectHeaders(url, Uri.parse(redirectUrl), headers), compress, asText, allowRedirect, timeout, redirectDepth + 1) : null;
                } else {
                    // Non-redirect statuses are recorded before the body is read.
                    response.setStatusCode(responseCode);
                    // Null when the reply sets no cookie, since Map.get finds no Set-Cookie entry.
                    response.setCookies(urlConnection.getHeaderFields().get("Set-Cookie"));
                    if (asText) {
                        // HttpURLConnection.getInputStream throws for status 400 and above, so
                        // error replies leave through the catch block as an IOException instead of
                        // as a response.
                        response.setText(AppUtils.readTextStream(urlConnection.getInputStream(), 1024));
                    } else {
                        // Binary mode keeps the raw bytes in data and leaves text null.
                        response.setData(AppUtils.readAllBytes(urlConnection.getInputStream()));
                    }

                    // Replaces the empty default map with the connection's name-to-values map,
                    // which getHeader joins.
                    response.setHeaders(urlConnection.getHeaderFields());
                    response.setContentType(urlConnection.getContentType());
                    // A partial answer gives the whole file's length, from its Content-Range.
                    response.setContentSize(AppUtils.getTotalLength(urlConnection));
                    response.setDownloadTime(System.currentTimeMillis() - startTime);
                }
            } catch (Throwable e) {
                // Rethrows the original Throwable unchanged, checked or not, although the method
                // declares no throws clause. Callers therefore see IOException and similar types
                // without wrapping.
                throw sneakyThrow(e);
            } finally {
                if (urlConnection != null) {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only on the non-redirect path, because the redirect branch returns from
            // inside the try.
            return response;
        } else {
            // A depth above 9, a null URL or a non-network URL yields null rather than an
            // exception.
            return null;
        }
    }

    //执行GET请求，读取响应字符串
    public String fetchStringWithTimeout(Uri url, int timeout) throws IOException {
        // Sends no headers, allows compression, and a timeout of 0 falls back to 30 seconds.
        return fetchStringWithOptions(url, null, true, timeout);
    }

    //执行GET请求 使用请求头
    public String fetchString(Uri url, Header[] headers) throws IOException {
        // Allows compression and uses the 30 second default timeouts.
        return fetchStringWithEncoding(url, headers, true);
    }

    //执行GET请求使用消息头和压缩
    public String fetchStringWithEncoding(Uri url, Header[] headers, boolean compress) throws IOException {
        // Timeout 0 selects the 30 second default in requestFollowingRedirects.
        return fetchStringWithOptions(url, headers, compress, 0);
    }

    //执行GET请求使用消息头和压缩
    public String fetchStringWithOptions(Uri url, Header[] headers, boolean compress, int timeout) throws IOException {
        // Redirects are always allowed here and the depth starts at 0.
        HttpResponse response = requestWithTimeout(url, headers, compress, true, timeout, 0);
        // A redirect without Location, a tenth redirect or a non-network URL gives no response.
        if (response == null) {
            throw new IOException("No response from " + url);
        }
        // Any status below 400 outside 300 to 307 returns its body text unchecked, because 4xx and
        // 5xx replies already threw while the body was read.
        return response.getText();
    }

    //发送内容给URL
    public HttpResponse postBody(Uri url, Header[] headers, String params, int timeout) {
        // Unlike the GET path, no redirects are handled by hand, and a timeout of 0 or below keeps
        // the connection's own defaults instead of 30 seconds. Only status, cookies, text and
        // content type are filled in.
        HttpResponse response = new HttpResponse();

        HttpURLConnection urlConnection = null;
        try {
            //创建新的连接
            urlConnection = (HttpURLConnection) new URL(url.toString()).openConnection();

            if (timeout > 0) {
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
            }

            if (headers != null) {
                for (Header h : headers) {
                    urlConnection.setRequestProperty(h.getName(), h.getValue());
                }
            }

            //输出
            urlConnection.setDoOutput(true);

            // The method must be set before getOutputStream or getResponseCode opens the
            // connection.
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);

            if (params != null) {
                // The body is encoded as UTF-8 before its length is taken, so the declared length
                // counts bytes: q=é is 3 characters but 4 bytes.
                byte[] paramBytes = params.getBytes("UTF8");

                //请求体
                urlConnection.setFixedLengthStreamingMode(paramBytes.length);
                // Set after the caller headers, so it replaces any Content-Type they gave. With
                // null params no body is sent and the caller's Content-Type stays.
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                //写流
                OutputStream outStream = null;
                try {
                    outStream = urlConnection.getOutputStream();
                    // Fixed-length streaming expects exactly paramBytes.length bytes, and they are
                    // written here in one call.
                    outStream.write(paramBytes);
                } finally {
                    if (outStream != null) {
                        try {
                            // A failed close is ignored, and the status is still read below.
                            outStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            //响应码
            response.setStatusCode(urlConnection.getResponseCode());
            //cookies
            response.setCookies(urlConnection.getHeaderFields().get("Set-Cookie"));
            //返回内容
            response.setText(AppUtils.readTextStream(urlConnection.getInputStream(), 1024));
            //类型
            response.setContentType(urlConnection.getContentType());
        } catch (Throwable e) {
            // Checked exceptions from writing or reading, including the IOException getInputStream
            // throws for 4xx and 5xx, escape undeclared.
            throw sneakyThrow(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return response;
    }

    //POST到URL返回响应字符串
    public String postString(Uri url, Header[] headers, String params, int timeout) {
        // postBody either returns a response or throws, so response is never null here.
        HttpResponse response = postBody(url, headers, params, timeout);

        int statusCode = response.getStatusCode();

        // Only exactly 200 passes, so 201 or 204 also fail. HttpResponseException is a checked
        // IOException subclass, hence the undeclared throw.
        if (statusCode != HttpURLConnection.HTTP_OK) {
            throw sneakyThrow(new HttpResponseException(statusCode, "Post failed" + "with result: " + response));
        }

        return response.getText();
    }

    //post到URL返回响应字符串
    public String postForm(Uri url, Header[] headers, Map form, int timeout) throws IOException {
        // AppUtils.toQueryString turns the map into the request body, which postBody sends with
        // the form-urlencoded UTF-8 Content-Type.
        return postString(url, headers, AppUtils.toQueryString(form), timeout);
    }

    //重定向到别的主机或从https到http时去掉凭据消息头
    private static Header[] redirectHeaders(Uri from, Uri to, Header[] headers) {
        // Headers pass through unchanged when the next hop has the same host, compared ignoring
        // case, and does not fall from https to http. Going from http to https on one host keeps
        // them all.
        if (headers == null || (from.getHost() != null && from.getHost().equalsIgnoreCase(to.getHost())
                && !("https".equalsIgnoreCase(from.getScheme()) && "http".equalsIgnoreCase(to.getScheme())))) {
            return headers;
        }
        List<Header> kept = new ArrayList<Header>();
        for (Header h : headers) {
            String name = h.getName();
            if (!"Authorization".equalsIgnoreCase(name) && !"Proxy-Authorization".equalsIgnoreCase(name)
                    && !"Cookie".equalsIgnoreCase(name) && !"Cookie2".equalsIgnoreCase(name)) {
                kept.add(h);
            }
        }
        return kept.toArray(new Header[0]);
    }

    //抛出未声明的受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so it never fails and the original Throwable is
        // thrown as is. Callers write throw sneakyThrow(e) so the compiler sees that path end.
        throw (T) thrown;
    }
}
