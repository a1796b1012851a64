/*
 * Records the outcome of loading a web page: the starting URL, a success flag, a key and date, and
 * a map of named string results such as the matched URL, HTML, cookies, referer and user agent.
 * get returns stored values only for the fixed "@...@" names, and also extracts one cookie from
 * one of the three cookie strings when asked with a "@cookie(name)", "@cookiematched(name)" or
 * "@cookieoriginal(name)" form. The Parcel form writes the four fields and then the whole map.
 */
package cn.valvonex.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;

import app.util.AppUtils;

public class WebPageResult implements Parcelable
{
	public String key;
	public String urlStarted;
	public boolean succeeded;
	public long date;

	/**
	 * Keyed by the KEY_RESULT_* names; values may be null, since the constructors store their
	 * arguments as given.
	 */
	private HashMap<String, String> mResults;

	public static final String KEY_RESULT_URL_MATCHED="@urlmatched@";
	public static final String KEY_RESULT_URL_ORIGINAL="@urlmatchedoriginal@";
	public static final String KEY_RESULT_HTML="@";
	public static final String KEY_RESULT_CONTENT_TYPE="@contenttype@";
	public static final String KEY_RESULT_CAPTCHA="@captcha@";
	public static final String KEY_RESULT_JSON="@json@";
	public static final String KEY_RESULT_COOKIE="@cookie@";
	public static final String KEY_RESULT_COOKIE_URL_MATCHED="@cookiematched@";
	public static final String KEY_RESULT_COOKIE_URL_ORIGINAL="@cookieoriginal@";
	public static final String KEY_RESULT_REFERER="@referer@";
	public static final String KEY_RESULT_USER_AGENT="@useragent@";

	public WebPageResult()
	{
		mResults=new HashMap<String, String>(12);
	}
	/**
	 * Fills only the matched URL, its cookies, referer and user agent; every other result reads as
	 * null.
	 */
	public WebPageResult(String url, boolean succeeded, String urlmatched, String cookies, String referer, String userAgent)
	{
		mResults=new HashMap<String, String>(12);
		this.urlStarted=url;
		this.succeeded=succeeded;
		mResults.put(KEY_RESULT_URL_MATCHED, urlmatched);
		mResults.put(KEY_RESULT_COOKIE_URL_MATCHED, cookies);
		mResults.put(KEY_RESULT_REFERER, referer);
		mResults.put(KEY_RESULT_USER_AGENT, userAgent);
	}

	public WebPageResult(String url, boolean succeeded, String urlmatched, String urlmatchedOriginal, String html, String contentType, String captcha, String json, String cookie, String cookiematched, String cookieoriginal, String referer, String userAgent)
	{
		mResults=new HashMap<String, String>(12);
		this.urlStarted=url;
		this.succeeded=succeeded;
		mResults.put(KEY_RESULT_URL_MATCHED, urlmatched);
		mResults.put(KEY_RESULT_URL_ORIGINAL, urlmatchedOriginal);
		mResults.put(KEY_RESULT_HTML, html);
		mResults.put(KEY_RESULT_CONTENT_TYPE, contentType);
		mResults.put(KEY_RESULT_CAPTCHA, captcha);
		mResults.put(KEY_RESULT_JSON, json);
		mResults.put(KEY_RESULT_COOKIE, cookie);
		mResults.put(KEY_RESULT_COOKIE_URL_MATCHED, cookiematched);
		mResults.put(KEY_RESULT_COOKIE_URL_ORIGINAL, cookieoriginal);
		mResults.put(KEY_RESULT_REFERER, referer);
		mResults.put(KEY_RESULT_USER_AGENT, userAgent);
	}

