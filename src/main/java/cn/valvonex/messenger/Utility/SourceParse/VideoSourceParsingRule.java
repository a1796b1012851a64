/*
 * Holds the settings for one video source: an id, a display name, a home URL, a URL regex and an
 * array of per-page rules. Each per-page rule pairs its own URL regex with an array of ParseRule
 * objects. Getters and setters pass references straight through.
 */
package cn.valvonex.messenger.Utility.SourceParse;

import cn.valvonex.streaminforetriever.SUParse.ParseRule;

public class VideoSourceParsingRule {
	/**
	 * Routes each argument through its setter. The null field initializers below run before this
	 * body even though they appear later, so they never overwrite these values.
	 */
	public VideoSourceParsingRule(String sourceId, String sourceName,
			String homeUrl, String urlPatternRegex,
			PageParsingRule[] pageParseRules) {
		super();
		setSourceId(sourceId);
		setHomeUrl(homeUrl);
		setUrlPatternRegex(urlPatternRegex);
		setSourceName(sourceName);
		setPageParseRules(pageParseRules);
	}


	public String getHomeUrl() {
		return homeUrl;
	}

	/**
	 * Returns the stored array itself, so editing its elements changes this rule.
	 */
	public PageParsingRule[] getPageParseRules() {
		return pageParsingRules;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getUrlPatternRegex() {
		return urlPatternRegex;
	}

	public void setHomeUrl(String homeUrl) {
		this.homeUrl = homeUrl;
	}

	public void setPageParseRules(PageParsingRule[] pageParseRules) {
		this.pageParsingRules = pageParseRules;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public void setUrlPatternRegex(String urlPatternRegex) {
		this.urlPatternRegex = urlPatternRegex;
	}

	private String sourceId = null;
	private String sourceName = null;
	private String homeUrl = null;
	private String urlPatternRegex = null;
	private PageParsingRule[] pageParsingRules = null;

	/**
	 * Plain holder with public fields. The no-argument constructor leaves both fields null, so
	 * readers must handle a null urlPatternRegex and a null parseRules.
	 */
	public static class PageParsingRule {
		public String urlPatternRegex;
		public ParseRule[] parseRules;
		public PageParsingRule() {
		}
		public PageParsingRule(String urlPatternRegex,
				ParseRule[] parseRules) {
			this.urlPatternRegex = urlPatternRegex;
			this.parseRules = parseRules;
		}
	}
}
