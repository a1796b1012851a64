/*
 * Holds one video entry of a movie and moves it between JSON, Parcel and text forms. The cache int
 * packs a count above the low byte and a percentage in the low byte, read and written only through
 * encodeCache and the decode helpers. streamUrl holds up to two URLs joined by one space, and each
 * part is replaced separately so that updating one keeps the other. JSON carries only some fields
 * under short keys, while the Parcel form carries every field except compositeId.
 */
package cn.valvonex.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class VideoRecord implements Parcelable
{
	public long		rowId			= 0;
	public String	movieGuid		= null;							// GUID of
																	// Movie 影视GUID
	public String	sourceId		= null;							// ID of Source
																	// 视频源ID
	public String	videoId			= null;							// ID of Video 视频ID
	public String	compositeId		= null;							// ID (Source + Video)
																	// 视频源ID+视频ID
	public String	title			= null;							// 视频标题
	public String	imageUrl		= null;							// 图片地址
	public int		length			= 0;							// 视频时长
	public int		displayOrder	= 0;							// 显示顺序
	public int		feature			= 0;							// 特征值
	public int		count			= 0;							// 计数
	public int		flag			= 0;							// 标记
	public int		episode			= 0;							// 第n集
	public int		fragment		= 0;							// 第n分段
	public int		width			= 0;							// 视频宽度
	public int		height			= 0;							// 视频高度
	public long		dateWatched		= 0;							// 最後浏览日期
	public int		cache			= 0;							// 视频最後缓存数量与百分比 (
																	// 数量: >>8;
																	// 百分比: (&ff)/100)
	public int		initialPlaybackTime	= 0;
	public String	streamUrl		= null;

	public static String joinWithSpace(String s1, String s2)
	{
		// Returns null only when both are null; otherwise a missing side becomes empty, so ("a",
		// null) gives "a " and (null, "b") gives " b", keeping the space separator.
		return s1==null&&s2==null?null:((s1==null?"":s1)+" "+(s2==null?"":s2));
	}
	
	public static String joinWithTab(String s1, String s2)
	{
		// A null s1 yields s2 unchanged; a null s2 is appended as the text "null".
		return s1==null?s2:(s1+"\t"+s2);
	}

	public static float decodeRatio(int cache)
	{
		return (cache&0xff)/100f;
	}

	public static int decodeCount(int cache)
	{
		return cache>>8;
	}

	public static int encodeCache(int count, float ratio)
	{
		// Example: encodeCache(3, 0.456f) gives percent 45 and (3<<8)|45 = 813, which decodes to
		// count 3 and ratio 0.45. A count of exactly 1 stores percent 0, and for other counts a
		// positive ratio that truncates to 0 is raised to 1 so it still reads as nonzero. Percent
		// must stay within 0..255, the low byte decodeRatio reads.
		int percent=(count==1)?0:(int)(ratio*100);
		percent=(count!=1&&ratio>0&&percent==0)?1:percent;
		return (count<<8)|(percent);
	}

	public static String firstPart(String streamurls)
	{
		return AppUtils.splitPart(streamurls, " ", 0);
	}

	public static String secondPart(String streamurls)
	{
		return AppUtils.splitPart(streamurls, " ", 1);
	}
	
	public void setCacheRaw(int count, float percentage)
	{
		cache=encodeCache(count, percentage);
	}
	
	public void setCacheCount(int count)
	{
		// Keeps the stored ratio and replaces only the count; a new count of 1 drops the ratio to
		// 0.
		setCacheRaw(count, getRatio());
	}

	public float getRatio()
	{
		return decodeRatio(cache);
	}

	public int getCount()
	{
		return decodeCount(cache);
	}

	public String getPrimaryStreamUrl()
	{
		return firstPart(streamUrl);
	}

	public String getSecondStreamUrl()
	{
		return secondPart(streamUrl);
	}
	
	public String getStreamUrlRaw()
	{
		return streamUrl;
	}
	
	public void setPrimaryStreamUrl(String streamurl)
	{
		// An empty argument is stored as null, so with second part "b" the result is " b"; with
		// both parts null streamUrl becomes null.
		streamUrl=joinWithSpace(AppUtils.isEmptyText(streamurl)?null:streamurl, getSecondStreamUrl());
	}

	private void setStreamUrlPart(String streamurl)
	{
		// A value containing a space is taken as a full two-part string and only its second part
		// is kept; the current primary part is then joined back in front.
		if(AppUtils.isEmptyText(streamurl))
			streamurl=null;
		else if(streamurl.contains(" "))
			streamurl=secondPart(streamurl);
		streamUrl=joinWithSpace(getPrimaryStreamUrl(), streamurl);
	}

	/**
	 * @param json
	 * @return json with
	 *         {"s":"","id":"","t":"","i":"","su":"","l":00,"n":00,"f":00,"c":00}
	 * 
	 */
	public JSONObject toJson(JSONObject json)
	{
		// putOpt skips null values, so null ids or title are left out, and a JSONException stops
		// filling but the partly filled object is still returned. "c" carries the count field, not
		// the packed cache.
		if(json==null) json=new JSONObject();
		try
		{
			json.putOpt("s", sourceId);
			json.putOpt("id", videoId);
			json.putOpt("t", title);
			if(!AppUtils.isEmptyText(imageUrl))
				json.putOpt("i", imageUrl);
			if(!AppUtils.isEmptyText(getSecondStreamUrl()))
				json.putOpt("su", getSecondStreamUrl());
			json.put("l", length);
			json.put("n", displayOrder);
			if(feature!=0)
				json.put("f", feature);
			if(count!=0)
				json.put("c", count);
		}
		catch(JSONException e)
		{
		}
		return json;
	}
	
    public void parseFrom(JSONObject json, String movieGuid)
    {
    	this.movieGuid=movieGuid;
    	// optString gives an empty string, not null, for a missing "id" or "s", so compositeId
    	// always contains the tab.
    	videoId=json.optString("id");
    	sourceId=json.optString("s");
    	
    	compositeId=joinWithTab(sourceId, videoId);
    	
    	title=json.optString("t");
		imageUrl=json.optString("i", "");
		// A missing "su" passes null, which keeps the existing primary URL and clears the second
		// part.
		setStreamUrlPart(json.optString("su", null));
    	length=json.optInt("l", 0);
    	displayOrder=json.optInt("n", 0);
    	feature=json.optInt("f", 0);
    	count=json.optInt("c", 0);
    }

    @Override
    public String toString()
    {
	    return "\nrowId: "+rowId+"\nmovieGuid: "+movieGuid+"\nsourceId: "+sourceId+"\nvideoId: "+videoId+"\ntitle: "+title+"\nimageUrl: "+imageUrl+"\nlength: "+length+"\ndisplayOrder: "+displayOrder+"\nfeature: "+feature+"\ncount: "+count+"\nflag: "+flag+"\nepisode: "+episode+"\nfragment: "+fragment+"\nwidth: "+width+"\nheight: "+height+"\ndateWatched: "+dateWatched+"\ncache: "+cache+"\ninitialPlaybackTime: "+initialPlaybackTime+"\nstreamUrl: "+streamUrl;
    }

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Fields are read in the exact order writeToParcel writes them; compositeId is not parceled
	 * and stays null.
	 */
	private void readFromParcel(Parcel src)
	{
		rowId=src.readLong();
		movieGuid=src.readString();
		sourceId=src.readString();
		videoId=src.readString();
		title=src.readString();
		imageUrl=src.readString();
		length=src.readInt();
		displayOrder=src.readInt();
		feature=src.readInt();
		count=src.readInt();
		flag=src.readInt();
		episode=src.readInt();
		fragment=src.readInt();
		width=src.readInt();
		height=src.readInt();
		dateWatched=src.readLong();
		cache=src.readInt();
		initialPlaybackTime=src.readInt();
		streamUrl=src.readString();
	}

	/*
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(rowId);
		dest.writeString(movieGuid);
		dest.writeString(sourceId);
		dest.writeString(videoId);
		dest.writeString(title);
		dest.writeString(imageUrl);
		dest.writeInt(length);
		dest.writeInt(displayOrder);
		dest.writeInt(feature);
		dest.writeInt(count);
		dest.writeInt(flag);
		dest.writeInt(episode);
		dest.writeInt(fragment);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeLong(dateWatched);
		dest.writeInt(cache);
		dest.writeInt(initialPlaybackTime);
		dest.writeString(streamUrl);
	}

	public static final Parcelable.Creator<VideoRecord>	CREATOR	= new Parcelable.Creator<VideoRecord>()
																{
																	@Override
																	public VideoRecord createFromParcel(Parcel src)
																	{
																		VideoRecord result = new VideoRecord();
																		result.readFromParcel(src);
																		return result;
																	}

																	@Override
																	public VideoRecord[] newArray(int size)
																	{
																		return new VideoRecord[size];
																	}
																};
}
