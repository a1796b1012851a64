/*
 * Keeps an in-memory cache of cover and photo image URLs for each movie, fetched page by page from
 * a remote movie API and shared through one lazily created instance. requestCovers and
 * requestPhotos build the page URL from the stored next start and send it with a fixed User-Agent
 * header. Their response handlers parse the JSON page and merge small and large URLs into ordered,
 * de-duplicated sets through addCovers or addPhotos. They then request the following page until
 * the total is reached. A missing large cover URL registers the caller's Handler and starts
 * loading more covers, and each cover response then messages every registered handler.
 */
package cn.valvonex.messenger.Utility;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoviePhotoLoader {
    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static final MoviePhotoLoader getInstance() {
        if (MoviePhotoLoader.instance == null) {
            MoviePhotoLoader.instance = new MoviePhotoLoader();
        }
        return instance;
    }

    /**
     * Parses one page of covers. nextStart stays -1 when the page is empty or start plus page size
     * reaches total; otherwise it points just past this page. Example: start 0 with 100 photos and
     * total 250 gives 100. Start 200 with 50 photos gives 250 >= 250, so -1 and paging ends.
     */
    private void onCoversResponse(String movieId, String result) {
        try {
            JSONObject responseObj = new JSONObject(result);
            int start = responseObj.getInt("start");
            int total = responseObj.getInt("total");
            JSONArray photos = responseObj.getJSONArray("photos");
            int nextStart = -1;
            if (photos != null) {
                if (!(photos.length() == 0 || photos.length() + start >= total)) {
                    nextStart = start + photos.length();
                }
            }
            // An empty page still goes through addCovers so that the -1 end marker is stored.
            if (photos == null || photos.length() <= 0) {
                this.addCovers(movieId, null, null, nextStart);
            } else {
                int count = photos.length();
                List<String> smallUrls = new ArrayList<String>(count);
                List<String> largeUrls = new ArrayList<String>(count);

                // Each entry must hold image.small.url and image.large.url. A missing key throws
                // JSONException, which abandons the whole page: none of its URLs or its next start
                // are stored, and no next page is requested.
                for(int i = 0; i < count; i++) {
                    JSONObject photoObj = photos.getJSONObject(i);
                    JSONObject imageObj = photoObj.getJSONObject("image");
                    smallUrls.add(imageObj.getJSONObject("small").getString("url"));
                    largeUrls.add(imageObj.getJSONObject("large").getString("url"));
                }
                this.addCovers(movieId, smallUrls, largeUrls, nextStart);
            }

            // Fetches the next page at once, so pages load in a chain until -1 is stored.
            // requestCovers sets the flag back to true for that new request.
            if (nextStart != -1) {
                this.setCoversLoading(movieId, false);
                this.requestCovers(movieId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same paging and parsing as onCoversResponse, storing through addPhotos and chaining
     * through requestPhotos.
     */
    private void onPhotosResponse(String movieId, String result) {
        try {
            JSONObject responseObj = new JSONObject(result);
            int start = responseObj.getInt("start");
            int total = responseObj.getInt("total");
            JSONArray photos = responseObj.getJSONArray("photos");
            int nextStart = -1;
            if (photos != null) {
                if (!(photos.length() == 0 || photos.length() + start >= total)) {
                    nextStart = start + photos.length();
                }
            }
            if (photos == null || photos.length() <= 0) {
                this.addPhotos(movieId, null, null, nextStart);
            } else {
                int count = photos.length();
                List<String> smallUrls = new ArrayList<String>(count);
                List<String> largeUrls = new ArrayList<String>(count);

                for(int i = 0; i < count; i++) {
                    JSONObject photoObj = photos.getJSONObject(i);
                    JSONObject imageObj = photoObj.getJSONObject("image");
                    smallUrls.add(imageObj.getJSONObject("small").getString("url"));
                    largeUrls.add(imageObj.getJSONObject("large").getString("url"));
                }
                this.addPhotos(movieId, smallUrls, largeUrls, nextStart);
            }

            if (nextStart != -1) {
                this.setPhotosLoading(movieId, false);
                this.requestPhotos(movieId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A stored -1 means all pages are loaded and nothing is sent. A movie with no entry yet gets
     * 0, the first page. The loading flag is set before sending so that loadMoreCovers skips
     * duplicate requests while this one is pending.
     */
    private void requestCovers(final String movieId) {
        final int start = this.getCoverNextStart(movieId);
        if (start == -1) {
            return;
        }
        this.setCoversLoading(movieId, true);
        String url = null;
        // The first page omits start; later pages pass it. Each page asks for 100 items.
        if (start == 0) {
            url = String.format("https://frodo.douban.com/api/v2/movie/%s/covers?count=100&channel=Douban&apiKey=YOUR_API_KEY", movieId);
        } else {
            url = String.format("https://frodo.douban.com/api/v2/movie/%s/covers?start=%s&count=100&channel=Douban&apiKey=YOUR_API_KEY", movieId, String.valueOf(start));
        }
        PushManager.getInstance().get(Uri.parse(url), this.requestHeaders, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Cleared first, so a next page that the response requests stays marked as loading.
                MoviePhotoLoader.this.setCoversLoading(movieId, false);
                // The callback treats what == 1 as success and reads the response body from the
                // result_content bundle key.
                if (msg.what == 1) {
                    Bundle data = msg.getData();
                    MoviePhotoLoader.this.onCoversResponse(movieId, data.getString("result_content"));
                }

                // Handlers hear about every response, success or failure, after the page has been
                // stored.
                MoviePhotoLoader.this.notifyHandlers(msg.what == 1, movieId);
                return true;
            }
        }));
    }

    /**
     * Works like requestCovers but for photos, and its callback notifies no handlers.
     */
    private void requestPhotos(final String movieId) {
        int start = this.getPhotoNextStart(movieId);
        if (start == -1) {
            return;
        }
        this.setPhotosLoading(movieId, true);
        String url = null;
        if (start == 0) {
            url = String.format("https://frodo.douban.com/api/v2/movie/%s/photos?count=100&channel=Douban&apiKey=YOUR_API_KEY", movieId);
        } else {
            url = String.format("https://frodo.douban.com/api/v2/movie/%s/photos?start=%s&count=100&channel=Douban&apiKey=YOUR_API_KEY", movieId, String.valueOf(start));
        }

        PushManager.getInstance().get(Uri.parse(url), this.requestHeaders, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                MoviePhotoLoader.this.setPhotosLoading(movieId, false);
                if (msg.what == 1) {
                    Bundle data = msg.getData();
                    MoviePhotoLoader.this.onPhotosResponse(movieId, data.getString("result_content"));
                }
                return true;
            }
        }));
    }

    /**
     * Sends each registered handler what 1 for success or 0 for failure, with the movie id as obj.
     * Handlers stay registered until removeCallback.
     */
    private void notifyHandlers(boolean success, String movieId) {
        for (Handler h : this.callbackHandlers) {
            h.obtainMessage(success ? 1 : 0, movieId).sendToTarget();
        }
    }

    /**
     * Merges one page into the movie's entry, creating the entry if needed. nextStart is stored
     * even when both lists are null. LinkedHashSet drops URLs already seen and keeps first-seen
     * order, so existing indexes stay valid. When a set grows, its cached array is dropped and
     * rebuilt on the next read. Returns true only if some set gained a URL; a null movieId stores
     * nothing and returns false.
     */
    public boolean addCovers(String movieId, List<String> smallUrls, List<String> largeUrls, int nextStart) {
        if (movieId == null) {
            return false;
        }
        boolean isChanged = false;
        MoviePhotoLoader.MovieImageCache mi = (MoviePhotoLoader.MovieImageCache)this.cacheEntries.get(movieId);
        if (mi == null) {
            mi = new MoviePhotoLoader.MovieImageCache();
            this.cacheEntries.put(movieId, mi);
        }
        mi.coverNextStart = nextStart;
        if (smallUrls != null) {
            Set<String> smallSet = mi.coverSmall;
            if (smallSet == null) {
                smallSet = new LinkedHashSet<String>();
                mi.coverSmall = smallSet;
            }
            if (smallSet.addAll(smallUrls)) {
                mi.coverSmallUrls = null;
                isChanged = true;
            }
        }

        if (largeUrls != null) {
            Set<String> largeSet = mi.coverLarge;
            if (largeSet == null) {
                largeSet = new LinkedHashSet<String>();
                mi.coverLarge = largeSet;
            }
            if (largeSet.addAll(largeUrls)) {
                mi.coverLargeUrls = null;
                isChanged = true;
            }
        }
        return isChanged;
    }

    /**
     * Performs the same merge as addCovers, into the photo sets and photoNextStart.
     */
    public boolean addPhotos(String movieId, List<String> smallUrls, List<String> largeUrls, int nextStart) {
        if (movieId == null) {
            return false;
        }
        boolean isChanged = false;
        MoviePhotoLoader.MovieImageCache mi = (MoviePhotoLoader.MovieImageCache)this.cacheEntries.get(movieId);
        if (mi == null) {
            mi = new MoviePhotoLoader.MovieImageCache();
            this.cacheEntries.put(movieId, mi);
        }
        mi.photoNextStart = nextStart;
        if (smallUrls != null) {
            Set<String> smallSet = mi.photoSmall;
            if (smallSet == null) {
                smallSet = new LinkedHashSet<String>();
                mi.photoSmall = smallSet;
            }
            if (smallSet.addAll(smallUrls)) {
                mi.photoSmallUrls = null;
                isChanged = true;
            }
        }

        if (largeUrls != null) {
            Set<String> largeSet = mi.photoLarge;
            if (largeSet == null) {
                largeSet = new LinkedHashSet<String>();
                mi.photoLarge = largeSet;
            }
            if (largeSet.addAll(largeUrls)) {
                mi.photoLargeUrls = null;
                isChanged = true;
            }
        }
        return isChanged;
    }

    /**
     * The array snapshot of the set is built on first read and reused until addCovers grows the
     * set. On a miss with a callback, the handler is registered and more covers are requested.
     * Null is returned now, and the handler is told when a page arrives. Example: with 100 covers
     * cached, index 100 gives null and triggers the page starting at 100, unless loading is
     * pending or finished.
     */
    public String getCoverLargeUrl(String movieId, int index, Handler callback) {
        String url = null;
        MoviePhotoLoader.MovieImageCache mi = (MoviePhotoLoader.MovieImageCache)this.cacheEntries.get(movieId);
        if (mi != null) {
            String[] array = mi.coverLargeUrls;
            if (array == null) {
                Set<String> set = mi.coverLarge;
                if (set != null) {
                    array = set.toArray(new String[0]);
                    mi.coverLargeUrls = array;
                }
            }

            if (array != null && index >= 0 && index < array.length) {
                url = array[index];
            }
        }
        if (url == null && callback != null) {
            this.callbackHandlers.add(callback);
            this.loadMoreCovers(movieId);
        }
        return url;
    }

    /**
     * Looks up small photo URLs the same way getCoverLargeUrl looks up covers, but a miss only
     * returns null and starts no load.
     */
    public String getPhotoSmallUrl(String movieId, int index) {
        String url = null;
        MoviePhotoLoader.MovieImageCache mi = (MoviePhotoLoader.MovieImageCache)this.cacheEntries.get(movieId);
        if (mi != null) {
            String[] array = mi.photoSmallUrls;
            if (array == null) {
                Set<String> set = mi.photoSmall;
                if (set != null) {
                    array = set.toArray(new String[0]);
                    mi.photoSmallUrls = array;
                }
            }

            if (array != null) {
                if (index >= 0 && index < array.length) {
                    url = array[index];
                }
            }
        }

        return url;
    }


    /**
     * Returns 0 when there is no entry, so a new movie starts at the first page, and -1 once the
     * last page is stored.
     */
    public int getCoverNextStart(String movieId) {
        int start = 0;
        MoviePhotoLoader.MovieImageCache mi = (MoviePhotoLoader.MovieImageCache)this.cacheEntries.get(movieId);
        if (mi != null) {
            start = mi.coverNextStart;
        }

        return start;
    }

    public int getPhotoNextStart(String movieId) {
        int start = 0;
        MoviePhotoLoader.MovieImageCache mi = (MoviePhotoLoader.MovieImageCache)this.cacheEntries.get(movieId);
        if (mi != null) {
            start = mi.photoNextStart;
        }

        return start;
    }

    public boolean isCoversLoading(String movieId) {
        boolean loading = false;
        MoviePhotoLoader.MovieImageCache mi = (MoviePhotoLoader.MovieImageCache)this.cacheEntries.get(movieId);
        if (mi != null) {
            loading = mi.coversLoading;
        }

        return loading;
    }

    public boolean isPhotosLoading(String movieId) {
        boolean loading = false;
        MoviePhotoLoader.MovieImageCache mi = (MoviePhotoLoader.MovieImageCache)this.cacheEntries.get(movieId);
        if (mi != null) {
            loading = mi.photosLoading;
        }

        return loading;
    }

    /**
     * Sends a request only when pages remain and no cover request for this movie is pending. A
     * null movieId is ignored.
     */
    public void loadMoreCovers(String movieId) {
        if (movieId == null) {
            return;
        }
        int nextStart = this.getCoverNextStart(movieId);
        if (nextStart != -1 && !this.isCoversLoading(movieId)) {
            this.requestCovers(movieId);
        }
    }

    public void loadMorePhotos(String movieId) {
        if (movieId == null) {
            return;
        }
        int nextStart = this.getPhotoNextStart(movieId);
        if (nextStart != -1 && !this.isPhotosLoading(movieId)) {
            this.requestPhotos(movieId);
        }
    }

    /**
     * Creates the entry when it is missing, so the flag can be set before any page arrives.
     */
    public void setCoversLoading(String movieId, boolean loading) {
        if (movieId == null) {
            return;
        }
        MoviePhotoLoader.MovieImageCache mi = (MoviePhotoLoader.MovieImageCache)this.cacheEntries.get(movieId);
        if (mi == null) {
            mi = new MoviePhotoLoader.MovieImageCache();
            this.cacheEntries.put(movieId, mi);
        }
        mi.coversLoading = loading;
    }

    public void setPhotosLoading(String movieId, boolean loading) {
        if (movieId == null) {
            return;
        }
        MoviePhotoLoader.MovieImageCache mi = (MoviePhotoLoader.MovieImageCache)this.cacheEntries.get(movieId);
        if (mi == null) {
            mi = new MoviePhotoLoader.MovieImageCache();
            this.cacheEntries.put(movieId, mi);
        }
        mi.photosLoading = loading;
    }

    public void removeCallback(Handler h) {
        this.callbackHandlers.remove(h);
    }

    /**
     * Every request carries this single User-Agent header.
     */
    public MoviePhotoLoader() {
        this.requestHeaders[0] = new BasicHeader("User-Agent", "com.douban.frodo");
    }

    /**
     * Maps movie id to MovieImageCache. This class only adds entries and removes none.
     */
    private Map cacheEntries = new HashMap<>();
    private Header[] requestHeaders = new BasicHeader[1];
    /**
     * Because this is a set, registering the same handler twice keeps one copy.
     */
    private Set<Handler> callbackHandlers = new HashSet<>();
    private static MoviePhotoLoader instance = null;


    /**
     * Holds the state for one movie. The URL sets are created here, so they are non-null for every
     * entry. The arrays are index snapshots, rebuilt lazily after their set grows.
     */
    private class MovieImageCache {
        public Set<String> coverSmall;
        public Set<String> coverLarge;
        public Set<String> photoSmall;
        public Set<String> photoLarge;
        public String[] coverSmallUrls;
        public String[] coverLargeUrls;
        public String[] photoSmallUrls;
        public String[] photoLargeUrls;
        public int coverNextStart;
        public int photoNextStart;
        public boolean coversLoading;
        public boolean photosLoading;
        public MovieImageCache() {
            this.coverSmall = new LinkedHashSet<>();
            this.coverLarge = new LinkedHashSet<>();
            this.photoSmall = new LinkedHashSet<>();
            this.photoLarge = new LinkedHashSet<>();
            this.coverLargeUrls = this.coverSmallUrls = null;
            this.photoLargeUrls = this.photoSmallUrls = null;
            this.coversLoading = this.photosLoading = false;
            this.coverNextStart = this.photoNextStart = 0; //-1 ended, other start with next start
        }
    }
}
