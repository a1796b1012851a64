/*
 * Top-level Gson model of a reply: a status number and the sub result. searchSubtitles returns
 * null when sub is null, while getFirstSubtitleUrl lets a null sub throw and be caught. On error
 * replies searchSubtitles reads status from the raw body with JSONObject instead of from this
 * class.
 */
package cn.valvonex.player2.provider.assrt.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SubtitleResponse {
    @Expose
    @SerializedName("status")
    private Integer status;
    @Expose
    @SerializedName("sub")
    private SubtitleResult sub;

    /**
     * Sets both fields directly; the empty constructor leaves them null as a parsed reply without
     * those keys would.
     */
    public SubtitleResponse(Integer status, SubtitleResult sub) {
        super();
        this.status = status;
        this.sub = sub;
    }

    public SubtitleResponse() {
    }

    public Integer getStatus() {
        return status;
    }

    public SubtitleResult getSub() {
        return sub;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setSub(SubtitleResult sub) {
        this.sub = sub;
    }

    /**
     * Unlike the setters, these return this so calls can be chained on the same object.
     */
    public SubtitleResponse withStatus(Integer status) {
        this.status = status;
        return this;
    }

    public SubtitleResponse withSub(SubtitleResult sub) {
        this.sub = sub;
        return this;
    }

}
