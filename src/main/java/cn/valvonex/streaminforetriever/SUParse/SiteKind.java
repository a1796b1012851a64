/*
 * Each constant's constructor stores a label and a SiteSources value in public final fields, so
 * callers read kind.displayName and kind.source directly. The labels are Chinese text or brand
 * spellings as they stand. Related constants such as af, afi and afy each point at their own
 * SiteSources entry. Some, such as af and afi, use an entry whose name differs from the key.
 */
package cn.valvonex.streaminforetriever.SUParse;

/**
 * Pairs each site key with a display label and its SiteSources entry. Renaming or reordering
 * constants changes name() and ordinal() for any code that stores or matches them.
 */
public enum SiteKind {
    td("土豆（旧）", SiteSources.td),
    tdu("土豆", SiteSources.tdu),
    yk("优酷", SiteSources.yk),
    wl("56我乐", SiteSources.wl),
    bd("百度盘", SiteSources.bd),
    ctf("CT盘", SiteSources.ctf),
    sll("360云盘", SiteSources.sll),
    af("AcFun", SiteSources.afWeb),
    afi("AcFun（剧集）", SiteSources.afiWeb),
    afy("AcFun（ykid）", SiteSources.afy),
    bb("Bilibili", SiteSources.bb),
    bbi("Bilibili（剧集）", SiteSources.bbi),
    dyd("DiYiDan", SiteSources.dyd),
    pps("PPS", SiteSources.pps),
    fun("风行", SiteSources.fun),
    letv("乐视", SiteSources.letv),
    ones("空中盘", SiteSources.ones),
    pptv("PPTV", SiteSources.pptv),
    qq("QQ视频", SiteSources.qq),
    iqy("爱奇艺", SiteSources.iqy),
    sohu("搜狐视频", SiteSources.sohu),
    somy("搜狐上传", SiteSources.somy),
    tdn("推单视频", SiteSources.tdn),
    sjysid("四酱云分享", SiteSources.sjysid),
    sjyfnid("四酱云文件", SiteSources.sjyfnid),
    urlj("视频链接", SiteSources.urlj),
    urlS("多重视频链接", SiteSources.urlS);

    public final String displayName;
    public final SiteSources source;

    SiteKind(String displayName, SiteSources source) {
        this.displayName = displayName;
        this.source = source;
    }
}
