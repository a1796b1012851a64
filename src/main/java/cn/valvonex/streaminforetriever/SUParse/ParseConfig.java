/*
 * Supplies a table of per-site extraction rules, keyed by short site strings such as "td" or "bb",
 * together with a map of player user agents and an integer version. get loads the JSON stored
 * under the "suconfig" preference, or the built-in rules when that copy is absent, unreadable or
 * older than CONFIG_VERSION_DEFAULT. It then fetches a version number from the server and
 * downloads a replacement config only when that number is higher. The preference "suconfig" and
 * the saved time "checksuconfigversiontime" link the loading, saving and hourly-throttle paths.
 * getParseRules hands callers a site's rules after dropping those meant for the other platform,
 * and it writes the filtered array back into the map.
 */
package cn.valvonex.streaminforetriever.SUParse;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.util.AppUtils;
import app.util.HttpUtil;
import cn.valvonex.messenger.core.RulePlatform;

import java.io.IOException;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Holds the per-site rules that turn a video id into a stream URL, the per-site player user
 * agents, and a version number. Obtain it through get(), which prefers the stored copy and goes to
 * the server only when a newer version is reported.
 */
public class ParseConfig {
    /**
     * Every built-in rule below lists this token first in its second constructor argument, so this
     * is the output the class comment calls the stream URL.
     */
    public static final String KEY_STREAM_URL = "@su@";
    /**
     * The rules below write this token and the next two as string literals, not through these
     * constants. A change to any value here must be made in those literals too, or lookups by the
     * constant will stop matching what the rules produce.
     */
    public static final String KEY_STREAM_URL_COOKIE = "@sucookie@";
    public static final String KEY_STREAM_URL_REFERER = "@suref@";
    public static final String KEY_STREAM_URL_UA = "@suua";
    public static final String KEY_VIDEO_ID = "@vid@";
    /**
     * Maps a site key to its rules. getParseRules may overwrite an entry with a filtered array, so
     * this map changes after construction.
     */
    private HashMap<String, ParseRule[]> mConfigs;
    /**
     * Read only by getPlayerUA. The built-in config supplies an empty map, so any entries come
     * from stored or downloaded JSON.
     */
    private HashMap<String, String> mPlayerUAs;
    /**
     * Compared with the server's version number in needUpdate and with CONFIG_VERSION_DEFAULT when
     * loading a stored or downloaded config.
     */
    private int ver;

    // 配置的版本
    private static int CONFIG_VERSION_DEFAULT = 57;

    /**
     * The maps are stored as passed, not copied, so changes made through getParseRules are visible
     * to anyone else holding the same map.
     */
    public ParseConfig(HashMap<String, ParseRule[]> configs, HashMap<String, String> playerUAs, int ver) {
        // Either map may be null, for example after Gson reads JSON that lacks the field.
        // getPlayerUA and getParseRules test for null before using the maps, so such a config
        // still works and reports no data.
        mPlayerUAs = playerUAs;
        mConfigs = configs;
        this.ver = ver;
    }

    /**
     * Order: the local copy is loaded first, and it is never null because parseConfigFromLocal
     * falls back to the built-in defaults. The server version is then checked, and the full server
     * config is fetched only when that check reports a newer version. If the check says update but
     * the server fetch then fails, this returns null rather than the local copy, so callers must
     * handle null.
     */
    public static ParseConfig get(Context context) {
        ParseConfig config = parseConfigFromLocal(context);
        // Because parseConfigFromLocal never returns null, this condition always runs needUpdate.
        // Every call to get therefore makes the version request, whatever
        // needUpdateAccordingToHours would allow. HttpUtil.fetchString returns the body directly,
        // so get blocks for that request and possibly a second one.
        if (config != null && config.needUpdate(context))
            config = null;
        // Control reaches the download only after needUpdate returned true.
        if (config == null)
            config = parseConfigFromServer(context);
        return config;
    }

