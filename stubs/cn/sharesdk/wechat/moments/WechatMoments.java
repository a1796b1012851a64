// Stand-in for ShareSDK's WeChat moments (timeline) platform, which no public registry serves:
// only the platform name the app passes to ShareSender.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
