/*
 * Describes one HTTP request source: the goal it serves, the values it provides, and its URL,
 * headers, optional POST body and redirect setting.
 */
package cn.valvonex.streaminforetriever.SUParse;

import java.util.HashMap;

public class SourceHttp
{
	public String goal;
	public HashMap<String, String> provides;
	public String url;
	public HashMap<String, String> headers;
	public HashMap<String, String> postBody;
	public boolean followRedirects;

	/**
	 * Shorter overload that defaults to following redirects.
	 */
	public SourceHttp(String goal, HashMap<String, String> provides, String url, HashMap<String, String> headers, HashMap<String, String> postBody)
	{
		this(goal, provides, url, headers, postBody, true);
	}
	public SourceHttp(String goal, HashMap<String, String> provides, String url, HashMap<String, String> headers, HashMap<String, String> postBody, boolean followRedirects)
	{
		this.goal = goal;
		this.provides = provides;
		this.url = url;
		this.headers = headers;
		this.postBody = postBody;
		this.followRedirects = followRedirects;
	}
}
