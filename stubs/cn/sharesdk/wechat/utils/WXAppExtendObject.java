// Stand-in for ShareSDK's WeChat app-extend media object, which no public registry serves: the
// fields WXEntryActivity reads (inline data, extra info, or a file path holding the content).
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {
    public byte[] fileData;
    public String extInfo;
    public String filePath;
}
