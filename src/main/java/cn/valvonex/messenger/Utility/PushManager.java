/*
 * Sends share and device-registration requests to a push server, and runs general GET or POST
 * requests off the calling thread. Share requests, and signed requests, append a hash field:
 * AppUtils.sha1String of the query string plus a fixed suffix. Work goes to one shared executor as
 * PrioritizedTask objects. Results reach callers as Handler messages, with what 1 for success and
 * 0 for failure. registerDevice records each outcome through PushSettings, which
 * PushSettings.registerIfDue reads to decide when to register again.
 */
package cn.valvonex.messenger.Utility;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;

import app.util.AppUtils;
import app.util.HttpUtil;
import app.util.PrioritizedTask;
import cn.valvonex.common.entity.VideoRecord;
import android.text.TextUtils;

public class PushManager
{
	private static PushManager instance = null;
	final private ThreadPoolExecutor executor;
	private Context context = null;
	
	/**
	 * Lazily creates the single shared instance on first call; that instance owns the executor
	 * below.
	 */
	public static PushManager getInstance()
	{
		if(instance == null){
			instance = new PushManager();
		}
		return instance;
	}
	
	public PushManager()
	{
		// The PriorityBlockingQueue is unbounded, so the pool never grows past its five core
		// threads: extra threads start only when the queue refuses a task. The queue needs
		// Comparable tasks, which PrioritizedTask provides through compareTo.
		executor = new ThreadPoolExecutor(5, 10, 1, TimeUnit.SECONDS, new PriorityBlockingQueue());
	}
	
