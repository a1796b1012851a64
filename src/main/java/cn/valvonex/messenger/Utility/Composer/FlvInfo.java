/*
 * Holds one media entry decoded from a server reply and defines its sort order, so that sorting a
 * list puts the preferred entry first. A larger totalSize wins; when sizes cannot decide, the
 * quality label is checked against a fixed ranking: 1080 first, then "超清", then "高清", then mp4.
 */
package cn.valvonex.messenger.Utility.Composer;

/**
 * The media information.
 * 
 */
class FlvInfo implements Comparable {

    public String site;
    public String title;
    public String playurl;
    /**
     * the quality of the media
     */
    public String quality;
    public String img;
    /**
     * A media can be composed of multiple files.
     */
    public FlvFileInfo[] files;

    public long totalSize;

    private FlvInfo() {
    }

    @Override
    public int compareTo(Object another) {
        FlvInfo other = (FlvInfo) another;
        // Sizes decide only when they differ and their sum is positive. With both at 0 the labels
        // are compared, so quality must be non-null on both entries. Example: 500 against 300
        // returns -1, so the 500 entry sorts first.
        if (totalSize + other.totalSize <= 0 || totalSize == other.totalSize) {
            // use the quality only for comparison
            if (quality.contains("1080")) {
                return other.quality.contains("1080") ? 0 : -1;
            }
            if (other.quality.contains("1080")) {
                return 1;
            }
            if (quality.contains("超清")) {
                return other.quality.contains("超清") ? 0 : -1;
            }
            if (other.quality.contains("超清")) {
                return 1;
            }
            if (quality.contains("高清")) {
                return other.quality.contains("高清") ? 0 : -1;
            }
            if (other.quality.contains("高清")) {
                return 1;
            }
            // prefer mp4
            if (quality.contains("mp4")) {
                return other.quality.contains("mp4") ? 0 : -1;
            }
            if (other.quality.contains("mp4")) {
                return 1;
            }
            return 0;
        }
        // bytes vs bytes, larger first
        return totalSize > other.totalSize ? -1 : 1;
    }
}
