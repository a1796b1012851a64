/*
 * An HTTP source that also carries a prompt and two URL-matching lists, one regex and one JS,
 * while the base class keeps the request settings.
 */
package cn.valvonex.streaminforetriever.SUParse;

import java.util.HashMap;

public class SourceCaptcha extends SourceHttp
{
	public String prompt;
	public String[] urlMatchRegex;
	public String[] urlMatchJS;

	public SourceCaptcha(String goal, HashMap<String, String> provides, String url, HashMap<String, String> headers, HashMap<String, String> postBody, String prompt, String[] urlMatchRegex, String[] urlMatchJS)
	{
		// Uses the five-argument base constructor, so followRedirects starts as true.
		super(goal, provides, url, headers, postBody);
		this.prompt = prompt;
		this.urlMatchRegex = urlMatchRegex;
		this.urlMatchJS = urlMatchJS;
	}
}