    /**
     * Each call builds new rule objects and new maps. getParseRules filters in place on one
     * instance, and that change never reaches another instance made here.
     */
    private static ParseConfig getDefaultParseConfig() {
        // Within each rule, later sources use tokens produced by earlier ones. Here the third
        // source fetches the "@suurl@" made by the second, which needs the "@tvid@" made by the
        // first. Keep this order when adding or moving sources.
        ParseRule Iqiyi = new ParseRule(null, new String[] { KEY_STREAM_URL }, new String[] {},
                new HashMap<String, String>(), new SourceHttp[] {
                        new SourceHttp("@tvid@", new HashMap<String, String>(), "http://m.iqiyi.com/v_@vid@.html",
                                new HashMap<String, String>(), null),
                        new SourceHttp(
                                "@suurl@",
                                new HashMap<String, String>(),
                                "https://app.service.example/etc/su.php",
                                null,
                                new HashMap<String, String>()),
                        new SourceHttp("@su@", new HashMap<String, String>(), "@suurl@", new HashMap<String, String>(), null) }, new ParserItem[] {
                        new ParserItem("@tvid@", new String[] { "@tvid@" }, ParseType.regex, "@html@",
                                "tvid\\s*=\\s*\"(\\d+)\"|tvId:\\s*(\\d+)", new String[] { "1", "1" }),
                        new ParserItem("@suurl@", new String[] { "@suurl@" }, ParseType.json, "@jsonurl@", null, new String[] { "url" }),
                        new ParserItem("@suurl@", new String[] { "@s@" }, ParseType.json, "@jsonurl@", null, new String[] { "s" }),
                        new ParserItem("@suurl@", new String[] { "@t@" }, ParseType.json, "@jsonurl@", null, new String[] { "t" }),
                        new ParserItem("@su@", new String[] { "@su@" }, ParseType.json, "@jsonsu@", null, new String[] {
                                "tv.0.res[?(@.t == 'TS3')].vid",
                                "tv.0.res[?(@.t == 'TS2')].vid" }) }, null,
                "http://m.iqiyi.com/v_@vid@.html", "https://app.service.example/etc/fxz.php?sid=iqy&vid=@vid@&id=");
        // The rules for keys sohu and somy differ only in the single letter before @vid@ in both
        // page templates and in the sid value of the last template. Both fetch a page into @xml@
        // and then call the helper for @su@, and neither has parser items.
        ParseRule Sohu = new ParseRule(null, new String[] { KEY_STREAM_URL }, new String[] {}, new HashMap<String, String>(),
                new SourceHttp[] {
                        new SourceHttp("@xml@", new HashMap<String, String>(), "http://m.flvcd.com/parse_m3u8.php?url=http%3A%2F%2Fm.tv.sohu.com%2Fx@vid@.shtml&format=high", new HashMap<String, String>(), null),
                        new SourceHttp("@su@", new HashMap<String, String>(), "https://app.service.example/etc/su.php", null, new HashMap<String, String>()) },
                null, null, null, "http://m.tv.sohu.com/x@vid@.shtml", "https://app.service.example/etc/fxz.php?sid=sohu&vid=@vid@&id=");
        ParseRule SohuV = new ParseRule(null, new String[] { KEY_STREAM_URL }, new String[] {}, new HashMap<String, String>(),
                new SourceHttp[] {
                        new SourceHttp("@xml@", new HashMap<String, String>(), "http://m.flvcd.com/parse_m3u8.php?url=http%3A%2F%2Fm.tv.sohu.com%2Fv@vid@.shtml&format=high", new HashMap<String, String>(), null),
                        new SourceHttp("@su@", new HashMap<String, String>(), "https://app.service.example/etc/su.php", null, new HashMap<String, String>()) },
                null, null, null, "http://m.tv.sohu.com/v@vid@.shtml", "https://app.service.example/etc/fxz.php?sid=somy&vid=@vid@&id=");
        // Has empty source and parser-item arrays and carries only the two templates. These are
        // identical to those of the next rule, which shares the key td.
        ParseRule Tudou = new ParseRule(null, new String[] { KEY_STREAM_URL }, new String[] {}, new HashMap<String, String>(),
                new SourceHttp[] {}, new ParserItem[] {}, null, "http://www.tudou.com/programs/view/@vid@/",
                "https://app.service.example/etc/fxz.php?sid=td&vid=@vid@&id=");
        // The regex parser item matches text such as " iid: 12345" and captures 12345 into @iid@.
        // The leading \s requires whitespace before "iid:", so a longer name ending in iid, such
        // as "vid:", is not taken.
        ParseRule TudouIid = new ParseRule(null, new String[] { KEY_STREAM_URL, "@__guid@" }, new String[] { "@__guid@" },
                new HashMap<String, String>(), new SourceHttp[] {
                        new SourceHttp("@iid@", new HashMap<String, String>(), "http://www.tudou.com/programs/view/@vid@/",
                                new HashMap<String, String>(), null),
                        new SourceHttp("@su@", new HashMap<String, String>(), "https://app.service.example/etc/su.php", null, new HashMap<String, String>()) },
                new ParserItem[] { new ParserItem("@iid@", new String[] { "@iid@" }, ParseType.regex, "@iidhtml@",
                        "\\siid:\\s*(\\d+)", new String[] { "1", "1" }) }, null, "http://www.tudou.com/programs/view/@vid@/",
                "https://app.service.example/etc/fxz.php?sid=td&vid=@vid@&id=");
        new ParseRule(null, new String[] { KEY_STREAM_URL, "@__ykcid@" }, new String[] { "@__ykcid@" }, new HashMap<String, String>(),
                new SourceHttp[] {
                        new SourceHttp("@__ykcid@", new HashMap<String, String>(), "http://api.3g.youku.com/initial?deviceid=@d40@&os=ios&os_ver=5%2E1%2E1&ver=2%2E4%2E2&pid=YOUR_YOUKU_PID&network=WiFi&btype=iPad1,1&ndeviceid=@d32@&brand=apple",
                                new HashMap<String, String>(), null),
                        new SourceHttp("@su@", new HashMap<String, String>(), "http://api.3g.youku.com/layout/phone2_1/play?id=@vid@&brand=apple&os_ver=5%2E1%2E1&limit=1&type=1&audiolang=1&os=ios&client=iPad1,1&guid=@__ykcid@&ver=2%2E4%2E2&btype=iPad1,1&point=1&pid=YOUR_YOUKU_PID&format=6&network=WiFi",
                                new HashMap<String, String>(), null) },
                new ParserItem[] {
                        new ParserItem("@__ykcid@", new String[] { "@__ykcid@" }, ParseType.json, "@sjson@", null,
                                new String[] { "guid" }),
                        new ParserItem("@su@", new String[] { "@su@" }, ParseType.json, "@html@", null, new String[] {
                                "results.m3u8_hd[0].url", "results.m3u8_mp4[0].url", "results.m3u8[0].url" }) }, null,
                "http://v.youku.com/v_show/id_@vid@.html", "https://app.service.example/etc/fxz.php?sid=yk&vid=@vid@&id=");
        // Uses the same two-step pattern as the rules for sohu and somy: a page fetched into
        // @xml@, then a helper request for @su@, with no parser items. This is the only rule
        // placed under key yk.
        ParseRule YoukuFlvcd = new ParseRule(null, new String[] { KEY_STREAM_URL }, new String[] {}, new HashMap<String, String>(),
                new SourceHttp[] {
                        new SourceHttp("@xml@", new HashMap<String, String>(), "http://m.flvcd.com/parse_m3u8.php?url=http%3A%2F%2Fv.youku.com%2Fv_show%2Fid_@vid@.html&format=super", new HashMap<String, String>(), null),
                        new SourceHttp("@su@", new HashMap<String, String>(), "https://app.service.example/etc/su.php", null, new HashMap<String, String>()) }, null, null,
                "http://v.youku.com/v_show/id_@vid@.html", null);
        // The three JSON paths use filter expressions and narrow in steps. The first takes an
        // rfiles entry whose type is 'vga' and that has a filesize. The second takes type 'm_ipad'
        // with a filesize. The third takes any entry that has a filesize.
        ParseRule Sixsix = new ParseRule(null, new String[] { KEY_STREAM_URL, "@ssid@" }, new String[] { "@ssid@" },
                new HashMap<String, String>(), new SourceHttp[] {
                        new SourceHttp("@ssid@", new HashMap<String, String>(), "http://m.56.com/api/api.ipad.php?type=1&key=YOUR_56_API_KEY&sortid=1",
                                new HashMap<String, String>(), null),
                        new SourceHttp("@su@", new HashMap<String, String>(), "http://vxml.56.com/mobile/@vid@/?src=3gapi", new HashMap<String, String>(), null) },
                new ParserItem[] { new ParserItem("@su@", new String[] { "@su@" }, ParseType.json, "@html@", null,
                        new String[] {
                                "info.rfiles[?(@.type == 'vga')][?(@.filesize)].url",
                                "info.rfiles[?(@.type == 'm_ipad')][?(@.filesize)].url",
                                "info.rfiles[?(@.filesize)].url" }) }, null, "http://m.56.com/view/id-@vid@.html", null);
        // The injected script passes navigator.userAgent, location.href and document.cookie to
        // apphost.postInfo. Those are the same three kinds of value as the extra outputs "@suua",
        // "@suref@" and "@sucookie@". The page template is just @vid@, so for key bd the id itself
        // serves as the address.
        ParseRule GenericFile = new ParseRule(null, new String[] { KEY_STREAM_URL, "@suua", "@sucookie@", "@suref@" }, null,
                new HashMap<String, String>(), new SourceHttp[] {
                        new SourceHttp("@su@", new HashMap<String, String>(), "@fileUrl@", new HashMap<String, String>(), null, false) },
                new SourceCaptcha[] {
                        new SourceCaptcha("@fileUrl@", new HashMap<String, String>(), "@vid@", new HashMap<String, String>(), null, "提取文件后请点【普通下载】", new String[] { "^http.*/file/.*$" },
                                new String[] { "(function(){apphost.postInfo(navigator.userAgent,location.href,document.cookie,null,null,null,null);})();" }) },
                new ParserItem[] {}, null, "@vid@", null);
        // The regex ".*([a-z0-9]{6}).*" backtracks from a greedy prefix, so it captures the last
        // six lowercase letters or digits. For example, "abc1234567" yields "234567". Uppercase
        // letters never fall inside the group.
        ParseRule Ctfile = new ParseRule(null, new String[] { KEY_STREAM_URL }, null, new HashMap<String, String>(), new SourceHttp[] { new SourceHttp("@cturl@",
                new HashMap<String, String>(), "https://app.service.example/etc/ctfile.php", null, new HashMap<String, String>()) }, new SourceCaptcha[] {
                new SourceCaptcha(
                        "@su@",
                        new HashMap<String, String>(),
                        "@cturl@",
                        new HashMap<String, String>(),
                        null,
                        "输入验证码后请点【免费用户单线程下载】或【普通下载】",
                        new String[] { "^http.+/down/.+$" },
                        new String[] { "(function(){apphost.postInfo(navigator.userAgent,location.href,document.cookie,null,null,null,null);})();" }) }, new ParserItem[] {
                new ParserItem("@uid6@", new String[] { "@uid6@" }, ParseType.regex, "@uid@", ".*([a-z0-9]{6}).*", new String[] { "1", "1" }) }, null,
                "http://www.ctfile.com/", null);
        // Has no HTTP sources, only one captcha source, and its URL pattern requires
        // "method=Share.download" somewhere after "http".
        ParseRule Yunpan = new ParseRule(null, new String[] { KEY_STREAM_URL }, null, new HashMap<String, String>(), null, new SourceCaptcha[] {
                new SourceCaptcha(
                        "@su@",
                        new HashMap<String, String>(),
                        "https://yunpan.cn/@vid@",
                        null,
                        null,
                        "提取文件后请点【普通下载】",
                        new String[] { "^http.+method=Share.download.+$" },
                        new String[] { "(function(){apphost.postInfo(navigator.userAgent,location.href,document.cookie,null,null,null,null);})();" }) }, new ParserItem[] {}, null,
                "https://yunpan.cn/@vid@", null);
        // The three JSON paths differ only in the quality label before ".url": highdvd, then dvd,
        // then tv.
        ParseRule Funshion = new ParseRule(null, new String[] { KEY_STREAM_URL }, null, new HashMap<String, String>(), new SourceHttp[] {
                new SourceHttp("@su@", new HashMap<String, String>(), "http://jsonfe.funshion.com/media/?cli=iphone&ver=0.0.0.1&ta=0&mid=@vid@", new HashMap<String, String>(), null) }, new ParserItem[] {
                new ParserItem("@su@", new String[] { "@su@" }, ParseType.json, "@sujson@", null, new String[] {
                        "data.pinfos.mpurls.highdvd.url",
                        "data.pinfos.mpurls.dvd.url",
                        "data.pinfos.mpurls.tv.url" }) }, null, "http://www.fun.tv/subject/@vid@/", null);
        // Two steps. The first JSON item reads one of three mainUrl paths, mp4_1300, mp4_1000 or
        // mp4_350, into @suurl@. The second source uses @suurl@ as its whole URL, and the
        // "location" field of that reply is read into @su@.
        ParseRule Letv = new ParseRule(
                null,
                new String[] { KEY_STREAM_URL },
                null,
                new HashMap<String, String>(),
                new SourceHttp[] {
                        new SourceHttp("@su@", new HashMap<String, String>(), "http://dynamic.app.m.letv.com/android/dynamic.php?mod=minfo&ctl=videofile&act=index&mmsid=@vid@&playid=0&tss=ios&pcode=YOUR_LETV_PCODE&version=1.9.1",
                                new HashMap<String, String>(), null),
                        new SourceHttp("@su@", new HashMap<String, String>(), "@suurl@", new HashMap<String, String>(), null) },
                new ParserItem[] {
                        new ParserItem("@su@", new String[] { "@suurl@" }, ParseType.json, "@suurljson@", null, new String[] {
                                "body.videofile.infos.mp4_1300.mainUrl",
                                "body.videofile.infos.mp4_1000.mainUrl", "body.videofile.infos.mp4_350.mainUrl" }),
                        new ParserItem("@su@", new String[] { "@su@" }, ParseType.json, "@sujson@", null, new String[] { "location" }) },
                null, "http://www.letv.com/ptv/vplay/@vid@.html", "https://app.service.example/etc/fxz.php?sid=le&vid=@vid@&id=");
        // Adds a page fetch before the flow of the previous rule. The regex reads text such as "
        // mmsid: 4567," and captures 4567. The lazy \d+? still takes every digit because a comma
        // must follow. The second source then uses @mmsid@ in place of @vid@.
        ParseRule LetvPage = new ParseRule(
                null,
                new String[] { KEY_STREAM_URL },
                null,
                new HashMap<String, String>(),
                new SourceHttp[] {
                        new SourceHttp("@su@", new HashMap<String, String>(), "http://www.letv.com/ptv/vplay/@vid@.html", new HashMap<String, String>(), null),
                        new SourceHttp("@su@", new HashMap<String, String>(), "http://dynamic.app.m.letv.com/android/dynamic.php?mod=minfo&ctl=videofile&act=index&mmsid=@mmsid@&playid=0&tss=ios&pcode=YOUR_LETV_PCODE&version=1.9.1",
                                new HashMap<String, String>(), null),
                        new SourceHttp("@su@", new HashMap<String, String>(), "@suurl@", new HashMap<String, String>(), null) },
                new ParserItem[] {
                        new ParserItem("@su@", new String[] { "@mmsid@" }, ParseType.regex, "@html@", "\\smmsid:\\s*(\\d+?),", new String[] { "1", "1" }),
                        new ParserItem("@su@", new String[] { "@suurl@" }, ParseType.json, "@suurljson@", null, new String[] {
                                "body.videofile.infos.mp4_1300.mainUrl",
                                "body.videofile.infos.mp4_1000.mainUrl", "body.videofile.infos.mp4_350.mainUrl" }),
                        new ParserItem("@su@", new String[] { "@su@" }, ParseType.json, "@sujson@", null, new String[] { "location" }) }, null,
                "http://www.letv.com/ptv/vplay/@vid@.html", "https://app.service.example/etc/fxz.php?sid=le&vid=@vid@&id=");
        // The five sources depend on earlier tokens. The @xml@ request needs @videoid@, parsed
        // from @html@, and @key@ from the helper. The last source needs @suurl@, parsed from
        // @qurl@. The pattern url=\"(.*?)\" stops at the first closing quote, so url="abc" t="1"
        // yields abc.
        ParseRule Pps = new ParseRule(
                null,
                new String[] { KEY_STREAM_URL },
                null,
                new HashMap<String, String>(),
                new SourceHttp[] {
                        new SourceHttp("@html@", new HashMap<String, String>(), "http://v.pps.tv/play_@vid@.html", new HashMap<String, String>(), null),
                        new SourceHttp("@key@", new HashMap<String, String>(), "https://app.service.example/etc/su.php", null, new HashMap<String, String>()),
                        new SourceHttp("@xml@", new HashMap<String, String>(), "http://dp.ugc.pps.tv/get_play_url_mobile.php?video_id=@videoid@&key=@key@&region=%E4%B8%8A%E6%B5%B7&operator=%E7%94%B5%E4%BF%A1&multisrc=1&can_iqiyi=1&ext=mp4&mobiePlatform=AM&mobileAppVersion=3.2.1",
                                new HashMap<String, String>(), null),
                        new SourceHttp("@qurl@", new HashMap<String, String>(), "https://app.service.example/etc/su.php", null, new HashMap<String, String>()),
                        new SourceHttp("@sujs@", new HashMap<String, String>(), "@suurl@", new HashMap<String, String>(), null) },
                new ParserItem[] {
                        new ParserItem("@videoid@", new String[] { "@videoid@" }, ParseType.regex, "@html@", "\\svideo_id:\\s*\\\"(\\d+?)\\\"", new String[] { "1", "1" }),
                        new ParserItem("@q@", new String[] { "@q@" }, ParseType.regex, "@xml@", "url=\\\"(.*?)\\\"", new String[] { "1", "1" }),
                        new ParserItem("@su@", new String[] { "@su@" }, ParseType.regex, "@qurl@", "\\\"su\\\":\\s*\\\"(.+?)\\\"", new String[] { "1", "1" }),
                        new ParserItem("@suurl@", new String[] { "@suurl@" }, ParseType.regex, "@qurl@", "\\\"suurl\\\":\\s*\\\"(.+?)\\\"", new String[] { "1", "1" }),
                        new ParserItem("@su@", new String[] { "@su@" }, ParseType.regex, "@sujs@", "\\\"l\\\":\\s*\\\"(.+?)\\\"", new String[] { "1", "1" }) }, null,
                "http://v.pps.tv/play_@vid@.html", "https://app.service.example/etc/fxz.php?sid=pps&vid=@vid@&id=");
        // The first regex strips a callback wrapper whose prefix matches the cb parameter in the
        // source URL. A reply of the form prefix_1234({...}); yields the inner {...} as @sujson@.
        // Each group of three JSON paths differs only in the ft value it filters on: 1, then 0,
        // then 5.
        ParseRule Pptv = new ParseRule(
                null,
                new String[] { KEY_STREAM_URL },
                null,
                new HashMap<String, String>(),
                new SourceHttp[] { new SourceHttp("@sujs@", new HashMap<String, String>(), "http://web-play.pptv.com/webplay3-0-@vid@.xml?version=4&type=m3u8.web.pad&cb=pptv_player_@unixmsec@&r=0.1@unixmsec@",
                        new HashMap<String, String>(), null) },
                new ParserItem[] {
                        new ParserItem("@su@", new String[] { "@sujson@" }, ParseType.regex, "@sujs@", "^pptv_player_[0-9]+\\((.*)\\);$", new String[] { "1", "1" }),
                        new ParserItem("@su@", new String[] { "@suhost@" }, ParseType.json, "@sujson@", null, new String[] {
                                "$.childNodes[?(@.ft==1)].childNodes[?(@.tagName=='sh')].childNodes",
                                "$.childNodes[?(@.ft==0)].childNodes[?(@.tagName=='sh')].childNodes",
                                "$.childNodes[?(@.ft==5)].childNodes[?(@.tagName=='sh')].childNodes" }),
                        new ParserItem("@su@", new String[] { "@supath@" }, ParseType.json, "@sujson@", null, new String[] {
                                "$.childNodes[?(@.tagName=='channel')].childNodes[?(@.tagName=='file')].childNodes[?(@.ft==1)].rid",
                                "$.childNodes[?(@.tagName=='channel')].childNodes[?(@.tagName=='file')].childNodes[?(@.ft==0)].rid",
                                "$.childNodes[?(@.tagName=='channel')].childNodes[?(@.tagName=='file')].childNodes[?(@.ft==5)].rid" }),
                        new ParserItem("@su@", new String[] { "@sukey@" }, ParseType.json, "@sujson@", null, new String[] {
                                "$.childNodes[?(@.ft==1)].childNodes[?(@.tagName=='key')].childNodes",
                                "$.childNodes[?(@.ft==0)].childNodes[?(@.tagName=='key')].childNodes",
                                "$.childNodes[?(@.ft==5)].childNodes[?(@.tagName=='key')].childNodes" }) },
                new String[] { "@supath@", ".mp4", ".m3u8", "http://@suhost@/@supath@?type=m3u8.web.pad&k=@sukey@" },
                "http://v.pptv.com/show/@vid@.html",
                "https://app.service.example/etc/fxz.php?sid=pptv&vid=@vid@&id=");
        // Both source URLs request callback=a, and the two regexes "^a\((.*)\)$" remove that
        // wrapper, so a({...}) becomes {...}. The string array after the parser items is a
        // template that joins @suhost@, @supath@ and @sukey@, the three tokens the JSON items
        // extract. The key path uses [*] and can therefore match several entries.
        ParseRule Qq = new ParseRule(
                null,
                new String[] { KEY_STREAM_URL },
                null,
                new HashMap<String, String>(),
                new SourceHttp[] {
                        new SourceHttp("@su@", new HashMap<String, String>(), "http://vv.video.qq.com/getinfo?otype=json&vids=@vid@&callback=a&defaultfmt=hd&charge=0&g_tk=&qq=&appver=2.6.0.4108&sysver=ios7.0.2&device=iPad&modify_time=&lang=zh_CN&guid=@id32@&platform=10403",
                                new HashMap<String, String>(), null),
                        new SourceHttp("@su@", new HashMap<String, String>(), "http://vv.video.qq.com/getbkey?vid=@vid@&format=2&idx=0&otype=json&callback=a&callvar=&charge=0&g_tk=&qq=&appver=2.6.0.4108&sysver=ios7.0.2&device=iPad&modify_time=&lang=zh_CN&guid=@id32@&platform=10403&vt=203",
                                new HashMap<String, String>(), null) },
                new ParserItem[] {
                        new ParserItem("@su@", new String[] { "@hostjson@" }, ParseType.regex, "@hostjs@", "^a\\((.*)\\)$", new String[] { "1", "1" }),
                        new ParserItem("@su@", new String[] { "@keyjson@" }, ParseType.regex, "@keyjs@", "^a\\((.*)\\)$", new String[] { "1", "1" }),
                        new ParserItem("@su@", new String[] { "@suhost@" }, ParseType.json, "@hostjson@", null, new String[] { "$.vl.vi[0].ul.ui[0].url" }),
                        new ParserItem("@su@", new String[] { "@supath@" }, ParseType.json, "@keyjson@", null, new String[] { "$.vl.vi[0].filename" }),
                        new ParserItem("@su@", new String[] { "@sukey@" }, ParseType.json, "@keyjson@", null, new String[] { "$.vl.vi[0].cl.ci[*].key" }) },
                new String[] { "@suhost@@supath@?vkey=@sukey@&sha=&level=3&br=200&fmt=hd&sdtfrom=v3000&platform=10403" },
                "http://v.qq.com/page/e/m/y/@vid@.html", "https://app.service.example/etc/fxz.php?sid=qq&vid=@vid@&id=");
        // A chain of lookups. data.videos[0].videoId from the first reply fills the second URL.
        // data.sourceId from the second reply fills id= in the third. The "data" part of the third
        // reply becomes @sujsone@ before the final helper call produces @su@.
        ParseRule Acfun = new ParseRule(
                null,
                new String[] { KEY_STREAM_URL },
                new String[] {},
                new HashMap<String, String>(),
                new SourceHttp[] {
                        new SourceHttp("@storagejson@", new HashMap<String, String>(), "http://api.aixifan.com/videos/@vid@", new HashMap<String, String>(), null),
                        new SourceHttp("@sourceidjson@", new HashMap<String, String>(), "http://api.aixifan.com/plays/@aixifanvideoid@", new HashMap<String, String>(), null),
                        new SourceHttp(
                                "@playe@",
                                new HashMap<String, String>(),
                                "http://acfun.api.mobile.youku.com/common/partner/play?point=1&id=@sourceId@&local_time=&local_vid=&format=1,5,6,7,8&language=guoyu&did=@id32@&ctype=87&local_point=&audiolang=1&pid=YOUR_ACFUN_PID&",
                                new HashMap<String, String>(), null),
                        new SourceHttp("@su@", new HashMap<String, String>(), "https://app.service.example/etc/su.php", null, new HashMap<String, String>()) },
                new ParserItem[] {
                        new ParserItem("@aixifanvideoid@", new String[] { "@aixifanvideoid@" }, ParseType.json, "@storagejson@", null, new String[] { "data.videos[0].videoId" }),
                        new ParserItem("@sourceId@", new String[] { "@sourceId@" }, ParseType.json, "@sourceidjson@", null, new String[] { "data.sourceId" }),
                        new ParserItem("@sujsone@", new String[] { "@sujsone@" }, ParseType.json, "@playe@", null, new String[] { "data" }) },
                null, "http://www.acfun.tv/v/ac@vid@", null);
        // The two regex items split @vid@ around a slash. For "123/4", "(.+)/.+" captures 123 and
        // ".+/(.+)" captures 4, so the page template becomes ac123_4. Both groups are greedy, so
        // for "12/34/5" the parts are "12/34" and "5". An id with no slash matches neither
        // pattern.
        ParseRule AcfunEpisode = new ParseRule(
                null,
                new String[] { KEY_STREAM_URL },
                new String[] {},
                new HashMap<String, String>(),
                new SourceHttp[] {
                        new SourceHttp("@storagejson@", new HashMap<String, String>(), "http://api.aixifan.com/contents/@vid1@", new HashMap<String, String>(), null),
                        new SourceHttp("@aixifanvideoid@", new HashMap<String, String>(), "https://app.service.example/etc/su.php", null, new HashMap<String, String>()),
                        new SourceHttp("@sourceidjson@", new HashMap<String, String>(), "http://api.aixifan.com/plays/@aixifanvideoid@", new HashMap<String, String>(), null),
                        new SourceHttp(
                                "@playe@",
                                new HashMap<String, String>(),
                                "http://acfun.api.mobile.youku.com/common/partner/play?point=1&id=@sourceId@&local_time=&local_vid=&format=1,5,6,7,8&language=guoyu&did=@id32@&ctype=87&local_point=&audiolang=1&pid=YOUR_ACFUN_PID&",
                                new HashMap<String, String>(), null),
                        new SourceHttp("@su@", new HashMap<String, String>(), "https://app.service.example/etc/su.php", null, new HashMap<String, String>()) },
                new ParserItem[] {
                        new ParserItem("@vid1@", new String[] { "@vid1@" }, ParseType.regex, "@vid@", "(.+)/.+", new String[] { "1", "1" }),
                        new ParserItem("@vid2@", new String[] { "@vid2@" }, ParseType.regex, "@vid@", ".+/(.+)", new String[] { "1", "1" }),
                        new ParserItem("@sourceId@", new String[] { "@sourceId@" }, ParseType.json, "@sourceidjson@", null, new String[] { "data.sourceId" }),
                        new ParserItem("@sujsone@", new String[] { "@sujsone@" }, ParseType.json, "@playe@", null, new String[] { "data" }) },
                null, "http://www.acfun.tv/v/ac@vid1@_@vid2@", null);
        // Puts @vid@ directly into the play request, skipping the two lookups that the rule under
        // key af performs to reach its sourceId.
        ParseRule AcfunYkid = new ParseRule(null, new String[] { KEY_STREAM_URL }, new String[] {}, new HashMap<String, String>(), new SourceHttp[] {
                new SourceHttp(
                        "@playe@",
                        new HashMap<String, String>(),
                        "http://acfun.api.mobile.youku.com/common/partner/play?point=1&id=@vid@&local_time=&local_vid=&format=1,5,6,7,8&language=guoyu&did=@id32@&ctype=87&local_point=&audiolang=1&pid=YOUR_ACFUN_PID&",
                        new HashMap<String, String>(), null),
                new SourceHttp("@su@", new HashMap<String, String>(), "https://app.service.example/etc/su.php", null, new HashMap<String, String>()) },
                new ParserItem[] { new ParserItem("@sujsone@", new String[] { "@sujsone@" }, ParseType.json, "@playe@", null, new String[] { "data" }) }, null,
                "http://www.acfun.tv/v/ac@vid@", null);
        // The first argument here is "i", and in the Av variants "a". These are the same letters
        // getParseRules compares against the current platform.
        ParseRule Bilibili = new ParseRule("i", new String[] { KEY_STREAM_URL }, new String[] {}, new HashMap<String, String>(), new SourceHttp[] {
                new SourceHttp("@htmlcid@", new HashMap<String, String>(), "http://www.bilibili.com/video/av@vid@/", new HashMap<String, String>(), null),
                new SourceHttp("@urlsujson@", new HashMap<String, String>(), "https://app.service.example/etc/su.php", null, new HashMap<String, String>()),
                new SourceHttp("@sujson@", new HashMap<String, String>(), "@urlsujson@", new HashMap<String, String>(), null) }, null, new ParserItem[] {
                new ParserItem("@cid@", new String[] { "@cid@" }, ParseType.regex, "@htmlcid@", "[\\\",]cid=(\\d+)|(0)[^0]+</html>", new String[] { "1", "1", "1", "2" }),
                new ParserItem("@su@", new String[] { "@su@" }, ParseType.json, "@sujson@", null, new String[] { "durl[0].url" }) }, null,
                "http://www.bilibili.com/video/av@vid@/", null);
        // @vid2@ is parsed from "@vid@/1", so a page number always exists. With id "123", the
        // input "123/1" yields 1. With "123/4", the input "123/4/1" yields 4. The cid pattern
        // captures 456 from "cid=456 when it follows a quote or comma. Its second alternative puts
        // a literal 0 in group 2.
        ParseRule BilibiliMobile = new ParseRule("i", new String[] { KEY_STREAM_URL }, new String[] {}, new HashMap<String, String>(), new SourceHttp[] {
                new SourceHttp("@htmlcid@", new HashMap<String, String>(), "http://www.bilibili.com/video/av@vid1@/index_@vid2@.html", new HashMap<String, String>(), null),
                new SourceHttp("@urlsujson@", new HashMap<String, String>(), "https://app.service.example/etc/su.php", null, new HashMap<String, String>()),
                new SourceHttp("@sujson@", new HashMap<String, String>(), "@urlsujson@", new HashMap<String, String>(), null) }, null, new ParserItem[] {
                new ParserItem("@vid1@", new String[] { "@vid1@" }, ParseType.regex, "@vid@", "(\\d+)/?", new String[] { "1", "1" }),
                new ParserItem("@vid2@", new String[] { "@vid2@" }, ParseType.regex, "@vid@/1", "\\d+/(\\d+)/?1?", new String[] { "1", "1" }),
                new ParserItem("@cid@", new String[] { "@cid@" }, ParseType.regex, "@htmlcid@", "[\\\",]cid=(\\d+)|(0)[^0]+</html>", new String[] { "1", "1", "1", "2" }),
                new ParserItem("@su@", new String[] { "@su@" }, ParseType.json, "@sujson@", null, new String[] { "durl[0].url" }) }, null,
                "http://www.bilibili.com/mobile/video/av@vid1@.html#page=@vid2@", null);
        // This "a" variant has an extra helper source that produces @su@, and no JSON item reads
        // durl, unlike the "i" rule with the same page template.
        ParseRule BilibiliAv = new ParseRule("a", new String[] { KEY_STREAM_URL }, new String[] {}, new HashMap<String, String>(), new SourceHttp[] {
                new SourceHttp("@htmlcid@", new HashMap<String, String>(), "http://www.bilibili.com/video/av@vid@/", new HashMap<String, String>(), null),
                new SourceHttp("@urlsujson@", new HashMap<String, String>(), "https://app.service.example/etc/su.php", null, new HashMap<String, String>()),
                new SourceHttp("@sujson@", new HashMap<String, String>(), "@urlsujson@", new HashMap<String, String>(), null),
                new SourceHttp("@su@", new HashMap<String, String>(), "https://app.service.example/etc/su.php", null, new HashMap<String, String>()) }, null, new ParserItem[] { new ParserItem(
                "@cid@", new String[] { "@cid@" }, ParseType.regex, "@htmlcid@", "[\\\",]cid=(\\d+)|(0)[^0]+</html>", new String[] { "1", "1", "1", "2" }) }, null,
                "http://www.bilibili.com/video/av@vid@/", null);
        // Mirrors the previous rule for the two-part id. Under key bbi it sits beside the "i"
        // mobile rule, so each platform keeps one of the pair.
        ParseRule BilibiliMobileAv = new ParseRule("a", new String[] { KEY_STREAM_URL }, new String[] {}, new HashMap<String, String>(), new SourceHttp[] {
                new SourceHttp("@htmlcid@", new HashMap<String, String>(), "http://www.bilibili.com/video/av@vid1@/index_@vid2@.html", new HashMap<String, String>(),
                        null),
                new SourceHttp("@urlsujson@", new HashMap<String, String>(), "https://app.service.example/etc/su.php", null, new HashMap<String, String>()),
                new SourceHttp("@sujson@", new HashMap<String, String>(), "@urlsujson@", new HashMap<String, String>(), null),
                new SourceHttp("@su@", new HashMap<String, String>(), "https://app.service.example/etc/su.php", null, new HashMap<String, String>()) }, null, new ParserItem[] {
                new ParserItem("@vid1@", new String[] { "@vid1@" }, ParseType.regex, "@vid@", "(\\d+)/?", new String[] { "1", "1" }),
                new ParserItem("@vid2@", new String[] { "@vid2@" }, ParseType.regex, "@vid@/1", "\\d+/(\\d+)/?1?", new String[] { "1", "1" }),
                new ParserItem("@cid@", new String[] { "@cid@" }, ParseType.regex, "@htmlcid@", "[\\\",]cid=(\\d+)|(0)[^0]+</html>", new String[] { "1", "1", "1", "2" }) }, null,
                "http://www.bilibili.com/mobile/video/av@vid1@.html#page=@vid2@", null);
        ParseRule Tdan = new ParseRule(null, new String[] { KEY_STREAM_URL, "@suua", "@sucookie@" }, new String[] {}, new HashMap<String, String>(), new SourceHttp[] {
                new SourceHttp("@videojson@", new HashMap<String, String>(), "http://api.tv5201314.com/vdanapi/vdvolume.action?vdId=@vid@", new HashMap<String, String>(), null),
                new SourceHttp("@qqfilejsonraw@", new HashMap<String, String>(), "http://lixian.qq.com/handler/lixian/get_http_url.php", new HashMap<String, String>(), new HashMap<String, String>()) },
                new ParserItem[] {
                        new ParserItem("@qqurl@", new String[] { "@qqurl@" }, ParseType.json, "@videojson@", null, new String[] { "data[0].urls[0].url" }),
                        new ParserItem("@qqfilehash@", new String[] { "@qqfilehash@" }, ParseType.regex, "@qqurl@", "qqxz://filehash=(.+)", new String[] { "1", "1" }),
                        new ParserItem("@qqfilejson@", new String[] { "@qqfilejson@" }, ParseType.regex, "@qqfilejsonraw@", "\\uFEFF?(.+)", new String[] { "1", "1" }),
                        new ParserItem("@suraw@", new String[] { "@suraw@" }, ParseType.json, "@qqfilejson@", null, new String[] { "data.com_url" }),
                        new ParserItem("@qqcookie@", new String[] { "@qqcookie@" }, ParseType.json, "@qqfilejson@", null, new String[] { "data.com_cookie" }),
                        new ParserItem("@sucookie@", new String[] { "@sucookie@" }, ParseType.zip, "FTN5K=@qqcookie@", null, new String[] { "@qqcookie@", "" }),
                        new ParserItem("@su@", new String[] { "@su@" }, ParseType.zip, "@suraw@", null, new String[] {
                                "//xflx.store.cd.qq.com.*?/",
                                "//xfcd.ctfs.ftn.qq.com/",
                                "//xflx.store.sh.qq.com.*?/",
                                "//xfsh.ctfs.ftn.qq.com/",
                                "//xflxsrc.store.qq.com.*?/",
                                "//xfxa.ctfs.ftn.qq.com/",
                                "//xflx.cd.ftn.qq.com.*?/",
                                "//cd.ctfs.ftn.qq.com/",
                                "//xflx.sz.ftn.qq.com.*?/",
                                "//sz.disk.ftn.qq.com/", }) }, null, "http://tdan.com/video/@vid@/",
                null);
        // Keyed by site (SiteKind names), in SiteSources order; rules of one site sit side by side.
        HashMap<String, ParseRule[]> configs = new HashMap<String, ParseRule[]>();
        // The keys td and letv each hold two rules whose first argument is null. getParseRules
        // keeps both on either platform, in the order written.
        configs.put("td", new ParseRule[] { Tudou, TudouIid }); configs.put("yk", new ParseRule[] { YoukuFlvcd }); configs.put("wl", new ParseRule[] { Sixsix });
        // These three keys hold the only rules in the map built with captcha sources.
        configs.put("bd", new ParseRule[] { GenericFile }); configs.put("ctf", new ParseRule[] { Ctfile }); configs.put("sll", new ParseRule[] { Yunpan });
        configs.put("af", new ParseRule[] { Acfun }); configs.put("afi", new ParseRule[] { AcfunEpisode }); configs.put("afy", new ParseRule[] { AcfunYkid });
        // Each of bb and bbi pairs an "a" rule with an "i" rule. On Android getParseRules reduces
        // bb to the "a" rule alone; otherwise it keeps only the "i" rule.
        configs.put("bb", new ParseRule[] { BilibiliAv, Bilibili }); configs.put("bbi", new ParseRule[] { BilibiliMobileAv, BilibiliMobile });
        configs.put("pps", new ParseRule[] { Pps }); configs.put("fun", new ParseRule[] { Funshion }); configs.put("letv", new ParseRule[] { Letv, LetvPage });
        configs.put("pptv", new ParseRule[] { Pptv }); configs.put("qq", new ParseRule[] { Qq }); configs.put("iqy", new ParseRule[] { Iqiyi });
        configs.put("sohu", new ParseRule[] { Sohu }); configs.put("somy", new ParseRule[] { SohuV }); configs.put("tdn", new ParseRule[] { Tdan });
        // 各个网站对应的播放器ua字符串
        HashMap<String, String> uaMap = new HashMap<String, String>();
        // The defaults carry CONFIG_VERSION_DEFAULT. parseConfigFromLocal keeps this config, and a
        // server config replaces it only when its ver is strictly greater.
        return new ParseConfig(configs, uaMap, CONFIG_VERSION_DEFAULT);
    }

