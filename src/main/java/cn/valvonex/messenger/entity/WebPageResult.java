/*
 * Holds the result of parsing a web page as a string map under fixed @-keys, together with a key,
 * the start URL, a success flag and a timestamp, and carries all of it through an Android Parcel.
 * The constructors fill the map, get reads it back and can pick single cookies out of the three
 * cookie strings, and the setters write to it. writeToParcel and readFromParcel must keep the same
 * field order.
 */
package cn.valvonex.messenger.entity;

import android.os.Parcel;
import android.os.Parcelable;

import cn.valvonex.messenger.Utility.ConfigPrefs;

import java.util.Arrays;
import java.util.HashMap;

/**
 * A convenience wrapper of web page parse result.
 * can serve as a key-value lookup for parsed entities. 
 * also contains information from the caller.
 * 
 */
public class WebPageResult implements Parcelable {

	/**
	 * The map is keyed by the KEY_RESULT_ constants or by any key given to setResultValue. Values
	 * may be null, because the constructors store their arguments as given.
	 */
	private HashMap<String, String> mResults = new HashMap<String, String>(12);

	public WebPageResult() {

    }

    /**
     * A convenience constructor.
     */
    public WebPageResult(String localKey, boolean succeeded, String strm,
                         String stream_cookie, String refPageUrl, String useragent) {
        // This constructor sets only four map entries, so get returns null for every other key.
        this.urlStarted = localKey;
        this.succeeded = succeeded;
        mResults.put(KEY_RESULT_URL_MATCHED, strm);
        mResults.put(KEY_RESULT_COOKIE_URL_MATCHED, stream_cookie);
        mResults.put(KEY_RESULT_REFERER, refPageUrl);
        mResults.put(KEY_RESULT_USER_AGENT, useragent);
    }

