/*
 * Public entry point for turning a video id into a playable stream. retrieve queues a RetrieveTask
 * on a thread pool, and sendResult packs the outcome into a Message for the caller's handler. The
 * task and its ResultHandler share this object's SourceParser and context. A second path opens a
 * browser page and parks the caller's handler under the id until notifyHandlers gets a result
 * whose urlStarted matches. setContext has to come before tasks run, because tasks read the
 * context field for preferences and parser calls.
 */
package cn.valvonex.streaminforetriever;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;

import app.util.AppUtils;
import app.util.HttpResponse;
import app.util.HttpUtil;

import cn.valvonex.common.activity.BrowserActivity;
import cn.valvonex.common.entity.WebPageResult;
import cn.valvonex.streaminforetriever.SUParse.SourceParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;

/**
 * 对指定Id的视频进行分析，得到直接可服务的视频地址
 */
public class StreamRetriever
{
	/**
	 * One shared instance, created on the first getInstance call; the handler map, parser and pool
	 * all live on it.
	 */
	private static StreamRetriever instance;

	public static StreamRetriever getInstance()
	{
		if (instance == null)
		{
			instance = new StreamRetriever();
		}
		return instance;
	}

	private SourceParser parser = null;
	/**
	 * Five core threads feed from an unbounded priority queue. Because that queue never fills, the
	 * pool does not grow past five threads.
	 */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 10, 1, TimeUnit.SECONDS, new PriorityBlockingQueue());
	/**
	 * Maps a video id to the list of handlers waiting on the browser result for it. A repeat
	 * openBrowser with the same id adds another handler to the same list.
	 */
	private HashMap handlers = new HashMap();
	Context context = null;

	private void addHandler(String key, Handler h)
	{
		List l = (List) this.handlers.get(key);
		if (l == null)
		{
			l = new ArrayList(2);
			this.handlers.put(key, l);
		}
		l.add(h);
	}

	/**
	 * 将retrieve的结果设置到Bundle中，由msg发送到调用页面的handler中。
	 */
	final void sendResult(Handler handler, String streamUrl, WebPageResult result, String streamTitle, String initPlayTime, String id, String sourceId, String movieGuid, boolean software)
	{
		// what is 1 only for a non-empty stream URL, whatever the result object holds. The result
		// rides in msg.obj and the descriptive fields in the Bundle.
		int what = 0;//无效视频
		if (streamUrl != null && streamUrl.length() > 0)
		{
			what = 1;//有效视频
		}
		//what代表是否有有效视频
		Message msg = Message.obtain(handler, what, result);
		Bundle data = new Bundle();
		data.putString("streamtitle", streamTitle);
		data.putString("initplaybacktime", initPlayTime);
		data.putString("videoid", id);
		data.putString("sourceid", sourceId);
		data.putString("movieguid", movieGuid);
		data.putBoolean("software", software);
		msg.setData(data);
		msg.sendToTarget();
	}

	/**
	 * 检查结果中的视频流是否可直接使用。
	 *
	 * @param wpr 要判断的结果
	 * @return 结果的流是否能用
	 */
	final boolean isStreamValid(WebPageResult wpr)
	{
		String streamUrl = wpr.getStreamUrl();
		if (!URLUtil.isNetworkUrl(streamUrl))
		{
			return false;// 地址就不对
		}
		boolean isResultGood = false;
		// 取得Response并检查，请在子线程中使用httpclient才可靠
		ArrayList<Header> requestHeaders = new ArrayList<Header>();
		requestHeaders.add(new BasicHeader("Accept", "*/*"));
		String userAgent = wpr.getUserAgent();
		if (AppUtils.isEmptyText(userAgent))
		{
			userAgent = "AppleCoreMedia/1.0.0.11B554a (iPad; U; CPU OS 7_0_4 like Mac OS X; zh_cn)";
		}
		requestHeaders.add(new BasicHeader("User-Agent", userAgent));
		if (wpr.getStreamUrlCookie() != null)
		{
			requestHeaders.add(new BasicHeader("Cookie", wpr.getStreamUrlCookie()));
		}
		requestHeaders.add(new BasicHeader("Accept-Encoding", "identity"));
		// Asks for only the first two bytes, so the probe stays cheap and a playlist's leading #
		// is still visible.
		requestHeaders.add(new BasicHeader("Range", "bytes=0-1"));
		if (wpr.getStreamUrlReferer() != null)
		{
			requestHeaders.add(new BasicHeader("Referer", wpr.getStreamUrlReferer()));
		}
		try
		{
			HttpResponse response = new HttpUtil().request(Uri.parse(streamUrl), requestHeaders.toArray(new Header[]{}), true);
			if (response.getStatusCode() == HttpStatus.SC_OK || response.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT)
			{
				// A text or html content type fails at once. Otherwise the reply passes if its
				// content length is at least 2 × 1048576 = 2097152 bytes or its body starts with
				// #, the mark of a playlist.
				String contentType = response.getContentType();
				if (contentType.contains("text") || contentType.contains("html"))
				{
					isResultGood = false;
				}
				else
				{
					// 文件足够大，或是播放列表
					isResultGood = response.getContentLength() >= 2 * 1048576 || response.getText().startsWith("#");
				}
			}
		}
		catch (Exception e)
		{
			// Any failure of the request or of reading the reply counts as invalid.
			isResultGood = false;
		}
		return isResultGood;
	}

	public void openBrowser(Context ctx, String id, HashMap referWordsHash, String sourceId, String[] disableSubFrameHosts, String[] disableSubFrameHostKeywords, Handler selectHandler)
	{
		BrowserActivity.start(ctx, id, referWordsHash, sourceId, disableSubFrameHosts, disableSubFrameHostKeywords);
		this.addHandler(id, selectHandler);
	}

	public SourceParser getParser()
	{
		if (this.parser == null)
		{
			this.parser = new SourceParser();
		}
		return this.parser;
	}

	public void notifyHandlers(WebPageResult wpr)
	{
		// Every waiting handler gets what 1 with the result, whatever its stream URL, and is then
		// dropped.
		List l = (List) this.handlers.remove(wpr.urlStarted);
		if (l != null)
		{
			for (Iterator it = l.iterator(); it.hasNext(); )
			{
				Handler h = (Handler) it.next();
				h.obtainMessage(1, wpr).sendToTarget();
			}
		}
	}

	/**
	 * 入口函数
	 *
	 * @param fallbackUrl 直接可用的url
	 * @param curPlayTime 初始播放时间
	 */
	public void retrieve(String sourceId, String id, String streamTitle, String movieGuid, String fallbackUrl, String uid, String curPlayTime, boolean software, Handler handler)
	{
		RetrieveTask task = new RetrieveTask(this, id, sourceId, handler, streamTitle, curPlayTime, movieGuid, software, uid, fallbackUrl);
		this.executor.execute(task);
	}

	public void setContext(Context ctx)
	{
		this.context = ctx;
	}
}