    /**
     * Returns true only when the server's version number is greater than this config's ver. A
     * network IOException yields false, so the current config stays in use while offline. This
     * performs an HTTP fetch on every call.
     */
    private boolean needUpdate(Context context) {
        try {
            // The version file is a separate resource from the config JSON that
            // parseConfigFromServer downloads. Nothing here checks that the downloaded config's
            // ver equals the number read.
            String v = new HttpUtil().fetchString(Uri.parse("https://app.service.example/etc/suconfigverv3.html"), null);
            // The check time is recorded only when the reply is non-empty, so an unreachable
            // server leaves the old time in place. needUpdateAccordingToHours will then try again
            // on its next call. The time is saved before the reply is parsed, so an unparsable
            // reply still counts as a check.
            if (v != null && v.length() > 0)
                AppUtils.saveRecentTime(context, "checksuconfigversiontime");
            int configver = AppUtils.parseLeadingInt(v);
            // The comparison is strict. With ver 57, a reply of 58 requests an update, and a reply
            // of 57 or less does not.
            if (ver < configver)
                return true;
        } catch (IOException e) {
        }
        // Reached when the versions match or an older one is reported, and after an IOException.
        // Any other exception from the fetch or the parse is not caught and leaves this method.
        return false;
    }

    /**
     * Never returns null. Stored JSON that is absent, fails to parse, or is older than the
     * built-in version is replaced by the defaults.
     */
    private static ParseConfig parseConfigFromLocal(Context context) {
        // Uses the same preference name and key that parseConfigFromServer writes, so a saved
        // server config is what this reads back.
        String config = AppUtils.getNamedPref(context, "suconfig", "suconfig");
        ParseConfig parseConfig = null;
        // Gson returns null for an empty document, so an empty stored string also leads to the
        // defaults.
        if (config != null) {
            // Gson fills the private fields by their names, mConfigs, mPlayerUAs and ver, and
            // skips static fields. Renaming a field therefore breaks reading of both stored and
            // server JSON. A JSON object without "ver" gives 0.
            try {
                // A parse failure is swallowed and leaves parseConfig null, which sends control to
                // the built-in defaults below.
                parseConfig = new GsonBuilder().create().fromJson(config, ParseConfig.class);
            } catch (JsonSyntaxException e) {
            }
        }
        // A stored copy older than the built-in version is ignored. Raising CONFIG_VERSION_DEFAULT
        // therefore makes every installed client drop its cached server config and use
        // getDefaultParseConfig() instead.
        if (parseConfig == null || parseConfig.ver < CONFIG_VERSION_DEFAULT) {
            // For example, a stored copy with ver 56, or with no ver field and so 0, loses to the
            // built-in 57 and is replaced here.
            parseConfig = getDefaultParseConfig();
            // The serialized defaults are only written to the log here; they are not stored, so
            // this branch runs again on every start until a newer server config is saved.
            String jsonConfig = new GsonBuilder().setPrettyPrinting().create().toJson(parseConfig, ParseConfig.class);
            // Logged at verbose level under the tag "json". This output shows the field layout a
            // stored or server config must follow.
            Log.v("json", jsonConfig);
        }
        return parseConfig;
    }

