/*
 * Gson model of one search or detail hit. searchSubtitles reads the names, release site, lang,
 * subtype, id, url and fileList to build each display line and its id and link rows, and
 * getFirstSubtitleUrl reads only url. Every field may be null when its key is absent, so callers
 * check before use.
 */
package cn.valvonex.player2.provider.assrt.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Subtitle {

    @Expose
    @SerializedName("filename")
    private String filename;
    @Expose
    @SerializedName("size")
    private Long size;
    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("native_name")
    private String nativeName;
    @Expose
    @SerializedName("videoname")
    private String videoname;
    @Expose
    @SerializedName("revision")
    private Integer revision;
    @Expose
    @SerializedName("subtype")
    private String subtype;
    @Expose
    @SerializedName("upload_time")
    private String uploadTime;
    @Expose
    @SerializedName("vote_score")
    private Integer voteScore;
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("release_site")
    private String releaseSite;
    @Expose
    @SerializedName("lang")
    private Lang lang;
    /**
     * Public and read directly; a length above one marks the entry as a package of several files
     * in the display text.
     */
    @Expose
    @SerializedName("filelist")
    public FileList[] fileList;

    /**
     * Leaves filename, size, url and fileList null, so an object built here falls back to "null"
     * text when no usable name is given and adds an empty string to the urls row.
     */
    public Subtitle(
            String nativeName,
            String videoname,
            Integer revision,
            String subtype,
            String uploadTime,
            Integer voteScore,
            Integer id,
            String releaseSite,
            Lang lang) {
        super();
        this.nativeName = nativeName;
        this.videoname = videoname;
        this.revision = revision;
        this.subtype = subtype;
        this.uploadTime = uploadTime;
        this.voteScore = voteScore;
        this.id = id;
        this.releaseSite = releaseSite;
        this.lang = lang;
    }

    public Subtitle() {
    }

    public String getFilename() {
        return filename;
    }

    public Integer getId() {
        return id;
    }

    public Lang getLang() {
        return lang;
    }

    public String getNativeName() {
        return nativeName;
    }

    public String getReleaseSite() {
        return releaseSite;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoname() {
        return videoname;
    }

    /**
     * The with methods set one field in place and return this for chaining; they make no copy.
     */
    public Subtitle withId(Integer id) {
        this.id = id;
        return this;
    }

    public Subtitle withLang(Lang lang) {
        this.lang = lang;
        return this;
    }

    public Subtitle withNativeName(String nativeName) {
        this.nativeName = nativeName;
        return this;
    }

    public Subtitle withReleaseSite(String releaseSite) {
        this.releaseSite = releaseSite;
        return this;
    }

    public Subtitle withRevision(Integer revision) {
        this.revision = revision;
        return this;
    }

    public Subtitle withSubtype(String subtype) {
        this.subtype = subtype;
        return this;
    }

    public Subtitle withUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
        return this;
    }

    public Subtitle withVideoname(String videoname) {
        this.videoname = videoname;
        return this;
    }

    public Subtitle withVoteScore(Integer voteScore) {
        this.voteScore = voteScore;
        return this;
    }

}
