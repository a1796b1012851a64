/*
 * Turns a source URL template into one playable stream address. resolveStreamUrl fills the
 * template's tokens from params, fetches the text with fetchWithRetry, parses it as a JSON array
 * of FlvInfo and lets selectBestUrl pick one file URL. Only entries with exactly one m3u8 or mp4
 * file are candidates. They are ranked by byte size first and then by quality keywords in
 * FlvInfo.compareTo. A reply still blank after three tries, JSON that fails to parse, or no
 * candidate at all gives null.
 */
package cn.valvonex.streaminforetriever;

import android.net.Uri;
import android.util.Base64;

import app.util.AppUtils;
import app.util.HttpUtil;

import cn.valvonex.streaminforetriever.SUParse.SourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public abstract class Composer
{
	private static String selectBestUrl(FlvInfo[] videoInfos)
	{
		String bestUrl = null;
		if (videoInfos != null && videoInfos.length != 0)
		{
			ArrayList<FlvInfo> flvList = new ArrayList<FlvInfo>(videoInfos.length);
			for (FlvInfo finfo : videoInfos)
			{
				FlvFileInfo[] finfos = finfo.files;
				// 只接收m3u8或mp4视频！
				if (finfos != null && finfos.length == 1 && (finfos[0].ftype.equalsIgnoreCase("m3u8") || finfos[0].ftype.equalsIgnoreCase("mp4")))
				{
					flvList.add(finfo);
					// Fills the two fields compareTo reads: totalSize comes from the single file's
					// bytes, and quality is lowercased and never null. That keeps the contains
					// checks off null and lets them match mp4 in any case.
					finfo.totalSize = finfos[0].bytes;
					finfo.quality = finfo.quality == null ? "" : finfo.quality.toLowerCase();
				}
			}
			if (flvList.size() > 1)
			{
				Collections.sort(flvList);
			}
			if (flvList.size() > 0)
			{
				bestUrl = flvList.get(0).files[0].furl;
			}
		}
		return bestUrl;
	}

	private static String fetchWithRetry(String sourceFileUrl, HashMap params)
	{
		if (params != null && params.containsKey("@vid@"))
		{
			String vid = (String) params.get("@vid@");
			if (vid.startsWith("http://") || vid.startsWith("https://"))
			{
				vid = vid.replaceFirst("://", ":##");// vid是视频文件url，把://替换掉
				vid = Base64.encodeToString(vid.getBytes(), Base64.DEFAULT);
				params.put("@flvxzvid@", vid);
			}
		}

		sourceFileUrl = SourceParser.replaceTokens(sourceFileUrl, params);

		String response = null;
		// Makes at most three tries and stops at the first non-blank reply. An IOException leaves
		// the response blank, and each retry first waits 2345 ms, so the worst case blocks the
		// caller about 4.7 seconds plus request time.
		for (int failCount = 0; AppUtils.isBlank(response) && failCount < 3; failCount++)
		{
			if (failCount != 0)
			{
				try
				{
					Thread.sleep(2345);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			try
			{
				response = new HttpUtil().fetchString(Uri.parse(sourceFileUrl), null);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return response;
	}

	public static String resolveStreamUrl(String catchFromUrl, HashMap params)
	{
		String result = fetchWithRetry(catchFromUrl, params);
		if (AppUtils.isNotBlank(result))
		{
			try
			{
				FlvInfo[] finfos = new Gson().fromJson(result, FlvInfo[].class);
				result = selectBestUrl(finfos);
			}
			catch (JsonParseException e)
			{
				// Text that is not the expected JSON gives no stream address.
				result = null;
			}
		}
		else
		{
			result = null;
		}
		return result;
	}

	private static class FlvInfo implements Comparable
	{
		/**
		 * 视频分辨率，如：流畅，高清，超清等
		 */
		public String quality;
		public long totalSize;
		public String title;
		public String img;
		public FlvFileInfo[] files;
		public String site;
		public String playurl;

		@Override
		public int compareTo(Object compareToObj)
		{
			int r = 0;
			FlvInfo other = (FlvInfo) compareToObj;
			long total = other.totalSize;
			// Size decides first: 5000 against 3000 bytes gives -1, so the larger file sorts
			// first. When both sizes are 0 or equal, the keywords decide in the order 1080, 超清,
			// 高清, mp4, and two entries at the same level compare as 0.
			if (this.totalSize + total > 0 && this.totalSize != total)
			{
				return this.totalSize > total ? -1 : 1;//文件尺寸越大越前面
			}
			if (this.quality.contains("1080"))
			{
				r = other.quality.contains("1080") ? 0 : -1;
			}
			else if (other.quality.contains("1080"))
			{
				r = 1;//1080视频排最前面
			}
			else if (this.quality.contains("超清"))
			{
				r = other.quality.contains("超清") ? 0 : -1;
			}
			else if (other.quality.contains("超清"))
			{
				r = 1;//超清视频排前面
			}
			else if (this.quality.contains("高清"))
			{
				r = other.quality.contains("高清") ? 0 : -1;
			}
			else if (other.quality.contains("高清"))
			{
				r = 1;//高清视频排前面
			}
			else if (this.quality.contains("mp4"))
			{
				r = other.quality.contains("mp4") ? 0 : -1;
			}
			else if (other.quality.contains("mp4"))
			{
				r = 1;//mp4视频排前面
			}
			return r;
		}
	}

	private static class FlvFileInfo
	{
		public String ftype;
		public int bytes;
		public String furl;
		public String size;
		public String time;
		public float seconds;
	}
}