    /**
     * Returns null on a network error, an empty body, or JSON that fails to parse. The caller gets
     * no indication which of these happened.
     */
    private static ParseConfig parseConfigFromServer(Context context) {
        try {
            // Synchronous fetch of the full config. Any IOException is caught by the outer
            // handler, and the method returns null.
            String jsonConfig = new HttpUtil().fetchString(Uri.parse("https://app.service.example/etc/suconfigv3.js"), null);
            if (jsonConfig != null && jsonConfig.length() > 0) {
                try {
                    ParseConfig parseConfig = new GsonBuilder().create().fromJson(jsonConfig, ParseConfig.class);
                    // Only a config newer than the built-in one is persisted, and the check time
                    // is recorded only then. An older or equal server config is still returned and
                    // used for this call. The next start falls back to the local copy or the
                    // defaults again.
                    if (parseConfig.ver > CONFIG_VERSION_DEFAULT) {
                        // The raw reply text is stored exactly as received, not re-serialized, so
                        // parseConfigFromLocal later parses the same text.
                        AppUtils.setNamedPref(context, "suconfig", "suconfig", jsonConfig);
                        AppUtils.saveRecentTime(context, "checksuconfigversiontime");
                    }
                    // Returned even when ver is at or below CONFIG_VERSION_DEFAULT and nothing was
                    // saved.
                    return parseConfig;
                } catch (JsonSyntaxException e) {
                }
            }
        } catch (IOException e2) {
        }
        // Reached on an IOException, an empty body or a JsonSyntaxException.
        return null;
    }