	/**
	 * Runs on the caller's thread; shareVideo calls it from a pooled worker. It returns true once
	 * the POST finishes without an exception, without reading the response, and false on any
	 * exception.
	 */
	private boolean sendShare(String mediaName, String channelName, String mid, String title, String imageUrl, int newNumber, int duration, int category, int tag, String streamUrl, String programName, String programImageUrl, String programId)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("cmd", "share");
		params.put("m", mediaName);
		params.put("s", channelName);
		params.put("id", mid);
		params.put("t", title);
		params.put("l", String.valueOf(duration));
		params.put("n", String.valueOf(newNumber));
		params.put("i", imageUrl == null ? "" : imageUrl);
		params.put("su", streamUrl == null ? "" : streamUrl);
		params.put("f", String.valueOf(tag));
		params.put("c", String.valueOf(category));
		params.put("pn", programName == null ? "" : programName);
		params.put("pi", programImageUrl == null ? "" : programImageUrl);
		params.put("pc", programId == null ? "" : programId);		
		String queryString = AppUtils.toQueryString(params);
		// The hash covers the whole encoded query, so a parameter added after this line would be
		// sent outside the signature.
		String hash = AppUtils.sha1String(queryString + "SIGNING_SALT_PLACEHOLDER");
		queryString += "&hash=" + hash;
		HttpUtil httpUtil = new HttpUtil();
		try{
			httpUtil.postString(Uri.parse("https://push.example/push/api.php"), null, queryString, 30000);
			return true;
		}
		catch(Exception e){
			return false;
		}
	}
	
	private void registerDevice(final Context context, final String gcmid, final String subscription, final String channels, final String userid, final int ver, final boolean echo, final boolean isGX)
	{
		try
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("regId", gcmid == null ? "" : gcmid);
			params.put("codes", channels);
			params.put("clientId", userid == null ? "" : userid);
			params.put("ver", String.valueOf(ver));	
			params.put("model", String.valueOf(Build.MODEL));
			if (echo) {
				params.put("echo", isGX ? "gx" : "gcm");
			}
			// The registration name gets a trailing "." when isSupportedApp is false, so the same
			// subscription string is sent in two forms depending on which packages are installed.
			if (PushSettings.isSupportedApp(context)) {
				params.put("name", subscription);
			} else {
				params.put("name", subscription + ".");
			}
			HttpUtil httpUtil = new HttpUtil();	
			httpUtil.postForm(Uri.parse("https://push.example/register/register.php"), null, params, 30000);
			// Only registrations that carry a user id refresh the timestamp that registerIfDue
			// compares against its one-hour limit.
			if(userid != null && userid.length() > 0)
			{
				PushSettings.setThirdPartyPostTime(context, System.currentTimeMillis());
			}
			
			// The pending flag is cleared only after a successful post, so a failed attempt leaves
			// it set and the next registerIfDue call retries.
			PushSettings.setSubscribePending(context, false);
		}
		catch(IOException e)
		{
			// The failure time is recorded only while the device is online, so an offline failure
			// does not start registerIfDue's one-minute wait.
			if(AppUtils.isNetworkConnected(context))  // Network connected, push server error.
			{
				PushSettings.setPushServerFailedTime(context, System.currentTimeMillis());
			}
		}
	}
	
	public void get(Uri uri, Header[] headers, final Handler handler)
	{
		requestAsync(uri, headers, null, 30000, handler);
	}
	
	public void requestAsync(final Uri uri, final Header[] headers, final String postBody, final int timeout, final Handler handler)
	{
		PrioritizedTask worker = new PrioritizedTask()
		{
			@Override
			public void run() {
				String response = null;
				HttpUtil httpUtil = new HttpUtil();
				try {
					// A null body selects fetchString, which is not given the timeout. Any other
					// body, even an empty one, is posted with the timeout.
					if (postBody == null) {
						response = httpUtil.fetchString(uri, headers);
					} else {
						response = httpUtil.postString(uri, headers, postBody, timeout);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (handler != null) {
					Message msg;
					// A null response (including one left null by an IOException above) and an
					// empty response both become what 0. Only what 1 carries the body, under
					// "result_content".
					if (TextUtils.isEmpty(response)) {
						msg = Message.obtain(handler, 0);
					} else {
						msg = Message.obtain(handler, 1);
						Bundle bundle = new Bundle();
						bundle.putString("result_content", response);
						msg.setData(bundle);
					}
					msg.sendToTarget();
				}
			}
			
			@Override
			public int compareTo(Object another) {
				return 0;
			}
		};
		executor.execute(worker);
	}
	
	
	public void requestSigned(Uri uri, Header[] headers, final Map params, final boolean signed, final int timeout, final Handler handler)
	{
		String query = AppUtils.toQueryString(params);
		// Uses the same hash scheme as sendShare. When signed is false, the plain query is sent as
		// it is.
		if (signed) {
			String hash = AppUtils.sha1String(query + "SIGNING_SALT_PLACEHOLDER");
			query += "&hash=" + hash;
		}
		requestAsync(uri, headers, query, timeout, handler);
	}
	
	public void shareVideo(final Handler handler, final VideoRecord video, final String mediaName, final String imageUrl, final String programName, final String programImageUrl, final String programId)
	{
		PrioritizedTask worker = new PrioritizedTask()
		{
			@Override
			public void run() {
				// VideoRecord fields map to share parameters by position: sourceId is the channel,
				// displayOrder the new number, length the duration, count the category and feature
				// the tag.
				boolean success = sendShare(
						mediaName, 
						video.sourceId, 
						video.videoId, 
						video.title, 
						imageUrl, 
						video.displayOrder, 
						video.length, 
						video.count,
						video.feature,
						video.getSecondStreamUrl(), 
						programName, 
						programImageUrl, 
						programId);
				Message msg = Message.obtain(handler, success ? 1 : 0);
				Bundle bundle = new Bundle();
				// The ids tell the receiver which video the result belongs to, since shares run on
				// pool threads and can finish in any order.
				bundle.putString("videoid", video.videoId);
				bundle.putString("sourceid", video.sourceId);
				msg.setData(bundle);
				msg.sendToTarget();
			}
			
			@Override
			public int compareTo(Object another) {
				return 0;
			}
		};
		executor.execute(worker);
	}
	
	public void register(final Context context, final String gcmid, final String subscription, final String channels, final String userid, final int ver, final boolean echo, final boolean isGX)
	{
		// A call with neither a user id nor a registration id is dropped. registerIfDue always
		// passes a null registration id, so it depends on the user id here.
		if((userid == null || userid.length() == 0)	&& (gcmid == null || gcmid.length() == 0)) return;
		
		// On the main thread the network call is queued to the pool, because Android rejects
		// network access there. On any other thread it runs inline and blocks that thread until
		// the post ends.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			PrioritizedTask worker = new PrioritizedTask()
			{
				@Override
				public void run()
				{
					registerDevice(context, gcmid, subscription, channels, userid, ver, echo, isGX);
				}
				
				@Override
				public int compareTo(Object another)
				{
					return 0;
				}
			};
			executor.execute(worker);
		} else {
			registerDevice(context, gcmid, subscription, channels, userid, ver, echo, isGX);
		}
	}
}
