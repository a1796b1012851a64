package cn.valvonex.streaminforetriever;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.URLUtil;

import app.util.AppUtils;

import cn.valvonex.common.entity.WebPageResult;

/**
 * Runs on the looper it is given, which RetrieveTask makes the main looper. key has the form
 * id@sourceId and serves as the history key.
 */
class ResultHandler extends Handler
{
    final RetrieveTask outer;
    final String key;

    ResultHandler(RetrieveTask task, Looper theLooper, String uniqueKey)
    {
        super(theLooper);
        this.outer = task;
        this.key = uniqueKey;//id@sourceId
    }

    @Override
    public void handleMessage(Message msg)
    {
        WebPageResult wprData = (WebPageResult) msg.obj;//如果为null，说明根本没有视频源
        String streamUrl = null;
        // The parsed URL is used only for what 1 with a non-null result.
        if (msg.what == 1 && wprData != null)
        {
            streamUrl = wprData.getStreamUrl();//可用视频源
        }
        if (streamUrl == null || !URLUtil.isNetworkUrl(streamUrl))
        {
        	//没有可用的视频源，用传进来的url直接用
            if ("url".equals(this.outer.sourceId) || this.outer.fallbackUrl != null)
            {
                if (!AppUtils.isEmptyText(this.outer.fallbackUrl))
                {
                    streamUrl = this.outer.fallbackUrl;
                }
                else if (this.outer.id.startsWith("mp://"))
                {
                    streamUrl = this.outer.id.substring("mp://".length());
                }
            }
        }

        // Creates a blank result so the receiver gets an object whenever there is a URL.
        if (wprData == null && streamUrl != null)
        {
            //没有解析结果，但有可用地址
            wprData = new WebPageResult();
        }

        if (wprData != null)
        {
            wprData.setStreamUrl(streamUrl);
            // An existing user agent is kept; only a missing one gets the parser's player agent.
            if (wprData.getUserAgent() == null)
            {
                wprData.setUserAgent(this.outer.owner.getParser().getPlayerUserAgent(this.outer.sourceId, this.outer.owner.context));
            }
        }
        // Saves only for captcha sources, matching the history lookup in RetrieveTask.run.
        if (this.outer.owner.getParser().hasCaptcha(this.outer.sourceId) && wprData != null)
        {
            HistoryStore.saveResult(this.outer.owner.context, this.key, wprData);
        }
        StreamRetriever owner = this.outer.owner;
        owner.sendResult(this.outer.handler, streamUrl, wprData, this.outer.streamTitle, this.outer.initPlaybackTime, this.outer.id, this.outer.sourceId, this.outer.movieGuid, this.outer.software);
    }
}