    /**
     * Returns null when there is no user-agent map or the site has no entry.
     */
    public String getPlayerUA(String site) {
        // A config read from JSON without mPlayerUAs has a null map here. The built-in config has
        // an empty one, so every site gets null.
        if (null == mPlayerUAs) return null;
        return mPlayerUAs.get(site);
    }

    /**
     * Limits version checks to at most one per interval of the given number of hours, based on the
     * last recorded check time. Because that time is saved only on a non-empty reply, a failing
     * server is retried on every call once the interval has passed.
     */
    public boolean needUpdateAccordingToHours(Context context, float hours) {
        // With hours = 24, a check saved 30 hours ago leads to a network check, while one saved 10
        // hours ago returns false with no request. A true result only reports that a newer version
        // exists; reloading it is left to get.
        if (AppUtils.isOlderThanHours(context, "checksuconfigversiontime", hours))
            return needUpdate(context);
        return false;
    }

    /**
     * Returns null when there are no rules or the site has none. Otherwise returns only the rules
     * whose targetOnly is null or contains the current platform letter, "a" or "i".
     */
    public ParseRule[] getParseRules(String site) {
        // Null when the JSON that built this config had no mConfigs.
        if (mConfigs == null) return null;
        ParseRule[] rules = mConfigs.get(site);
        if (null != rules) {
            // When every rule already fits the current platform, the original array is returned
            // unchanged and no copy is made.
            boolean allFitTarget = true;
            // The letter is chosen afresh on each call, but the filtered array stored below is
            // reused for later calls.
            String target = RulePlatform.isAndroid() ? "a" : "i";
            for (ParseRule rule : rules) {
                // A rule whose targetOnly is null applies to both platforms. The scan stops at the
                // first rule that excludes the current one, because a single such rule is enough
                // to require filtering.
                if (null != rule.targetOnly && !rule.targetOnly.contains(target)) {
                    allFitTarget = false;
                    break;
                }
            }
            if (!allFitTarget) {
                // 删除非本平台的解析规则
                Vector<ParseRule> vrules = new Vector<ParseRule>(rules.length - 1);
                // The second pass keeps the surviving rules in their original order.
                for (ParseRule rule : rules) {
                    if (null == rule.targetOnly || rule.targetOnly.contains(target))
                        vrules.add(rule);
                }
                // If every rule of a site excludes this platform, the result is an empty array,
                // not null, and that empty array is what gets stored.
                rules = vrules.toArray(new ParseRule[0]);
                // The filtered array replaces the map entry, so later calls skip the filter for
                // this site. The entry now holds only rules for the platform seen on the first
                // call; rules dropped then are not restored if RulePlatform.isAndroid() later
                // returns the other value.
                mConfigs.put(site, rules);
            }
        }
        // The array returned is the one held in mConfigs, so a caller that changes its elements
        // changes the stored rules for that site.
        return rules;
    }
}
