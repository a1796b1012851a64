/*
 * Builds and holds the table that maps each video source tag to the rules for recognising that
 * source's page URLs and pulling a video id out of them. The private static builder makes one
 * ParseRule per page type, wraps them in VideoSourceParsingRule entries keyed by the SiteKind
 * constant's name, and returns the map. A config is only a version number plus that map, fixed by
 * the constructor, since both setters are private and called nowhere else. The shared default
 * instance is built once during class initialisation, and callers read it through getRules, getVer
 * and getVideoSourceName.
 */
package cn.valvonex.messenger.Utility.SourceParse;

import cn.valvonex.messenger.Utility.SourceParse.VideoSourceParsingRule.PageParsingRule;
import cn.valvonex.streaminforetriever.SUParse.ParseRule;
import cn.valvonex.streaminforetriever.SUParse.ParseType;
import cn.valvonex.streaminforetriever.SUParse.ParserItem;
import cn.valvonex.streaminforetriever.SUParse.SiteKind;
import cn.valvonex.streaminforetriever.SUParse.SourceHttp;

import java.util.HashMap;

/**
 * Video Source parsing rules
 */
public class VideoPageParsingConfig {
    /**
     * Version number of this rule set, set once by the constructor. The built-in default carries
     * CONFIG_VERSION_DEFAULT.
     */
    private int ver;

    /**
     * Public and not final, so other code can reassign it. The int is copied into sDefaultConfig
     * at class initialisation, so a later change does not alter that instance's version.
     */
    public static int CONFIG_VERSION_DEFAULT = 1;
    /**
     * Built during class initialisation, after CONFIG_VERSION_DEFAULT because it is declared below
     * it, so the version read here is 1. Any exception thrown while building the rules surfaces as
     * an ExceptionInInitializerError on first use of the class. Every reader of this field shares
     * the one map instance.
     */
    public static VideoPageParsingConfig sDefaultConfig = new VideoPageParsingConfig(CONFIG_VERSION_DEFAULT, getDefaultParseConfig());

    /**
     * Stores both arguments as given, with no copy and no null check. A null map is accepted here
     * and only fails later, when getVideoSourceName dereferences it.
     */
    public VideoPageParsingConfig(int ver, HashMap<String, VideoSourceParsingRule> rules) {
        setVer(ver);
        setRules(rules);
    }

    /**
     * @return Site info, each site has parsingRule item and one or more parser item
     */
    @SuppressWarnings("serial")
    private static HashMap<String, VideoSourceParsingRule> getDefaultParseConfig() {

        // Acfun video page
        // Format: "http://.+.acfun.cn/.+ac\d+|http://.+.acfun.cn/.+ac=\d+" or "http://.+.acfun.cn/.+part=\d+"
        ParseRule ParseR_acfun_v =
                new ParseRule(null, new String[]{"@vid@"}, null,
                        new HashMap<String, String>() {},
                        new SourceHttp[] {},
                        new ParserItem[] {
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.+.acfun.cn/.+ac(\\d+)",
                                        new String[]{"1","1"}),
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.+.acfun.cn/.+[#\\?]ac=(\\d+)",
                                        new String[]{"1","1"})
                                        }, null, null, null);

        // Format: "http://.+.acfun.cn/.+part=\d+"
        ParseRule ParseR_acfun_v_album =
                new ParseRule(null, new String[]{"@vid@"}, null,
                        new HashMap<String, String>() {},
                        new SourceHttp[] {},
                        new ParserItem[] {
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.+.acfun.cn/.+[\\?\\#]ac=(\\d+).+",
                                        new String[]{"1","1"}),
                                new ParserItem("@vid2@", new String[]{"@vid2@"},
                                        ParseType.regex, "@url@",
                                        "http://.+.acfun.cn/.+[\\;\\&]part=(\\d+)",
                                        new String[]{"1","1"})
                        }, new String[]{"@vid@/@vid2@"} ,null, null);

