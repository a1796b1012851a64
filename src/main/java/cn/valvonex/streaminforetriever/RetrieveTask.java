/*
 * Runs on StreamRetriever's executor to resolve one video id for one source. For captcha sources
 * it first looks for a cached result under id@sourceId that is under an hour old and probes it
 * with isStreamValid. A good cached result is sent straight back; a failed one is deleted.
 * Otherwise the task asks the parser for the stream and hands the reply to a ResultHandler on the
 * main looper.
 */
package cn.valvonex.streaminforetriever;

import android.os.Handler;
import android.os.Looper;

import app.util.PrioritizedTask;

import cn.valvonex.common.entity.WebPageResult;

class RetrieveTask extends PrioritizedTask
{
	final StreamRetriever owner;
	final String id;
	final String sourceId;
	final String streamTitle;
	final String initPlaybackTime;
	final String movieGuid;
	final boolean software;
	final Handler handler;
	final String uid;
	final String fallbackUrl;

	RetrieveTask(StreamRetriever owner, String id, String sourceId, Handler handler, String streamTitle, String curPlayTime, String movieGuid, boolean software, String uid, String fallbackUrl)

	{
		this.owner = owner;
		this.id = id;
		this.sourceId = sourceId;
		this.handler = handler;
		this.streamTitle = streamTitle;
		this.initPlaybackTime = curPlayTime;
		this.movieGuid = movieGuid;
		this.software = software;
		this.uid = uid;
		this.fallbackUrl = fallbackUrl;
	}

	@Override
	public int compareTo(Object another)
	{
		// Every task compares equal, so the priority queue imposes no order among waiting tasks.
		return 0;
	}

	@Override
	public void run()
	{
		String uniqueKey = this.id + "@" + this.sourceId;
		WebPageResult historyResult;
		//使用用户填写的验证码时，要保存该网页最终可以使用的视频地址，这样可以加速下次查找。
		if (this.owner.getParser().hasCaptcha(this.sourceId))
		{
			historyResult = HistoryStore.getResult(this.owner.context, uniqueKey, 1.00f);
			if (historyResult != null)
			{
				if (this.owner.isStreamValid(historyResult))
				{
					this.owner.sendResult(this.handler, historyResult.getStreamUrl(), historyResult, this.streamTitle, this.initPlaybackTime, this.id, this.sourceId, this.movieGuid, this.software);
					return;
				}
				else
				{
					HistoryStore.removeResult(this.owner.context, uniqueKey);
				}
			}
		}
		this.owner.getParser().requestStream(this.sourceId, this.id, this.uid, this.owner.context, new ResultHandler(this, Looper.getMainLooper(), uniqueKey));
	}
}