	public String get(String name)
	{
		// The name check ignores case but the map lookup uses the name as given, so only
		// exact-case names find stored values; a null name throws.
		if(name.equalsIgnoreCase(KEY_RESULT_URL_MATCHED)||
			name.equalsIgnoreCase(KEY_RESULT_URL_ORIGINAL) ||
			name.equalsIgnoreCase(KEY_RESULT_HTML) ||
			name.equalsIgnoreCase(KEY_RESULT_CONTENT_TYPE) ||
			name.equalsIgnoreCase(KEY_RESULT_CAPTCHA) ||
			name.equalsIgnoreCase(KEY_RESULT_JSON) ||
			name.equalsIgnoreCase(KEY_RESULT_COOKIE) ||
			name.equalsIgnoreCase(KEY_RESULT_COOKIE_URL_MATCHED) ||
			name.equalsIgnoreCase(KEY_RESULT_COOKIE_URL_ORIGINAL) ||
			name.equalsIgnoreCase(KEY_RESULT_REFERER) ||
			name.equalsIgnoreCase(KEY_RESULT_USER_AGENT))
			return mResults.get(name);

		// "@cookie(" is 8 characters and the last character is dropped, so "@cookie(sid)" asks for
		// "sid"; the other two branches do the same with 15 and 16. The prefixes differ at their
		// eighth character, so the branch order does not matter.
		if(name.startsWith("@cookie("))
		{
			String key=name.substring(8, name.length()-1);
			String s=mResults.get(KEY_RESULT_COOKIE);
			// The stored string is split on ";" with no trimming; when it is null the method falls
			// through to return null.
			if(s!=null) return AppUtils.findCookie(Arrays.asList(s.split(";")), key);
		}
		else if(name.startsWith("@cookiematched("))
		{
			String key=name.substring(15, name.length()-1);
			String s=mResults.get(KEY_RESULT_COOKIE_URL_MATCHED);
			if(s!=null) return AppUtils.findCookie(Arrays.asList(s.split(";")), key);
		}
		else if(name.startsWith("@cookieoriginal("))
		{
			String key=name.substring(16, name.length()-1);
			String s=mResults.get(KEY_RESULT_COOKIE_URL_ORIGINAL);
			if(s!=null) return AppUtils.findCookie(Arrays.asList(s.split(";")), key);
		}
		return null;
	}

	public String getStreamUrl()
	{
		return get(KEY_RESULT_URL_MATCHED);
	}

	public String getStreamUrlCookie()
	{
		return get(KEY_RESULT_COOKIE_URL_MATCHED);
	}

	public String getStreamUrlReferer()
	{
		return get(KEY_RESULT_REFERER);
	}

	public String getUserAgent()
	{
		return get(KEY_RESULT_USER_AGENT);
	}

	/**
	 * Any name can be stored, but get returns values only under the fixed names, so other names
	 * are kept in the map and parceled yet not readable through get.
	 */
	public void setResultValue(String name, String value)
	{
		mResults.put(name, value);
	}

	public void setStreamUrl(String value)
	{
		setResultValue(KEY_RESULT_URL_MATCHED, value);
	}

	public void setUserAgent(String value)
	{
		setResultValue(KEY_RESULT_USER_AGENT, value);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@SuppressWarnings("all")
	private void readFromParcel(Parcel src)
	{
		key=src.readString();
		urlStarted=src.readString();
		// The flag travels as an int, 1 for true and anything else for false.
		succeeded=src.readInt()==1;
		date=src.readLong();
		// Read order matches writeToParcel exactly; the map is rebuilt with the String class
		// loader.
		mResults=(HashMap<String,String>)src.readHashMap(String.class.getClassLoader());
	}

	/*
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(key);
		dest.writeString(urlStarted);
		dest.writeInt(succeeded?1:0);
		dest.writeLong(date);
		dest.writeMap(mResults);
	}

	public static final Parcelable.Creator<WebPageResult> CREATOR=new Parcelable.Creator<WebPageResult>()
	{
		@Override
		public WebPageResult createFromParcel(Parcel src)
        {
			WebPageResult result=new WebPageResult();
			result.readFromParcel(src);
			return result;
        }

		@Override
        public WebPageResult[] newArray(int size)
        {
	        return new WebPageResult[size];
        }
	};
}
