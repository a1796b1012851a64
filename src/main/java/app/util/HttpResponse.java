/*
 * Holds the result of one HTTP exchange as HttpUtil fills it in: status code, Set-Cookie values,
 * the header map, timing, total content size, content type, and either a text or a byte body. The
 * GET path sets every field except one of text and data. The POST path sets only status, cookies,
 * text and content type, so headers stay as the initial empty map and the size and time stay 0.
 */
package app.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpResponse {

    private int statusCode;
    private List cookies;
    /**
     * Starts as an empty map rather than null, so getHeader works before setHeaders is called.
     * Each header name maps to a List of its values.
     */
    private Map headers = new HashMap();
    private long downloadTime;
    private long contentSize;
    private String contentType;
    private String text;
    private byte[] data;

    //获取文本响应字符串
    public String getText() {
        return text;
    }

    //获取下载时间
    public long getDownloadTime() {
        return downloadTime;
    }

    //获取内容长度
    public long getContentLength() {
        return contentSize;
    }

    //获取内容类型信息
    public String getContentType() {
        return contentType;
    }

    //获取cookie列表
    public List getCookies() {
        return cookies;
    }

    //获取一个消息头
    public String getHeader(String name) {
        // Several values under one name are joined with newlines: values a=1 and b=2 give a=1, a
        // newline, then b=2. A null name or an absent header gives null.
        if (getHeaders() != null && name != null) {
            List values = (List) headers.get(name);
            if (values != null) {
                return AppUtils.joinList(values, "\n");
            }
        }
        return null;
    }

    //获取消息头值
    public Map getHeaders() {
        return headers;
    }

    //获取响应码
    public int getStatusCode() {
        return statusCode;
    }

    //设置字节数组数据
    public void setData(byte[] data) {
        this.data = data;
    }

    //设置文本内容
    public void setText(String text) {
        this.text = text;
    }

    //设置内容大小
    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    //设置下载时间
    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    //设置内容类型
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    //设置cookie对象
    public void setCookies(List cookies) {
        this.cookies = cookies;
    }

    //设置源消息头
    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    //设置状态码
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
