/*
 * Holds one parse rule as plain data, with no behaviour of its own: goal names, constant values,
 * HTTP and captcha sources, parser items, post-processing steps and two URLs. The fields are set
 * in the constructor and stay open for later changes.
 */
package cn.valvonex.streaminforetriever.SUParse;

import java.util.HashMap;

public class ParseRule
{
	public String targetOnly;
	public String[] goals;
	public String[] goalsToBeCached;
	public HashMap<String, String> sourceConsts;
	public SourceHttp[] sourceHttps;
	public SourceCaptcha[] sourceCaptchas;
	public ParserItem[] parseItems;
	public String[] postProcessing;
	public String webUrl;
	/**
	 * Unlike every other field here, this one has package access, so only classes in this package
	 * can read or change it.
	 */
	String flvxzUrl;
	public ParseRule(String targetOnly,
					 String[] goals,
					 String[] goalsToBeCached,
					 HashMap<String, String> sourceConsts,
					 SourceHttp[] sourceHttps,
					 SourceCaptcha[] sourceCaptchas,
					 ParserItem[] parseItems,
					 String[] postProcessing,
					 String webUrl,
					 String flvxzUrl)
	{
		this.targetOnly = targetOnly;
		this.goals = goals;
		this.goalsToBeCached = goalsToBeCached;
		this.sourceConsts = sourceConsts;
		this.sourceHttps = sourceHttps;
		this.sourceCaptchas = sourceCaptchas;
		this.parseItems = parseItems;
		this.postProcessing = postProcessing;
		this.webUrl = webUrl;
		this.flvxzUrl = flvxzUrl;
	}

	/**
	 * Overload for rules without captcha sources; it delegates to the full constructor and leaves
	 * sourceCaptchas null.
	 */
	public ParseRule(String targetOnly,
					 String[] goals,
					 String[] goalsToBeCached,
					 HashMap<String, String> sourceConsts,
					 SourceHttp[] sourceHttps,
					 ParserItem[] parseItems,
					 String[] postProcessing,
					 String webUrl,
					 String flvxzUrl)
	{
		this(targetOnly, goals, goalsToBeCached, sourceConsts, sourceHttps, null, parseItems, postProcessing, webUrl, flvxzUrl);
	}
}
