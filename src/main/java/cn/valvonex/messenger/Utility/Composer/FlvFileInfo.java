package cn.valvonex.messenger.Utility.Composer;

/**
 * The file/episode information of a media entity.
 * 
 */
class FlvFileInfo {
    public String size;
    public String furl;
    /**
     * Composer copies this into FlvInfo.totalSize for sorting.
     */
    public int bytes;
    public float seconds;
    /**
     * the file type, e.g. mp4 or m3u8
     */
    public String ftype;
    public String time;

    /**
     * No other class can call this constructor.
     */
    private FlvFileInfo() {
    }
}
