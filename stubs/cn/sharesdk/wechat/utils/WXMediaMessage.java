// Stand-in for ShareSDK's WeChat media message, which no public registry serves: the fields
// WXEntryActivity reads from a message that WeChat hands in.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    public Object mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;
}
