/*
 * Keeps WebPageResult objects, looked up by a key string, in the private History preferences as
 * one JSON array under VideoStream. Every read and write loads the whole array and drops entries
 * whose age in hours is not below the given limit. For duplicate keys it keeps the entry with the
 * later date. saveResult and removeResult load with no age limit, change the map and write back
 * only entries younger than one hour, so each write also prunes.
 */
package cn.valvonex.streaminforetriever;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import cn.valvonex.common.entity.WebPageResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.GsonBuilder;

/**
 * 保存已解析过的URL与信息对应，提高查找速度
 * 1、每次查询时也满足最大时间要求；
 * 2、每保存一次也要清理一次；边解析边清理，怕意外崩溃时不能清理；
 */
public abstract class HistoryStore
{
	private static void saveAll(Context context, Map results, float canSaveMaxHours)
	{
		SharedPreferences.Editor editor = null;
		// An empty map deletes the stored array rather than writing an empty one.
		if (results == null || results.size() == 0)
		{
			editor = getPrefs(context).edit().remove("VideoStream");
		}
		else
		{
			ArrayList<WebPageResult> validValues = new ArrayList<WebPageResult>(results.size());
			for (WebPageResult wpr : (Iterable<WebPageResult>) results.values())
			{
				// Age in hours: an entry dated 90 minutes ago gives 5400000 / 3600000 = 1.5, which
				// fails a 1.0 limit and is not written back.
				float hours = (float) (System.currentTimeMillis() - wpr.date) / DateUtils.HOUR_IN_MILLIS;
				if (hours < canSaveMaxHours)
				{
					validValues.add(wpr);
				}
			}
			String serializeString = new GsonBuilder().create().toJson(validValues);
			editor = getPrefs(context).edit().putString("VideoStream", serializeString);
		}
		editor.commit();
	}

	private static Map loadAll(Context context, float canSaveMaxHours)
	{
		HashMap<String, WebPageResult> results = new HashMap<String, WebPageResult>(10);

		String storeString = getPrefs(context).getString("VideoStream", null);

		// When nothing is stored the string is null, Gson returns null for it, and an empty map
		// comes back.
		WebPageResult[] values = new GsonBuilder().create().fromJson(storeString, WebPageResult[].class);
		if (values != null && values.length > 0)
		{
			for (WebPageResult wpr : values)
			{
				float hours = (float) (System.currentTimeMillis() - wpr.date) / DateUtils.HOUR_IN_MILLIS;
				if (hours < canSaveMaxHours)
				{
					WebPageResult oldValue = results.get(wpr.key);
					if (oldValue == null || wpr.date > oldValue.date)
					{
						results.put(wpr.key, wpr);
					}
				}
			}
		}
		return results;
	}

	public static WebPageResult getResult(Context context, String key, float canSaveMaxHours)
	{
		return (WebPageResult) loadAll(context, canSaveMaxHours).get(key);
	}

	private static SharedPreferences getPrefs(Context context)
	{
		return context.getApplicationContext().getSharedPreferences("History", Context.MODE_PRIVATE);
	}

	public static void removeResult(Context context, String key)
	{
		// With Float.MAX_VALUE every finite age loads; the save then drops entries an hour old or
		// more, past the age RetrieveTask reads with.
		Map results = loadAll(context, Float.MAX_VALUE);
		results.remove(key);
		saveAll(context, results, 1.00f);// 移除后任然需要清理
	}

	public static void saveResult(Context context, String key, WebPageResult wpr)
	{
		wpr.key = key;
		// The date is stamped here, so a saved entry starts at age zero and lasts about an hour
		// under the 1.00f limit the writes use.
		wpr.date = System.currentTimeMillis();
		Map results = loadAll(context, Float.MAX_VALUE);
		results.put(key, wpr);
		saveAll(context, results, 1.00f);//保存时清理一次，顺带的
	}
}
