/*
 * Rebuilds a MapStyleOptions from a safe-parcel encoded Parcel. It scans tagged fields to the end
 * given by the object header and keeps field 2 as the style string.
 */
package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.MapStyleOptions;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class MapStyleOptionsCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = SafeParcelReader.validateObjectHeader(p);
        // Stays null if field 2 is absent, and null is then passed to the constructor.
        String json = null;
        while (p.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    json = SafeParcelReader.createString(p, header);
                    break;
                // Every id other than 2 is skipped.
                default:
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(p, end);
        return new MapStyleOptions(json);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new MapStyleOptions[size];
    }
}
