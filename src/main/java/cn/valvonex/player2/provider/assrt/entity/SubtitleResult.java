/*
 * Gson model of the sub part of a reply: result, action and keyword strings and the list of
 * subtitles. searchSubtitles treats a null list as zero hits and returns an empty array, whereas
 * an empty list goes through the loop and yields rows of length zero. getFirstSubtitleUrl takes
 * the first element without checking size. Setters return nothing and the with methods return
 * this; both replace fields in place.
 */
package cn.valvonex.player2.provider.assrt.entity;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SubtitleResult {
    @Expose
    @SerializedName("result")
    private String result;
    @Expose
    @SerializedName("action")
    private String action;
    @Expose
    @SerializedName("keyword")
    private String keyword;
    @Expose
    @SerializedName("subs")
    private List<Subtitle> subs;

    /**
     * The argument order (subs, action, keyword, result) differs from the field order, so callers
     * must match it by position.
     */
    public SubtitleResult(List<Subtitle> subs, String action, String keyword, String result) {
        super();
        this.subs = subs;
        this.action = action;
        this.keyword = keyword;
        this.result = result;
    }

    public SubtitleResult() {
    }

    public String getAction() {
        return action;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getResult() {
        return result;
    }

    /**
     * Returns the held list itself, so changes a caller makes are seen by every other holder of
     * this object.
     */
    public List<Subtitle> getSubs() {
        return subs;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setSubs(List<Subtitle> subs) {
        this.subs = subs;
    }

    public SubtitleResult withAction(String action) {
        this.action = action;
        return this;
    }

    public SubtitleResult withKeyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public SubtitleResult withResult(String result) {
        this.result = result;
        return this;
    }

    /**
     * Stores the given list by reference; a null list later makes searchSubtitles return an empty
     * array.
     */
    public SubtitleResult withSubs(List<Subtitle> subs) {
        this.subs = subs;
        return this;
    }

}