    /**
     * A convenience constructor.
     */
    public WebPageResult(String localKey, boolean succeeded, String strm, String strmOriginal, String html,
            String contentType, String urlCaptcha, String json, String stream_cookie_common, String stream_cookie,
            String stream_cookie_related, String refPageUrl, String useragent) {
        this.urlStarted = localKey;
        this.succeeded = succeeded;
        mResults.put(KEY_RESULT_URL_MATCHED, strm);
        mResults.put(KEY_RESULT_URL_ORIGINAL, strmOriginal);
        mResults.put(KEY_RESULT_HTML, html);
        mResults.put(KEY_RESULT_CONTENT_TYPE, contentType);
        mResults.put(KEY_RESULT_CAPTCHA, urlCaptcha);
        mResults.put(KEY_RESULT_JSON, json);
        // Three cookie strings are kept apart: the common one, one for the matched stream URL and
        // one for the original URL. get reads single cookies from each through its own prefix.
        mResults.put(KEY_RESULT_COOKIE, stream_cookie_common);
        mResults.put(KEY_RESULT_COOKIE_URL_MATCHED, stream_cookie);
        mResults.put(KEY_RESULT_COOKIE_URL_ORIGINAL, stream_cookie_related);
        mResults.put(KEY_RESULT_REFERER, refPageUrl);
        mResults.put(KEY_RESULT_USER_AGENT, useragent);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: key, urlStarted, succeeded
     * as 1 or 0, date, then the map. Changing one side alone breaks unparcelling. The map is
     * replaced by the one read from the parcel.
     */
    final void readFromParcel(Parcel in) {
        this.key = in.readString();
        this.urlStarted = in.readString();
        this.succeeded = in.readInt() == 1;
        this.date = in.readLong();
        mResults = in.readHashMap(String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

	/**
	 * Looks up a result value; "@cookie(name)", "@cookiematched(name)" and
	 * "@cookieoriginal(name)" look up a single cookie of the respective cookie string.
	 */
	public String get(String key) {
		// The check ignores case, but the lookup uses the key exactly as passed. key must be
		// non-null. Any other key returns null, even one stored through setResultValue, unless it
		// is one of the cookie forms.
		if (key.equalsIgnoreCase(KEY_RESULT_URL_MATCHED) || key.equalsIgnoreCase(KEY_RESULT_URL_ORIGINAL)
				|| key.equalsIgnoreCase(KEY_RESULT_HTML) || key.equalsIgnoreCase(KEY_RESULT_CONTENT_TYPE)
				|| key.equalsIgnoreCase(KEY_RESULT_CAPTCHA) || key.equalsIgnoreCase(KEY_RESULT_JSON)
				|| key.equalsIgnoreCase(KEY_RESULT_COOKIE) || key.equalsIgnoreCase(KEY_RESULT_COOKIE_URL_MATCHED)
				|| key.equalsIgnoreCase(KEY_RESULT_COOKIE_URL_ORIGINAL) || key.equalsIgnoreCase(KEY_RESULT_REFERER)
				|| key.equalsIgnoreCase(KEY_RESULT_USER_AGENT)) {
			return mResults.get(key);
		} else {
			final String prefix = "@cookie(";
			if (key.startsWith(prefix)) {
				// The name lies between the prefix and the last character, which is dropped:
				// "@cookie(sid)" gives "sid". "@cookiematched(" does not start with "@cookie(", so
				// the three prefixes never overlap.
				String cookieName = key.substring(prefix.length(), key.length() - 1);
				String cookie = mResults.get(KEY_RESULT_COOKIE);
				if (cookie != null) {
					// The string is split on ';' only, so the pieces keep any spaces, and they are
					// passed with the name to ConfigPrefs.findCookie. A missing cookie string
					// gives null.
					final String[] kv = cookie.split(";");
					return ConfigPrefs.findCookie(Arrays.asList(kv), cookieName);
				}
				return null;
			}
			final String prefixM = "@cookiematched(";
			if (key.startsWith(prefixM)) {
				String cookieName = key.substring(prefixM.length(), key.length() - 1);
				String cookie = mResults.get(KEY_RESULT_COOKIE_URL_MATCHED);
				if (cookie != null) {
					final String[] kv = cookie.split(";");
					return ConfigPrefs.findCookie(Arrays.asList(kv), cookieName);
				}
				return null;
			}
			final String prefixO = "@cookieoriginal(";
			if (key.startsWith(prefixO)) {
				String cookieName = key.substring(prefixO.length(), key.length() - 1);
				String cookie = mResults.get(KEY_RESULT_COOKIE_URL_ORIGINAL);
				if (cookie != null) {
					final String[] kv = cookie.split(";");
					return ConfigPrefs.findCookie(Arrays.asList(kv), cookieName);
				}
				return null;
			}
			return null;
		}
	}

	/**
	 * These getters go through get with fixed keys, so they return null for an entry that was
	 * never set.
	 */
	public String getStreamUrl() {
		return get(KEY_RESULT_URL_MATCHED);
	}

	public String getStreamUrlCookie() {
		return get(KEY_RESULT_COOKIE_URL_MATCHED);
	}

	public String getStreamUrlReferer() {
		return get(KEY_RESULT_REFERER);
	}

	public String getUserAgent() {
		return get(KEY_RESULT_USER_AGENT);
	}

    /**
     * Stores under any key and replaces an earlier value. Only the fixed keys can be read back
     * through get.
     */
    public void setResultValue(String key, String capt) {
        mResults.put(key, capt);
    }

	/**
	 * A convenience method.
	 * 
	 * @param url
	 */
	public void setStreamUrl(String url) {
		setResultValue(KEY_RESULT_URL_MATCHED, url);
	}

	/**
	 * A convenience method.
	 * 
	 * @param ua
	 */
	public void setUserAgent(String ua) {
		setResultValue(KEY_RESULT_USER_AGENT, ua);
	}

    public static final String KEY_RESULT_URL_MATCHED = "@urlmatched@";
    public static final String KEY_RESULT_URL_ORIGINAL = "@urlmatchedoriginal@";
    /**
     * The HTML body is stored under the bare "@" key. get compares this key whole, not as a
     * prefix.
     */
    public static final String KEY_RESULT_HTML = "@";
    public static final String KEY_RESULT_JSON = "@json@";
    public static final String KEY_RESULT_CONTENT_TYPE = "@contenttype@";
    public static final String KEY_RESULT_CAPTCHA = "@captcha@";
    public static final String KEY_RESULT_COOKIE = "@cookie@";
    public static final String KEY_RESULT_COOKIE_URL_MATCHED = "@cookiematched@";
    public static final String KEY_RESULT_COOKIE_URL_ORIGINAL = "@cookieoriginal@";
    public static final String KEY_RESULT_REFERER = "@referer@";
    public static final String KEY_RESULT_USER_AGENT = "@useragent@";

	public String key;
	public String urlStarted;
	public boolean succeeded;
	/**
	 * key, urlStarted, succeeded and date live outside the map and are parcelled as separate
	 * fields. urlStarted comes from the constructors' localKey argument.
	 */
	public long date;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(urlStarted);
        dest.writeInt(succeeded ? 1 : 0);
        dest.writeLong(date);
        dest.writeMap(mResults);
    }

    /**
     * The Android Parcelable contract needs this static CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<WebPageResult> CREATOR = new WebPageResultCreator();
}
