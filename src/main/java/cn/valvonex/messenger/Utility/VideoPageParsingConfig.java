/*
 * Builds one shared, versioned parsing configuration: a map from source id to
 * VideoSourceParsingRule, plus a version number. At class load, getDefaultParseConfig creates
 * seventeen ParseRule objects and hands them all to ParseRuleMap. Sixteen of those rules pass a
 * handler object, and every rule carries regex ParserItems whose single capture group pulls an id
 * out of a URL or page token. The resulting map and the default version go into sDefaultConfig,
 * which getRules and getVideoSourceName then read.
 */
package cn.valvonex.messenger.Utility;

import cn.valvonex.messenger.Utility.SUParse.ParseRule;
import cn.valvonex.messenger.Utility.SUParse.ParseType;
import cn.valvonex.messenger.Utility.SUParse.ParserItem;
import cn.valvonex.messenger.Utility.SUParse.SourceHttp;

import java.util.HashMap;

public class VideoPageParsingConfig {

	/**
	 * Read by the next initializer. Static fields initialize in textual order and this one is not
	 * final, so declaring it below sDefaultConfig would give the constructor 0 instead of 1.
	 */
	public static int CONFIG_VERSION_DEFAULT = 1;
	/**
	 * Built eagerly when the class loads. Any exception thrown while assembling the default rules
	 * surfaces as an ExceptionInInitializerError.
	 */
	public static VideoPageParsingConfig sDefaultConfig = new VideoPageParsingConfig(CONFIG_VERSION_DEFAULT, getDefaultParseConfig());

	/**
	 * Keeps the given map by reference, so later changes to that map are visible through getRules
	 * and getVideoSourceName.
	 */
	public VideoPageParsingConfig(int ver,
			HashMap<String, VideoSourceParsingRule> rules) {
		setVer(ver);
		setRules(rules);
	}
	
