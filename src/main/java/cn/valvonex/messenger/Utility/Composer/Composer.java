package cn.valvonex.messenger.Utility.Composer;

import android.net.Uri;
import android.util.Base64;

import c.a.a.b.d;

import cn.valvonex.messenger.Utility.SUParse.UrlTemplate;
import cn.valvonex.messenger.Utility.HttpTextFetcher;

import com.google.a.k;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Composer, 从服务器拿到直播源.
 */
public class Composer {

    /**
     * Resolve the channel information to a playable URL
     * by requesting the flvxz server, may return null if parsing failed.
     *
     * @param urlTemplate
     *            the template in FlvxzUrl
     * @param keyValues
     *            a HashMap of key-value pairs, filled in the template
     * @return may return null if parsing failed.
     */
    public static String resolvePlayUrl(String urlTemplate, HashMap<String, String> keyValues) {
        // Stays null when the fetch gives no usable text or no entry passes the filter in
        // pickBestUrl.
        String result = null;
        String jsonString = resolveWithRetry(urlTemplate, keyValues);
        if (d.d(jsonString)) {
            try {
                final FlvInfo[] flvInfoList = new k().a(jsonString, FlvInfo[].class);
                result = pickBestUrl(flvInfoList);
            } catch (RuntimeException e) {
                // Text that is not the expected JSON leaves the result null.
            }
        }

        return result;
    }

    /**
     * Keeps the single-file mp4 or m3u8 entries, sorts them and returns the url of the first one.
     */
    private static String pickBestUrl(FlvInfo[] flvInfoList) {
        // A null or empty server list gives null, not an exception.
        if (flvInfoList == null || flvInfoList.length == 0) {
            return null;
        }
        ArrayList<FlvInfo> validFlvList = new ArrayList<FlvInfo>(flvInfoList.length);
        for (FlvInfo flvInfo: flvInfoList) {
            FlvFileInfo[] flvFiles = flvInfo.files;
            // Only media made of exactly one file qualify, because a single furl has to play the
            // whole media.
            if (flvFiles != null && flvFiles.length == 1) {
                if (flvFiles[0].ftype.equalsIgnoreCase("m3u8") || flvFiles[0].ftype.equalsIgnoreCase("mp4")) {
                    validFlvList.add(flvInfo);
                    // compareTo reads totalSize and quality, so both are set before sorting.
                    // Quality becomes lower-case and is never null.
                    flvInfo.totalSize = flvFiles[0].bytes;
                    flvInfo.quality = (flvInfo.quality == null ? "" : flvInfo.quality.toLowerCase());
                }
            }
        }
        if (validFlvList.size() > 1) {
            Collections.sort(validFlvList);
        }
        String playUrl = null;
        if (validFlvList.size() > 0) {
            // After sorting, the first entry is the preferred one.
            playUrl = validFlvList.get(0).files[0].furl;
        }
        return playUrl;
    }

    /**
     * Fills the template and fetches the resulting url, trying up to three times.
     */
    private static String resolveWithRetry(String urlTemplate, HashMap<String, String> keyValues) {
        if (keyValues != null && keyValues.containsKey("@vid@")) {
            String vid = keyValues.get("@vid@");
            if (vid.startsWith("http://") || vid.startsWith("https://")) {
                vid = Base64.encodeToString(vid.replaceFirst("://", ":##").getBytes(), Base64.DEFAULT);
                keyValues.put("@flvxzvid@", vid);
            }
        }
        final String url = UrlTemplate.fill(urlTemplate, keyValues);
        int iRetry = 0;
        String jsonString = null;

        // Allows at most three attempts and stops at the first response for which d.c is false.
        while (d.c(jsonString) && iRetry < 3) {
            if (iRetry != 0) {
                try {
                    // Waits 2345 ms before each retry but not before the first attempt. An
                    // interrupt only ends the wait early.
                    Thread.sleep(2345);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                HttpTextFetcher fetcher = new HttpTextFetcher();
                jsonString = fetcher.fetch(Uri.parse(url), null);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Counted in finally so that an attempt ending in IOException still uses up a try.
                iRetry++;
            }
        }
        return jsonString;
    }

}
