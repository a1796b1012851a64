/*
 * Fetches movie details on a thread pool and reports them to an Android Handler. loadMovieInfo
 * queues a task; the task calls fetchMovieInfo and sends a Message with the info text and a poster
 * URL. Ids starting with "tt" are read from the OMDb API. Other ids are fetched from URLs in parse
 * rules that are obtained through the context set by setContext, and a good result is also pushed
 * as a signed request. A one-entry cache, shared by pool threads and guarded by synchronizing on
 * the map, answers a repeat lookup of the latest success without any request.
 */
package cn.valvonex.messenger.Utility;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.util.AppUtils;
import app.util.HttpUtil;
import app.util.PrioritizedTask;

import cn.valvonex.streaminforetriever.SUParse.ParseConfig;
import cn.valvonex.streaminforetriever.SUParse.ParseRule;
import cn.valvonex.streaminforetriever.SUParse.SiteSources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class MovieInfoLoader {
    private static MovieInfoLoader instance;
    /**
     * The queue is unbounded, so at most the 5 core threads run and the other tasks wait. Every
     * task compares equal, so no task is given priority.
     */
    private final ThreadPoolExecutor asyncTasks = new ThreadPoolExecutor(5, 10, 1,
            TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
    /**
     * Stored by setContext and passed to ParseConfig.get. It is read only for ids not starting
     * with "tt".
     */
    private Context context = null;
    /**
     * Holds at most one movieId → {info, poster} entry.
     */
    private Map cache = new HashMap();

    public static MovieInfoLoader getInstance() {
        if (instance == null) {
            instance = new MovieInfoLoader();
        }
        return instance;
    }

    /**
     * Returns {info, poster}, either of which may be null. A lookup that yields no info is not
     * cached, so the next call tries again.
     */
    private String[] fetchMovieInfo(String movieId) {
        synchronized (cache) {
            if (cache.containsKey(movieId)) {
                return (String[]) cache.get(movieId);
            }
        }
        HttpUtil httpUtil = new HttpUtil();
        String info = null;
        // Any fetch error leaves info null.
        if (movieId.startsWith("tt")) {
            String omdbUrl = "https://www.omdbapi.com/?i=" + movieId + "&type=json&plot=simple&episode=0&lang=zh-CN&aka=simple&release=simple&business=0&tech=0";
            try {
                info = httpUtil.fetchString(Uri.parse(omdbUrl), null);
            } catch (Exception e) {
            }
        } else {
            ParseConfig parseConfig = ParseConfig.get(context);
            if (parseConfig != null) {
                ParseRule parseRules[] = parseConfig.getParseRules(SiteSources.douban.name());
                if (parseRules != null && parseRules.length > 0) {
                    Header headers[] = null;
                    // Rules are tried in order until one returns more than 100 characters. Rules
                    // whose sourceConsts lack "@su@" are skipped.
                    for (ParseRule parseRule : parseRules) {
                        Map sourceConsts = parseRule.sourceConsts;
                        if (sourceConsts != null && sourceConsts.containsKey("@su@")) {
                            String url = (String) sourceConsts.get("@su@");
                            ArrayList headerList = new ArrayList();
                            if (sourceConsts.containsKey("@sucookie@"))
                                headerList.add(new BasicHeader("Cookie", (String) sourceConsts.get("@sucookie@")));
                            if (sourceConsts.containsKey("@suref@"))
                                headerList.add(new BasicHeader("Referer", ((String) sourceConsts.get("@suref@")).replace("@mid@", movieId)));
                            if (sourceConsts.containsKey("@suua"))
                                headerList.add(new BasicHeader("User-Agent", (String) sourceConsts.get("@suua")));
                            // Each "Name: value" line adds a header, with one space after the
                            // colon dropped. Lines with nothing before ':' are ignored, and "X-A:"
                            // yields an empty value.
                            if (sourceConsts.containsKey("@suheaders")) {
                                String headerLines = (String) sourceConsts.get("@suheaders");
                                String[] lines = headerLines.split("\n");
                                for (String line : lines) {
                                    int pos = line.indexOf(":");
                                    if (pos > 0) {
                                        String value = pos + 1 < line.length() ? line.substring(pos + 1) : "";
                                        if (value.startsWith(" ")) value = value.substring(1);
                                        headerList.add(new BasicHeader(line.substring(0, pos), value));
                                    }
                                }
                            }
                            headers = headerList.size() > 0 ? (Header[]) headerList.toArray(new BasicHeader[0]) : null;
                            // A URL without "://" gets AppUtils.getHttpScheme() in front. Every
                            // "@mid@" is then replaced by the movie id, as in the Referer.
                            if (!url.contains("://")) {
                                url = AppUtils.getHttpScheme() + url;
                            }
                            String finalRequestUrl = url.replace("@mid@", movieId);
                            try {
                                info = httpUtil.fetchStringWithOptions(
                                        Uri.parse(finalRequestUrl),
                                        headers,
                                        true,
                                        5000);
                            } catch (Exception e) {
                            }
                            // A result longer than 100 characters is sent as a signed movieInfo
                            // write keyed by movie_id, and the loop stops. A shorter result lets
                            // the next rule run, but info keeps the last value fetched.
                            if (info != null && info.length() > 100) {
                                Map params = new HashMap() {{
                                    put("cmd", "movieInfo");
                                    put("op", "write");
                                    put("movie_id", movieId);
                                }};
                                params.put("info", info);
                                PushManager.getInstance().requestSigned(
                                        Uri.parse("https://service.example/push/api.php"),
                                        null, params, true, 30000, null);
                                break;
                            }
                        }
                    }
                }
            }
        }
        String poster = null;
        // For "tt" ids whose text lacks a "poster" key, the poster is taken from the IMDb title
        // page: the src of the first image after "> <img ".
        if (movieId.startsWith("tt") && info != null && info.indexOf("\"poster\":") < 0) {
            String imdbUrl = "http://www.imdb.com/title/" + movieId + "/";
            try {
                String html = httpUtil.fetchString(Uri.parse(imdbUrl), null);
                int p = html.indexOf("> <img ");
                if (p > 0) {
                    int s = html.indexOf("src=\"", p);
                    if (s > 0) {
                        s += 5;
                        int e = html.indexOf("\"", s);
                        if (e > 0) {
                            poster = html.substring(s, e);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        String[] tuple = new String[]{info, poster};
        // Clearing before the put keeps only the newest entry. An entry that another thread stored
        // meanwhile for this id is kept as it is.
        if (info != null) {
            synchronized (cache) {
                if (!cache.containsKey(movieId)) {
                    // Only the most recent entry is kept
                    cache.clear();
                    cache.put(movieId, tuple);
                }
            }
        }
        return tuple;
    }

    public boolean loadMovieInfo(String movieId, Handler callback) {
        PrioritizedTask task = new PrioritizedTask() {
            public int compareTo(Object other) {
                return 0;
            }

            public void run() {
                String[] values = fetchMovieInfo(movieId);
                // what is 1 when info is non-empty and 0 otherwise. The bundle carries both keys
                // even when their values are null.
                Message msg = Message.obtain(callback, values[0] != null && values[0].length() > 0 ? 1 : 0);
                Bundle data = new Bundle();
                data.putString("movieinfo", values[0]);
                data.putString("movieposter", values[1]);
                msg.setData(data);
                msg.sendToTarget();
            }
        };
        asyncTasks.execute(task);
        // Always true; results arrive only through the Handler.
        return true;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
