/*
 * Holds an ID3 URL link frame: a caller-chosen frame id, an optional description and the URL. The
 * parcel form writes the id first, then the description and URL, because the Parcel constructor
 * must read the id before anything else to pass it to the superclass constructor. Equality and
 * hashing cover all three strings.
 */
package id3;

import android.os.Parcel;
import android.os.Parcelable;

import r.MediaUtil;

public final class UrlLinkFrame extends Id3Frame {
    public static final Parcelable.Creator<id3.UrlLinkFrame> CREATOR = new Parcelable.Creator<id3.UrlLinkFrame>() {
        public id3.UrlLinkFrame createFromParcel(Parcel parcel) {
            return new UrlLinkFrame(parcel);
        }

        public id3.UrlLinkFrame[] newArray(int size) {
            return new UrlLinkFrame[size];
        }
    };
    public final String description;
    public final String url;

    /**
     * The id is not checked, but equals and hashCode call this.id.equals and this.id.hashCode
     * directly, so the id must be non-null for them.
     */
    public UrlLinkFrame(String id, String description, String url) {
        super(id);
        this.description = description;
        this.url = url;
    }

    UrlLinkFrame(Parcel in) {
        super((String) MediaUtil.castNonNull(in.readString()));
        // The description is read without the non-null cast, so a null description survives the
        // round trip.
        this.description = in.readString();
        this.url = (String) MediaUtil.castNonNull(in.readString());
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            boolean z = true;
            if (obj == null || UrlLinkFrame.class != obj.getClass()) {
                return false;
            }
            UrlLinkFrame other = (UrlLinkFrame) obj;
            // True only when the id, description and url all match. The description and url are
            // compared through MediaUtil.areEqual.
            if ((!this.id.equals(other.id) || !MediaUtil.areEqual(this.description, other.description) || !MediaUtil.areEqual(this.url, other.url)) ? false : z) {
                return true;
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        // A null description or url adds 0. With an id hash of h and both null, the result is (h +
        // 527) * 31 * 31.
        int result = ((this.id.hashCode() + 527) * 31) + (this.description != null ? this.description.hashCode() : 0);
        String str = this.url;
        return (result * 31) + (str != null ? str.hashCode() : 0);
    }

    public String toString() {
        // Omits the description.
        return this.id + ": url=" + this.url;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.description);
        dest.writeString(this.url);
    }
}
