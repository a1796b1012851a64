// Stand-in for ShareSDK's QQ platform, which no public registry serves: only the platform name
// the app passes to ShareSender.
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
