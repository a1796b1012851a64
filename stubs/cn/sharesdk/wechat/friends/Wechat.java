// Stand-in for ShareSDK's WeChat (chat session) platform, which no public registry serves:
// only the platform name the app passes to ShareSender.
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
