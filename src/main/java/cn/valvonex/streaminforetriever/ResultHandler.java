/*
 * Receives the parser's outcome for one RetrieveTask on the looper it was built with and settles a
 * final stream URL. It then fills in defaults on the result, caches it for captcha sources, and
 * forwards it through StreamRetriever.sendResult to the task's caller handler. The cache key is
 * the task's id@sourceId string.
 */
package cn.valvonex.streaminforetriever;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.URLUtil;

import app.util.AppUtils;

import cn.valvonex.common.entity.WebPageResult;

class ResultHandler extends Handler
{
    final RetrieveTask task;
    final String key;

    ResultHandler(RetrieveTask task, Looper looper, String uniqueKey)
    {
        super(looper);
        this.task = task;
        this.key = uniqueKey;//id@sourceId
    }

    @Override
    public void handleMessage(Message msg)
    {
        WebPageResult wprData = (WebPageResult) msg.obj;//如果为null，说明根本没有视频源
        String streamUrl = null;
        if (msg.what == 1 && wprData != null)
        {
            streamUrl = wprData.getStreamUrl();//可用视频源
        }
        if (streamUrl == null || !URLUtil.isNetworkUrl(streamUrl))
        {
        	//没有可用的视频源，用传进来的url直接用
            if ("url".equals(this.task.sourceId) || this.task.fallbackUrl != null)
            {
                if (!AppUtils.isEmptyText(this.task.fallbackUrl))
                {
                    streamUrl = this.task.fallbackUrl;
                }
                else if (this.task.id.startsWith("mp://"))
                {
                    streamUrl = this.task.id.substring("mp://".length());
                }
            }
        }

        if (wprData == null && streamUrl != null)
        {
            //没有解析结果，但有可用地址
            wprData = new WebPageResult();
        }

        if (wprData != null)
        {
            wprData.setStreamUrl(streamUrl);
            if (wprData.getUserAgent() == null)
            {
                // The parser supplies a user agent only when the result has none, so one set by
                // the source is kept.
                wprData.setUserAgent(this.task.owner.getParser().getPlayerUserAgent(this.task.sourceId, this.task.owner.context));
            }
        }
        if (this.task.owner.getParser().hasCaptcha(this.task.sourceId) && wprData != null)
        {
            HistoryStore.saveResult(this.task.owner.context, this.key, wprData);
        }
        this.task.owner.sendResult(this.task.handler, streamUrl, wprData, this.task.streamTitle, this.task.initPlaybackTime, this.task.id, this.task.sourceId, this.task.movieGuid, this.task.software);
    }
}
