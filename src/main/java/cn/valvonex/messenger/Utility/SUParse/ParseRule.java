package cn.valvonex.messenger.Utility.SUParse;

import java.util.HashMap;

/**
 * Complete rule for parsing a particular video web site.
 * 
 */
public class ParseRule {
    public String[] goals;
    public String[] goalsToBeCached;
    public HashMap<String, String> sourceConsts;
    /**
     * An entry for the parsing chain.
     */
    public SourceHttp[] sourceHttps;
    public SourceCaptcha[] sourceCaptchas;
    /**
     * A list of source parser items.
     */
    public ParserItem[] parseItems;
    public String[] postProcessing;
    /**
     * The original web page url.
     */
    public String webUrl;

    /**
     * Holds the constructor's optionalSourceName.
     */
    public String targetOnly;

    /**
     * The custom Flvxz server to lookup the stream url.
     */
    String flvxzUrl;

    /**
     * Same as the full constructor, with sourceCaptchas left null.
     */
    public ParseRule(String optionalSourceName, String[] parseGoals, String[] parseGoalsToBeCached,
            HashMap<String, String> gsus, SourceHttp[] shs, ParserItem[] parserItems, String[] afterRules,
            String webUrl,
            String flvxzUrl) {
        this(optionalSourceName, parseGoals, parseGoalsToBeCached, gsus, shs, null,
                parserItems, afterRules, webUrl, flvxzUrl);
    }

    /**
     * Arrays and maps are stored as given, not copied, so later changes made by the caller show up
     * in this rule. No argument is checked for null.
     */
    public ParseRule(String optionalSourceName, String[] parseGoals, String[] parseGoalsToBeCached,
            HashMap<String, String> gsus, SourceHttp[] shs, SourceCaptcha[] srcs, ParserItem[] parserItems,
            String[] afterRules,
            String webUrl,
            String flvxzUrl) {
        this.targetOnly = optionalSourceName;
        this.goals = parseGoals;
        this.goalsToBeCached = parseGoalsToBeCached;
        this.sourceConsts = gsus;
        this.sourceHttps = shs;

        this.sourceCaptchas = srcs;
        this.parseItems = parserItems;
        this.postProcessing = afterRules;
        this.webUrl = webUrl;
        this.flvxzUrl = flvxzUrl;
    }
}
