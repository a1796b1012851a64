/*
 * Turns a pushed JSON text into a message. parse first classifies it with detectType; the private
 * constructor then stores the position, source, data and raw bytes, fills episodeGroups through
 * parseGroups, and picks a title from a fallback chain. Series layouts ("ms") become one MovieInfo
 * per entry with VideoRecord episodes, while a url list ("us") becomes a single group. Any
 * JSONException during classification or parsing makes parse return null instead of a half-built
 * message.
 */
package cn.valvonex.common.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoMessage
{
	/**
	 * Stays 0 until classified; parse only constructs a message for 1, 2 or 4.
	 */
	public int type=0;
	public int position=0;
	public String title=null;
	public byte[] data=null;
	public MovieInfo[] episodeGroups=null;
	public byte[] rawJson=null;
	public String source=null;
	public boolean pending=false;
	public int sequence=0;
	public int flags=0;
	public boolean hasSubtitle=false;

	/**
	 * Set to true only by the parsing constructor; a message made with the public no-argument
	 * constructor keeps false.
	 */
	public boolean parsed=false;
	public long timestamp=0;
	public String language=null;
	public String region=null;

	public VideoMessage()
	{
	}

	/**
	 * Returns null for null or malformed JSON, or when detectType finds no known layout. The data
	 * bytes are kept without change.
	 */
	public static VideoMessage parse(String json, int pos, String source, byte[] data)
	{
		VideoMessage message=null;
		if(json==null) return message; // null – invalid video json
		try
		{
			JSONObject jo=new JSONObject(json);
			int type=detectType(jo);
			// The text is parsed once here, and the same JSONObject is handed to the constructor
			// together with the original text for rawJson.
			if(type!=0)// valid video json
				message=new VideoMessage(jo, pos, source, type, data, json);
		}
		catch(JSONException e)
		{
		}
		return message;
	}

	/**
	 * Returns 2 when the first "ms" entry has "v" or "vs", 1 for other non-empty "ms", 4 for "us",
	 * and 0 otherwise. "ms" wins over "us". A first "ms" entry that is not an object throws.
	 */
	private static int detectType(JSONObject jo) throws JSONException
	{
		int type=0; // invalid type
		if(jo.has("ms"))// movie series
		{
			JSONArray ms=jo.optJSONArray("ms");
			// An empty or non-array "ms" leaves type 0 even when "us" is present, because the
			// else-if is not reached.
			if(ms!=null&&ms.length()>0)// valid movie series
			{
				// Only the first entry decides the type: ms [{}, {"v":[{}]}] gives 1, and the
				// second entry's episodes are still read by parseGroups.
				JSONObject m=ms.getJSONObject(0);
				if(m.has("v")||m.has("vs"))// with episodes
					type=2;
				else
					// standalone
					type=1;
			}
		}
		else if(jo.has("us"))
		// url list
			type=4;
		return type;
	}

	/**
	 * Only types 1, 2 and 4 fill episodeGroups. Other types leave it as it was. An entry that is
	 * not an object, or a "us" that is not an array, throws.
	 */
	public void parseGroups(JSONObject jo, int type) throws JSONException
	{
		if(1==type||2==type)
		{
			JSONArray jms=jo.optJSONArray("ms");
			// One group per "ms" entry, in array order.
			episodeGroups=new MovieInfo[jms.length()];
			for(int i=0, count=jms.length(); i<count; i++)
			{
				JSONObject jm=jms.getJSONObject(i);
				MovieInfo m=new MovieInfo();
				episodeGroups[i]=m;
				// m.guid is passed to each episode's parseFrom below, so it is read only after
				// parseShortJson has run.
				m.parseShortJson(jm);
				JSONArray jvs=null;
				// "vs" is used in preference to "v" when both are present.
				if(jm.has("vs"))
					jvs=jm.optJSONArray("vs");
				else if(jm.has("v"))jvs=jm.optJSONArray("v");
				// If "vs" exists but is not an array, "v" is not tried, and the group gets no
				// episodes from here.
				if(jvs!=null&&jvs.length()>0)
				{
					m.episodes=new VideoRecord[jvs.length()];
					for(int j=0, count1=jvs.length(); j<count1; j++)
					{
						JSONObject jv=jvs.getJSONObject(j);
						VideoRecord v=new VideoRecord();
						v.parseFrom(jv, m.guid);
						m.episodes[j]=v;
					}
				}
			}
		}
		else if(4==type)
		{
			// parse as a url
			JSONArray us=jo.getJSONArray("us");
			String[] urls=new String[us.length()];
			String[] titles=new String[us.length()];
			MovieInfo m=new MovieInfo();
			// A url list becomes one group. Each entry's "id" is the video id, and its "t" is the
			// title, falling back to the id.
			episodeGroups=new MovieInfo[1];
			episodeGroups[0]=m;
			// Without "m" and "t", the group gets fixed default guid and title texts.
			m.guid=jo.optString("m", "blv-weekly");
			m.title=jo.optString("t", "影视信息列表\n\n（请点信息标题打开观看）");
			m.episodes=new VideoRecord[us.length()];

			for(int i=0, count1=us.length(); i<count1; i++)
			{
				VideoRecord v=new VideoRecord();
				m.episodes[i]=v;
				// An entry without "id" gets an empty id from optString, and its title then falls
				// back to that empty string.
				urls[i]=us.getJSONObject(i).optString("id");
				titles[i]=us.getJSONObject(i).optString("t", urls[i]);
				v.movieGuid=m.guid;
				v.videoId=urls[i];
				v.title=titles[i];
				v.sourceId="url";
			}
		}
	}

	private VideoMessage(JSONObject jo, int pos, String source, int type, byte[] data, String json) throws JSONException
	{
		this.position=pos;
		this.type=type;
		// The source argument is the first title candidate; an empty string counts as missing for
		// the fallbacks below.
		this.title=source;
		this.data=data;
		// Encoded with the platform default charset.
		rawJson=json.getBytes();
		parsed=true;
		// Must run before the title fallbacks, since the last fallback reads episodeGroups.
		parseGroups(jo, this.type);
		// Title order: the source, then "title", then aps "alert", then the first group's title,
		// then that group's first video title.
		if((this.title==null||this.title.length()==0))
		{
			if(jo!=null&&jo.has("title"))
				this.title=jo.optString("title");
		}
		if((this.title==null||this.title.length()==0))
		{
			if(jo!=null&&jo.has("aps"))
			{
				JSONObject aps=jo.optJSONObject("aps");
				if(aps.has("alert"))
					this.title=aps.optString("alert");
			}
		}
		if(this.title==null||this.title.length()==0)
		{
			if(this.episodeGroups!=null&&this.episodeGroups.length>0)
			{
				// An empty group title moves on to that group's first episode title, which may
				// itself be null.
				this.title=episodeGroups[0].title;
				if(this.title==null||this.title.length()==0)
				{
					if(this.episodeGroups[0].episodes!=null&&this.episodeGroups[0].episodes.length>0)
					{
						this.title=this.episodeGroups[0].episodes[0].title;
					}
				}
			}
		}
	}
}
