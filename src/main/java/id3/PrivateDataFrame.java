/*
 * Holds an ID3 PRIV frame: an owner identifier string and an opaque byte payload under the fixed
 * id PRIV. It round-trips through a Parcel as the owner string followed by the byte array, and
 * compares by owner and by byte content.
 */
package id3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import r.MediaUtil;

public final class PrivateDataFrame extends Id3Frame {
    public static final Parcelable.Creator<id3.PrivateDataFrame> CREATOR = new Parcelable.Creator<id3.PrivateDataFrame>() {
        public id3.PrivateDataFrame createFromParcel(Parcel parcel) {
            return new PrivateDataFrame(parcel);
        }

        public id3.PrivateDataFrame[] newArray(int size) {
            return new PrivateDataFrame[size];
        }
    };
    public final byte[] data;
    public final String owner;

    /**
     * Keeps the data array itself, not a copy.
     */
    public PrivateDataFrame(String owner, byte[] data) {
        super("PRIV");
        this.owner = owner;
        this.data = data;
    }

    /**
     * Reads owner and then data, the order writeToParcel uses.
     */
    PrivateDataFrame(Parcel in) {
        super("PRIV");
        this.owner = (String) MediaUtil.castNonNull(in.readString());
        this.data = (byte[]) MediaUtil.castNonNull(in.createByteArray());
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            boolean z = true;
            if (obj == null || PrivateDataFrame.class != obj.getClass()) {
                return false;
            }
            PrivateDataFrame other = (PrivateDataFrame) obj;
            // Arrays.equals makes frames with equal bytes in different arrays equal.
            if (!MediaUtil.areEqual(this.owner, other.owner) || !Arrays.equals(this.data, other.data)) {
                z = false;
            }
            return z;
        }
        return true;
    }

    public int hashCode() {
        int code;
        String str = this.owner;
        if (str != null) {
            code = str.hashCode();
        } else {
            code = 0;
        }
        // A null owner contributes 0, giving 527 * 31 = 16337 plus the data's hash.
        return ((527 + code) * 31) + Arrays.hashCode(this.data);
    }

    public String toString() {
        // Leaves the payload out, so frames with the same owner print the same.
        return this.id + ": owner=" + this.owner;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.owner);
        dest.writeByteArray(this.data);
    }
}
