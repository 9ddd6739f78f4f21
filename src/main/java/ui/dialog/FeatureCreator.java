/*
 * Rebuilds a Feature from a parcel by reading tagged fields until the object's end position.
 */
package ui.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;

import parcel.ParcelUtil;

public final class FeatureCreator implements Parcelable.Creator<Feature> {
    @Override
    public final Feature createFromParcel(Parcel parcel) {
        // The loop treats the returned value as the position where this object's fields end.
        int header = ParcelUtil.readObjectHeader(parcel);
        // These defaults stay when a field is absent: version code -1, compatible version 0, name
        // null.
        long versionCode = -1;
        int compatibleWithVersionCode = 0;
        String string = null;

        while(parcel.dataPosition() < header) {
            int value = ParcelUtil.readHeader(parcel);
            // Field id 1 is the name, 2 the compatible version code and 3 the version code; any
            // other id goes to skipUnknownField, so extra fields do not stop the read.
            switch(ParcelUtil.getFieldId(value)) {

                case 1: {
                    string = ParcelUtil.readString(parcel, value);
                    break;
                }
                case 2: {
                    compatibleWithVersionCode = ParcelUtil.readInt(parcel, value);
                    break;
                }
                case 3: {
                    versionCode = ParcelUtil.readLong(parcel, value);
                    break;
                }
                default: {
                    ParcelUtil.skipUnknownField(parcel, value);
                    break;
                }
            }
        }
        ParcelUtil.finishObjectHeader(parcel, header);
        return new Feature(string, compatibleWithVersionCode, versionCode);
    }

    @Override
    public final Feature[] newArray(int i) {
        return new Feature[i];
    }

}
