/*
 * Represents an ID3 MLLT (MPEG location lookup table) frame with final fields. It holds the
 * spacing between reference points in MPEG frames, bytes and milliseconds, plus per-entry byte and
 * millisecond deviations. A frame is either built directly or rebuilt from a Parcel, and
 * writeToParcel and the Parcel constructor must agree on the order: three ints, then the byte
 * deviations, then the millisecond deviations. equals and hashCode compare the arrays by content.
 */
package id3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import r.MediaUtil;

public final class MpegLocationFrame extends Id3Frame {
    public static final Parcelable.Creator<id3.MpegLocationFrame> CREATOR = new Parcelable.Creator<id3.MpegLocationFrame>() {
        public id3.MpegLocationFrame createFromParcel(Parcel parcel) {
            return new MpegLocationFrame(parcel);
        }

        public id3.MpegLocationFrame[] newArray(int size) {
            return new MpegLocationFrame[size];
        }
    };
    public final int[] bytesDeviations;
    public final int bytesBetweenReference;
    public final int millisecondsBetweenReference;
    public final int mpegFramesBetweenReference;
    public final int[] millisecondsDeviations;

    /**
     * Stores the arrays as given, without copying, so later changes to them change this frame and
     * its hash.
     */
    public MpegLocationFrame(int mpegFramesBetweenReference, int bytesBetweenReference, int millisecondsBetweenReference, int[] bytesDeviations, int[] millisecondsDeviations) {
        super("MLLT");
        this.mpegFramesBetweenReference = mpegFramesBetweenReference;
        this.bytesBetweenReference = bytesBetweenReference;
        this.millisecondsBetweenReference = millisecondsBetweenReference;
        this.bytesDeviations = bytesDeviations;
        this.millisecondsDeviations = millisecondsDeviations;
    }

    /**
     * Reads in the order writeToParcel writes. The id is fixed to MLLT rather than read from the
     * parcel.
     */
    MpegLocationFrame(Parcel in) {
        super("MLLT");
        this.mpegFramesBetweenReference = in.readInt();
        this.bytesBetweenReference = in.readInt();
        this.millisecondsBetweenReference = in.readInt();
        this.bytesDeviations = MediaUtil.castNonNull(in.createIntArray());
        this.millisecondsDeviations = MediaUtil.castNonNull(in.createIntArray());
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * getClass excludes other Id3Frame kinds. Arrays.equals compares element by element, so frames
     * built from separate but equal arrays are equal.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            boolean z = true;
            if (obj == null || MpegLocationFrame.class != obj.getClass()) {
                return false;
            }
            MpegLocationFrame other = (MpegLocationFrame) obj;
            if (this.mpegFramesBetweenReference != other.mpegFramesBetweenReference || this.bytesBetweenReference != other.bytesBetweenReference || this.millisecondsBetweenReference != other.millisecondsBetweenReference || !Arrays.equals(this.bytesDeviations, other.bytesDeviations) || !Arrays.equals(this.millisecondsDeviations, other.millisecondsDeviations)) {
                z = false;
            }
            return z;
        }
        return true;
    }

    public int hashCode() {
        // Starts from 527, which is 17 times 31. With counts 1, 2, 3 and two empty arrays (each
        // hashing to 1), the result is 487681585.
        return ((((((((527 + this.mpegFramesBetweenReference) * 31) + this.bytesBetweenReference) * 31) + this.millisecondsBetweenReference) * 31) + Arrays.hashCode(this.bytesDeviations)) * 31) + Arrays.hashCode(this.millisecondsDeviations);
    }

    /**
     * The id is not written, because the Parcel constructor always supplies MLLT.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mpegFramesBetweenReference);
        dest.writeInt(this.bytesBetweenReference);
        dest.writeInt(this.millisecondsBetweenReference);
        dest.writeIntArray(this.bytesDeviations);
        dest.writeIntArray(this.millisecondsDeviations);
    }
}