	private static HashMap<String, VideoSourceParsingRule> getDefaultParseConfig(){
		// For a path ending in /ac1234, the first pattern's group 1 is 1234. The second pattern
		// takes the digits after an ac= that follows # or ?.
		ParseRule sixsixRule = new ParseRule
				(
						null
						, new String[]{"@vid@"} 
						, null
						, new SixsixRuleHandler()
						, new SourceHttp[]{}
						, new ParserItem[]{
												  new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.+.acfun.tv/.+/ac(\\d+)", new String[]{"1",         "1"})
												, new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.+.acfun.tv/.+[#\\?]ac=(\\d+)",new String[]{"1",         "1"})}
						, null
						, null
						, null
				);
		
		// Fills two tokens, "@vid@" from ac= and "@vid2@" from a part= preceded by ; or &. Its
		// seventh argument, "@vid@/@vid2@", names both tokens in one slash-joined string.
		ParseRule genericFileCaptchaRule = new ParseRule
		(
				null
				, new String[]{"@vid@"} 
				, null
				, new GenericFileCaptchaParser()
				, new SourceHttp[]{}
				, new ParserItem[]{				    
								  new ParserItem("@vid@",  new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.+.acfun.tv/.+[\\?\\#]ac=(\\d+).+", new String[]{"1",         "1"})
								, new ParserItem("@vid2@", new String[]{"@vid2@"},ParseType.regex, "@url@", "http://.+.acfun.tv/.+[\\;\\&]part=(\\d+)" , new String[]{"1",         "1"})}
				, new String[]{"@vid@/@vid2@"}
				, null
				, null);
		
		ParseRule ctfileRuleHandlerRule = new ParseRule
		(
				null
				, new String[]{"@vid@"} 
				, null
				, new CtfileRuleHandler()
				, new SourceHttp[]{}
				, new ParserItem[]{
								  new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://m.acg.tv/video/av(\\d+).html", new String[]{"1",         "1"})
								, new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://www.bilibili.com/mobile/video/av(\\d+).html", new String[]{"1",         "1"})}
				, null
				, null
				, null
		);
		
		// Same two-token layout as the rule above, with "@vid2@" taken from a #page= fragment, so
		// a path av100.html#page=2 yields 100 and 2.
		ParseRule ctfileUrlRequestRule = new ParseRule
		(
				null
				, new String[]{"@vid@"} 
				, null
				, new CtfileUrlRequest()
				, new SourceHttp[]{}
				, new ParserItem[]{
								  new ParserItem("@vid@",  new String[]{"@vid@"}, ParseType.regex, "@url@", "http://m.acg.tv/video/av(\\d+).html", new String[]{"1",         "1"})
								, new ParserItem("@vid2@", new String[]{"@vid2@"},ParseType.regex, "@url@", "http://m.acg.tv/video/av\\d+.html#page=(\\d+)" , new String[]{"1",         "1"})}
				, new String[]{"@vid@/@vid2@"}
				, null
				, null
		);
		
		// Here the capture group wraps the whole pattern, so "@vid@" holds the entire share link
		// rather than a numeric part.
		ParseRule ctfileUrlPostprocessorRule = new ParseRule
		(
				null
				, new String[]{"@vid@"} 
				, null
				, new CtfileUrlPostprocessor()
				, new SourceHttp[]{}
				, new ParserItem[]{
								  new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "(http://pan.baidu.com/s/[^/?&]*)", new String[]{"1",         "1"})
								, new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "(http://pan.baidu.com/share/link\\?shareid=\\d+&uk=\\d+)", new String[]{"1",         "1"})}
				, null
				, null
				, null
		);
		
		// The only rule whose handler and SourceHttp arguments are null instead of a handler
		// object and an empty array. It captures the digits after /file/.
		ParseRule ctfileRule = new ParseRule
		(
				null
				, new String[]{"@vid@"} 
				, null
				, null
				, null
				, new ParserItem[]{
								  new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.*ctfile.com/file/(\\d+)", new String[]{"1",         "1"})}
				, null
				, null
				, null
		);
		
		ParseRule ctfileCaptchaRequestRule = new ParseRule
		(
				null
				, new String[]{"@vid@"} 
				, null
				, new CtfileCaptchaRequest()
				, new SourceHttp[]{}
				, new ParserItem[]{
								  new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http[s]*://.+.yunpan.cn/.+/(.+)", new String[]{"1",         "1"})}
				, null
				, null
				, null
		);
		
		ParseRule ctfileCaptchaParserRule = new ParseRule
		(
				null
				, new String[]{"@vid@"} 
				, null
				, new CtfileCaptchaParser()
				, new SourceHttp[]{}
				, new ParserItem[]{
								  new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.*iqiyi.com/[vw]_(.+).html.*", new String[]{"1",         "1"})}
				, null
				, null
				, null
		);
		
		// Accepts any host. The greedy .+ leaves the digits after the last _ or / before .html, so
		// a path ending in /play_789.html yields 789.
		ParseRule yunpanRuleHandlerRule = new ParseRule
		(
				null
				, new String[]{"@vid@"} 
				, null
				, new YunpanRuleHandler()
				, new SourceHttp[]{}
				, new ParserItem[]{
								  new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", ".+[_/](\\d+).html.*", new String[]{"1",         "1"})}
				, null
				, null
				, null
		);
		
		ParseRule defaultSuurlPostprocessorRule = new ParseRule
		(
				null
				, new String[]{"@vid@"} 
				, null
				, new DefaultSuurlPostprocessor()
				, new SourceHttp[]{}
				, new ParserItem[]{
								  new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.+.pps.tv/play_(.+).html.*", new String[]{"1",         "1"})}
				, null
				, null
				, null
		);
		
		ParseRule sixsixSsidRequestRule = new ParseRule
		(
				null
				, new String[]{"@vid@"} 
				, null
				, new SixsixSsidRequest()
				, new SourceHttp[]{}
				, new ParserItem[]{
								  new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.*v.qq.com/.+vid=([^&]+)", new String[]{"1",         "1"})
								, new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.*v.qq.com/page/.+/.+/.+/(.+).html", new String[]{"1",         "1"})}
				, null
				, null
				, null
		);
		
		ParseRule sixsixSsidParserRule = new ParseRule
		(
				null
				, new String[]{"@vid@"} 
				, null
				, new SixsixSsidParser()
				, new SourceHttp[]{}
				, new ParserItem[]{
								  new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://m.tv.sohu.com/x(\\d+).shtml.*", new String[]{"1",         "1"})}
				, null
				, null
				, null
		);
		
		// The one rule with a non-empty SourceHttp array, pairing "@html@" with a SixsixSuParser
		// and "@url@". Its items read "@html@" rather than "@url@", so markup such as a
		// whitespace-prefixed vid:"4321" or vid="4321" yields 4321.
		ParseRule sixsixSuRequestRule = new ParseRule
		(
				null
				, new String[]{"@vid@"} 
				, null
				, new SixsixSuRequest()
				, new SourceHttp[]{new SourceHttp("@html@", new SixsixSuParser(), "@url@", null, null)}
				, new ParserItem[]{
								  new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@html@", "\\svid:\"(\\d+?)\""             , new String[]{"1",         "1"})
								, new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@html@", "\\svid=\"(\\d+?)\""             , new String[]{"1",         "1"})}
				, null
				, null
				, null
		);
		
		// The third pattern needs a numeric segment just before the captured one, so a path
		// /a/9/567.shtml yields 567.
		ParseRule genericFileRuleHandlerRule = new ParseRule
		(
				null
				, new String[]{"@vid@"} 
				, null
				, new GenericFileRuleHandler()
				, new SourceHttp[]{}
				, new ParserItem[]{
								  new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.*tv.sohu.com/v(\\d+).shtml.*", new String[]{"1",         "1"})
								, new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.*tv.sohu.com/u/vw/(\\d+).shtml.*", new String[]{"1",         "1"})
								, new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.*tv.sohu.com/.+/\\d+/(\\d+).shtml.*", new String[]{"1",         "1"})}
				, null
				, null
				, null
		);	
		
		// The first two patterns overlap. With a trailing slash, the first one's greedy (.+) also
		// takes the slash, while the second stops before it.
		ParseRule defaultSuurlRequestRule = new ParseRule
		(
				null
				, new String[]{"@vid@"} 
				, null
				, new DefaultSuurlRequest()
				, new SourceHttp[]{}
				, new ParserItem[]{
								  new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.*tudou.com/programs/view/(.+)" , new String[]{"1",         "1"})
								, new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.*tudou.com/programs/view/(.+)/" , new String[]{"1",         "1"})
								, new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.*tudou.com/listplay/.+/(.+).html.*" , new String[]{"1",         "1"})
								, new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.*tudou.com/albumplay/.+/(.+).html.*" , new String[]{"1",         "1"})
								}
				, null
				, null
				, null
				);
		
		ParseRule genericFileRequestRule = new ParseRule
		(
				null
				, new String[]{"@vid@"} 
				, null
				, new GenericFileRequest()
				, new SourceHttp[]{}
				, new ParserItem[]{
								  new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.*56.com.*/v_(.+).html.*", new String[]{"1",         "1"})
								, new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.*56.com.*/id-(.+).html.*", new String[]{"1",         "1"})}
				, null
				, null
				, null
		);		
		
		ParseRule genericFileParserRule = new ParseRule
		(
				null
				, new String[]{"@vid@"} 
				, null
				, new GenericFileParser()
				, new SourceHttp[]{}
				, new ParserItem[]{ 
								  new ParserItem("@vid@", new String[]{"@vid@"}, ParseType.regex, "@url@", "http://.*youku.com.*/id_(.+).html.*", new String[]{"1",         "1"})}
				, null
				, null
				, null
		);
		
		// Every rule built above is passed here, so a new rule has no effect until it is added to
		// this list.
		return new ParseRuleMap(
				 sixsixRule
				,genericFileCaptchaRule
				,ctfileRuleHandlerRule
				,ctfileUrlRequestRule
				,ctfileUrlPostprocessorRule
				,ctfileRule
				,ctfileCaptchaRequestRule
				,ctfileCaptchaParserRule
				,yunpanRuleHandlerRule
				,defaultSuurlPostprocessorRule
				,sixsixSsidRequestRule
				,sixsixSsidParserRule
				,sixsixSuRequestRule
				,genericFileRuleHandlerRule
				,defaultSuurlRequestRule
				,genericFileRequestRule
				,genericFileParserRule
				);
	}

	/**
	 * Both private setters are called only from the constructor, so rules and ver change after
	 * construction only through edits to the shared map.
	 */
	private void setRules(HashMap<String, VideoSourceParsingRule> rules) {
		this.rules = rules;
	}
	private void setVer(int ver) {
		this.ver = ver;
	}

	public HashMap<String, VideoSourceParsingRule> getRules() {
		return rules;
	}
	public int getVer() {
		return ver;
	}
	
	/**
	 * An id with no entry makes get return null, and the chained getSourceName call then throws
	 * NullPointerException, so pass only ids present in the map.
	 */
	public String getVideoSourceName(String sourceId) {
		return rules.get(sourceId).getSourceName();
	}	
	
	/**
	 * Field initializers run before the constructor body, so these defaults never replace the
	 * values the constructor sets.
	 */
	private HashMap<String, VideoSourceParsingRule> rules = null;
	private int ver = 0;
	
}
