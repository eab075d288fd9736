/*
 * writeParcelable and readParcelable form a pair: an int 0 marks null and an int 1 comes before
 * the object's own fields, so both sides have to use these helpers in the same order.
 */
package app.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes and reads a nullable Parcelable as the aidl compiler does: a presence flag, then the
 * object.
 */
public final class ParcelUtils {
    private ParcelUtils() {
    }

    public static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    public static Object readParcelable(Parcel parcel, Parcelable.Creator<?> creator) {
        // Any nonzero flag counts as present, and the creator reads the fields from the current
        // position.
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }
}