        // Bilibili(bilibili) video page
        // Format: "http://m.acg.tv/video/av\d+.html"
        ParseRule ParseR_bilibili_v =
                new ParseRule(null, new String[]{"@vid@"}, null,
                        new HashMap<String, String>() {},
                        new SourceHttp[] {},
                        new ParserItem[] {
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://m.acg.tv/video/av(\\d+).html",
                                        new String[]{"1","1"}),
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.+.bilibili.com/video/av(\\d+)(.html|/)",
                                        new String[]{"1","1"})
                        }, null, null, null);

        // Bilibili(acg.tv) video page
        // Format: "http://m.acg.tv/video/av\d+.html#page=\d+"
        ParseRule ParseR_bilibili_v_album =
                new ParseRule(null, new String[]{"@vid@"}, null,
                        new HashMap<String, String>() {},
                        new SourceHttp[] {},
                        new ParserItem[] {
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://m.acg.tv/video/av(\\d+).html",
                                        new String[]{"1","1"}),
                                new ParserItem("@vid2@", new String[]{"@vid2@"},
                                        ParseType.regex, "@url@",
                                        "http://m.acg.tv/video/av\\d+.html#page=(\\d+)",
                                        new String[]{"1","1"})
                        }, new String[]{"@vid@/@vid2@"} ,null, null);

        // 百度网盘
        // Format: "http://pan.baidu.com/s/.+"
        ParseRule ParseR_baidu_v =
                new ParseRule(null, new String[]{"@vid@"}, null,
                        new HashMap<String, String>() {},
                        new SourceHttp[] {},
                        new ParserItem[] {
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "(http://pan.baidu.com/s/[^/?&]*)",
                                        new String[]{"1","1"}),
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "(http://pan.baidu.com/share/link\\?shareid=\\d+&uk=\\d+)",
                                        new String[]{"1","1"})
                        }, null, null, null);

        // 城通网盘
        // Format: "http://*ctfile.com/fs/.+"
        ParseRule ParseR_ct_v =
                new ParseRule(null, new String[]{"@vid@"}, null,
                        null,
                        null,
                        new ParserItem[] {
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.*ctfile.com/fs/(.+)",
                                        new String[]{"1","1"})
                        }, null, null, null);

        // 第一弹
        // Format: "http[s]://www.diyidan.com/main/post/\d+/detail/1"
        ParseRule ParseR_diyidan_v =
                new ParseRule(null, new String[]{"@vid@"}, null,
                        new HashMap<String, String>() {},
                        new SourceHttp[] {},
                        new ParserItem[] {
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http[s]*://www.diyidan.com/main/post/(\\d+)/detail/1.*",
                                        new String[]{"1","1"})
                        }, null, null, null);

        // iQIYI(m.iQIYI) video page
        // Format: "http://.*iqiyi.com/v_.+.html|http://.*iqiyi.com/w_.+.html"
        ParseRule ParseR_iqiyi_v =
                new ParseRule(null, new String[]{"@vid@"}, null,
                        new HashMap<String, String>() {},
                        new SourceHttp[] {},
                        new ParserItem[] {
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex,  "@url@",
                                        "http://.*iqiyi.com/[vw]_(.+).html.*",
                                        new String[]{"1","1"})
                        }, null, null, null);

        // LETV video page
        final ParseRule ParseR_letv_v =
                new ParseRule(null, new String[]{"@vid@"}, null,
                        new HashMap<String, String>() {},
                        new SourceHttp[] {},
                        new ParserItem[] {
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex,  "@url@",
                                        ".+[_/](\\d+).html.*",
                                        new String[]{"1","1"})
                        }, null, null, null);

        // PPS(start with m.) video page
        final ParseRule ParseR_pps_v =
                new ParseRule(null, new String[]{"@vid@"}, null,
                        new HashMap<String, String>() {},
                        new SourceHttp[] {},
                        new ParserItem[] {
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.+.pps.tv/play_(.+).html.*",
                                        new String[]{"1","1"})
                        }, null, null, null);

        // QQ video page
        final ParseRule ParseR_qq_v =
                new ParseRule(null, new String[]{"@vid@"}, null,
                        new HashMap<String, String>() {},
                        new SourceHttp[] {},
                        new ParserItem[] {
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.*v.qq.com/.+vid=([^&]+)",
                                        new String[]{"1","1"}),
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.*v.qq.com/page/.+/.+/.+/(.+).html",
                                        new String[]{"1","1"})
                        }, null, null, null);

        // Sohu video page
        // Format: "http://m.tv.sohu.com/x\d+.shtml|http://.*tv.sohu.com/.*/n\d+.shtml.*"
        final ParseRule ParseR_sohu_v_mobilePage = new ParseRule(null, new String[]{"@vid@"}, null,
                new HashMap<String, String>() {},
                new SourceHttp[] {},
                new ParserItem[] {
                        new ParserItem("@vid@", new String[]{"@vid@"},
                                ParseType.regex, "@url@",
                                "http://m.tv.sohu.com/x(\\d+).shtml.*",
                                new String[]{"1","1"})
                }, null, null,null
        );

        // PC page: the vid is read from the downloaded page html
        final ParseRule ParseR_sohu_v_pcPage = new ParseRule(null, new String[]{"@vid@"}, null,
                new HashMap<String, String>() {},
                new SourceHttp[] {
                        new SourceHttp("@html@",
                                new HashMap<String, String>(){{
                                    // The only entry in the map handed to the PC-page SourceHttp.
                                    // It uses the same double-brace form as the outer map, so the
                                    // map is an anonymous HashMap subclass, which is why the
                                    // method carries @SuppressWarnings("serial").
                                    put("@html@","@");
                                }},
                                "@url@",
                                null,null)
                },
                new ParserItem[] {
                        new ParserItem("@vid@", new String[]{"@vid@"},
                                ParseType.regex, "@html@",
                                "\\svid:\"(\\d+?)\"",
                                new String[]{"1","1"}),
                        new ParserItem("@vid@", new String[]{"@vid@"},
                                ParseType.regex, "@html@",
                                "\\svid=\"(\\d+?)\"",
                                new String[]{"1","1"})
                }, null, null,null
        );

        // Somy video page
        // Format: "http://.*tv.sohu.com/v\d+.shtml|http://.*tv.sohu.com/u/vw/\d+.shtml|http://.*tv.sohu.com/.+/\d+/\d+.shtml.*"
        final ParseRule ParseR_somy_v =
                new ParseRule(null, new String[]{"@vid@"}, null,
                        new HashMap<String, String>() {},
                        new SourceHttp[] {},
                        new ParserItem[] {
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.*tv.sohu.com/v(\\d+).shtml.*",
                                        new String[]{"1","1"}),
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.*tv.sohu.com/u/vw/(\\d+).shtml.*",
                                        new String[]{"1","1"}),
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.*tv.sohu.com/.+/\\d+/(\\d+).shtml.*",
                                        new String[]{"1","1"})
                        }, null, null,null
        );


        // Tudou video page
        // Format:"http://.*tudou.com/programs/view/.+", Or "http://.*tudou.com/listplay/.+", Or "http://.*tudou.com/albumplay/.+"
        ParseRule ParseR_tudou_v =
                new ParseRule(null, new String[]{"@vid@"}, null,
                        new HashMap<String, String>() {},
                        new SourceHttp[] {},
                        new ParserItem[] {
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.*tudou.com/programs/view/(.+)",
                                        new String[]{"1","1"}),
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.*tudou.com/programs/view/(.+)/",
                                        new String[]{"1","1"}),
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.*tudou.com/listplay/.+/(.+).html.*",
                                        new String[]{"1","1"}),
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.*tudou.com/albumplay/.+/(.+).html.*",
                                        new String[]{"1","1"})
                        }, null, null, null);

        // 56 video page
        // Format:"http://.*56.com.*/v_(.+).html", Or "http://.*56.com.*/id-(.+).html"
        ParseRule ParseR_56_v =
                new ParseRule(null, new String[]{"@vid@"}, null,
                        new HashMap<String, String>() {},
                        new SourceHttp[] {},
                        new ParserItem[] {
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.*56.com.*/v_(.+).html.*",
                                        new String[]{"1","1"}),
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.*56.com.*/id-(.+).html.*",
                                        new String[]{"1","1"})
                        }, null, null, null);

        // Youku video page
        // Format:"http://.*youku.com.*/id_(.+).html"
        ParseRule ParseR_youku_v =
                new ParseRule(null, new String[]{"@vid@"}, null,
                        new HashMap<String, String>() {},
                        new SourceHttp[] {},
                        new ParserItem[] {
                                new ParserItem("@vid@", new String[]{"@vid@"},
                                        ParseType.regex, "@url@",
                                        "http://.*youku.com.*/id_(.+).html.*",
                                        new String[]{"1","1"})
                        }, null, null, null);

        // doubanMovie
        // 格式正则"https://.*douban.com.*/movie/subject/.*"
        final ParseRule ParseR_douban_v_mobilePage = new ParseRule(null, new String[]{"@vid@"}, null,
                new HashMap<String, String>() {},
                new SourceHttp[] {},
                new ParserItem[] {
                        new ParserItem("@vid@", new String[]{"@vid@"},
                                ParseType.regex, "@url@",
                                "https://.*douban.com.*/movie/subject/(.+)/.*",
                                new String[]{"1","1"})
                }, null, null,null
        );


        // Double-brace initialisation: an anonymous HashMap subclass whose instance initialiser
        // runs every put below. It captures the local ParseRule variables, which is allowed
        // because none of them is reassigned. Every key is sk.name(), so the keys are the SiteKind
        // constant names such as "af" or "qq", and getVideoSourceName must be called with those
        // exact strings. The variable sk is reused for each entry. A second put under the same
        // name would silently replace the first.
        return new HashMap<String, VideoSourceParsingRule>() {{
            // ac娘网 "af"
            SiteKind sk = SiteKind.af;
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://www.acfun.cn",
                            "http://.+.acfun.cn/.+",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "http://.+.acfun.cn/.+ac\\d+|http://.+.acfun.cn/.+ac=\\d+",
                                            new ParseRule[]{
                                                    ParseR_acfun_v
                                            }
                                    )
                            }
                    ));

            // ac娘网 "afi"
            sk = SiteKind.afi;
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://www.acfun.cn",
                            "http://.+.acfun.cn/.+part=\\d+",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "http://.+.acfun.cn/.+part=\\d+",
                                            new ParseRule[]{
                                                    ParseR_acfun_v_album
                                            }
                                    )
                            }
                    ));

            // ac娘网 "afy"
            sk = SiteKind.afy;
            // Registered with a null site pattern and a zero-length page-rule array. This differs
            // from tdn and the entries after it, which pass null for the array, so code walking
            // page rules must cope with both empty and null.
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://www.acfun.cn",
                            null,
                            new PageParsingRule[0]
                    ));

            // bilibili "bb"
            sk = SiteKind.bb;
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://bilibili.com",
                            "http://m.acg.tv/video/av\\d+.html|http://.+.bilibili.com/video/av\\d+/|http://.+.bilibili.com/video/av\\d+.html",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "http://m.acg.tv/video/av.*|http://.+.bilibili.com/video/av\\d+.html|http://.+.bilibili.com/video/av\\d+/",
                                            new ParseRule[]{
                                                    ParseR_bilibili_v
                                            }
                                    )
                            }
                    ));

            // bilibili-专辑 "bbi" 激活条件 "#page=\\d+"
            sk = SiteKind.bbi;
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://bilibili.com",
                            "http://m.acg.tv/video/av\\d+.html#page=\\d+",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "http://m.acg.tv/video/av\\d+.html#page=\\d+",
                                            new ParseRule[]{
                                                    ParseR_bilibili_v_album
                                            }
                                    )
                            }
                    ));

            // 百度网盘 "bd"
            sk = SiteKind.bd;
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://pan.baidu.com",
                            "http://pan.baidu.com/s/.*|http://pan.baidu.com/share/link\\?shareid=\\d+&uk=\\d+",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "http://pan.baidu.com/s/.*|http://pan.baidu.com/share/link\\?shareid=\\d+&uk=\\d+",
                                            new ParseRule[]{
                                                    ParseR_baidu_v
                                            }
                                    )
                            }
                    ));


            // 城通网盘 "ctf"
            sk = SiteKind.ctf;
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://ctfile.com",
                            "http://.*ctfile.com/fs/.*",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "http://.*ctfile.com/fs/.+",
                                            new ParseRule[]{
                                                    ParseR_ct_v
                                            }
                                    )
                            }
                    ));


            // 第一弹 "dyd"
            sk = SiteKind.dyd;
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "https://www.diyidan.com",
                            "http[s]*://www.diyidan.com/main/post/\\d+/detail/1.*",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "http[s]*://www.diyidan.com/main/post/\\d+/detail/1.*",
                                            new ParseRule[]{
                                                    ParseR_diyidan_v
                                            }
                                    )
                            }
                    ));


            // 爱奇艺 "iqy"
            sk = SiteKind.iqy;
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://m.iqiyi.com",
                            "http://.*iqiyi.com/[vw]_.+.html.*",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "http://.*iqiyi.com/[vw]_.+.html.*",
                                            new ParseRule[]{
                                                    ParseR_iqiyi_v
                                            }
                                    )
                            }
                    ));

            // 乐视 "letv"
            sk = SiteKind.letv;
            // Held in one variable so the site-level pattern and the page pattern below cannot
            // drift apart. It accepts both "vplay_<digits>.html" and ".../vplay/<digits>.html".
            String rule = "http://.*letv.com/vplay_\\d+.html.*|http://.*letv.com/.*vplay/\\d+.html.*";
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://letv.com",
                            rule,
                            new VideoSourceParsingRule.PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            rule,
                                            new ParseRule[]{ParseR_letv_v}
                                    )

                            }
                    ));

            // PPS "pps"
            sk = SiteKind.pps;
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://m.pps.tv",
                            "http://.+.pps.tv/play_.+.html.*",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "http://.+.pps.tv/play_.+.html.*",
                                            new ParseRule[]{
                                                    ParseR_pps_v
                                            }
                                    )
                            }
                    ));

            // QQ "qq"
            sk = SiteKind.qq;
            // The group in the second alternative captures nothing that matching needs; it only
            // matters in the parser item. In the vid= form the capture stops at the next parameter:
            // "...?vid=x123" and "...?vid=x123&a=1" both give "x123".
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://v.qq.com",
                            "http://.*v.qq.com/.+vid=.+|http://.*v.qq.com/page/.+/.+/.+/(.+).html",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "http://.*v.qq.com/.+vid=.+|http://.*v.qq.com/page/.+/.+/.+/(.+).html",
                                            new ParseRule[]{
                                                    ParseR_qq_v
                                            }
                                    )
                            }
                    ));

            // sohu "sohu": mobile page and PC page
            sk = SiteKind.sohu;
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://tv.sohu.com",
                            "http://.*tv.sohu.com/.*/n\\d+.shtml.*|http://m.tv.sohu.com/x\\d+.shtml.*",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "http://m.tv.sohu.com/x\\d+.shtml.*",
                                            new ParseRule[]{
                                                    ParseR_sohu_v_mobilePage
                                            }
                                    ),
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "http://.*tv.sohu.com/.*/n\\d+.shtml.*",
                                            new ParseRule[]{
                                                    ParseR_sohu_v_pcPage
                                            }
                                    )
                            }
                    ));

            // somy "somy"
            sk = SiteKind.somy;
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://tv.sohu.com",
                            "http://.*tv.sohu.com/.*/\\d+.shtml.*|http://m.tv.sohu.com/v\\d+.shtml.*",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "http://.*tv.sohu.com/.*/\\d+.shtml.*|http://m.tv.sohu.com/v\\d+.shtml.*",
                                            new ParseRule[]{
                                                    ParseR_somy_v
                                            }
                                    )
                            }
                    ));

            // "tdn"
            sk = SiteKind.tdn;
            // Only a base URL is set. Both the site pattern and the page-rule array are null, so
            // no URL is parsed for this source through these rules.
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://tdan.com",
                            null,
                            null
                    ));

            // tudou "tdu"
            sk = SiteKind.tdu;
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://tudou.com",
                            "http://.*tudou.com/programs/view/.+|http://.*tudou.com/listplay/.+|http://.*tudou.com/albumplay/.+",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "http://.*tudou.com/programs/view/.+|http://.*tudou.com/listplay/.+|http://.*tudou.com/albumplay/.+",
                                            new ParseRule[]{
                                                    ParseR_tudou_v
                                            }
                                    )
                            }
                    ));


            // 56网 "wl"
            sk = SiteKind.wl;
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://56.com",
                            "http://.*56.com.*/v_(.+).html.*|http://.*56.com.*/id-(.+).html.*",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "http://.*56.com.*/v_(.+).html.*|http://.*56.com.*/id-(.+).html.*",
                                            new ParseRule[]{
                                                    ParseR_56_v
                                            }
                                    )
                            }
                    ));


            // 优酷 "yk"
            sk = SiteKind.yk;
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://youku.com",
                            "http://.*youku.com.*/id_(.+).html.*",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "http://.*youku.com.*/id_(.+).html.*",
                                            new ParseRule[]{
                                                    ParseR_youku_v
                                            }
                                    )
                            }
                    ));

            // 速度云盘分享链接 "sjysid"
            sk = SiteKind.sjysid;
            // Only a base URL is set, with null patterns and null page rules, like tdn.
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://share.accelerider.com/",
                            null,
                            null
                    ));

            // 速度云盘文件 "sjyfnid"
            sk = SiteKind.sjyfnid;
            // Shares the same base URL as sjysid and is likewise registered without any matching
            // or parsing rules.
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://share.accelerider.com/",
                            null,
                            null
                    ));

            // 1905 "ones"
            sk = SiteKind.ones;
            // Registered with the same base URL as the two entries above and no patterns. Only its
            // key and display name distinguish it.
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://share.accelerider.com/",
                            null,
                            null
                    ));

            // 网页 本地视频 "urlj"
            sk = SiteKind.urlj;
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://m.douban.com/movie/",
                            "https://.*douban.com.*/movie/subject/.*",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "https://.*douban.com.*/movie/subject/.*",
                                            new ParseRule[]{
                                                    ParseR_douban_v_mobilePage
                                            }
                                    )
                            }
                    ));

            // 网页 本地视频 "urlS"
            sk = SiteKind.urlS;
            // A second key with exactly the same patterns and rule object as urlj. Only the
            // SiteKind name and display name tell the two apart.
            put(sk.name(),
                    new VideoSourceParsingRule(
                            sk.name(),
                            sk.displayName,
                            "http://m.douban.com/movie/",
                            "https://.*douban.com.*/movie/subject/.*",
                            new PageParsingRule[]{
                                    new VideoSourceParsingRule.PageParsingRule(
                                            "https://.*douban.com.*/movie/subject/.*",
                                            new ParseRule[]{
                                                    ParseR_douban_v_mobilePage
                                            }
                                    )
                            }
                    ));
        }};
    }

    /**
     * Returns the stored map itself. Callers that add or remove entries change this config, and
     * for sDefaultConfig they change what every other user sees.
     */
    public HashMap<String, VideoSourceParsingRule> getRules() {
        return rules;
    }

    /**
     * Keyed by SiteKind constant name. The only writer is the constructor, through setRules.
     */
    private HashMap<String, VideoSourceParsingRule> rules;

    /**
     * Private and called only from the constructor, so the map reference cannot be swapped after
     * construction. Its contents can still change through getRules.
     */
    private void setRules(HashMap<String, VideoSourceParsingRule> rules) {
        this.rules = rules;
    }

    /**
     * The version passed in at construction; 1 for sDefaultConfig.
     */
    public int getVer() {
        return ver;
    }

    /**
     * Private and called only from the constructor, so ver is fixed for the life of the object.
     */
    private void setVer(int ver) {
        this.ver = ver;
    }

    /**
     * Looks the tag up as a key and returns that entry's getSourceName(). For example, "qq" reads
     * the entry put under SiteKind.qq.name(). A tag that is not a key, including null or a display
     * name, makes get return null, and the call then throws NullPointerException, as it also does
     * when the map is null.
     */
    public String getVideoSourceName(String sourceTag) {
        return rules.get(sourceTag).getSourceName();
    }
}
