/*
 * Rebuilds a LatLngBounds from a safe-parcel encoded Parcel by scanning tagged fields up to the
 * end taken from the object header. Field 2 is the southwest corner and field 3 the northeast
 * corner, and each is decoded through LatLng.CREATOR.
 */
package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LatLngBoundsCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = SafeParcelReader.validateObjectHeader(p);
        // Both corners stay null if their field is absent, and that null is passed straight to the
        // constructor.
        LatLng southwest = null;
        LatLng northeast = null;
        while (p.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    southwest = SafeParcelReader.createParcelable(p, header, LatLng.CREATOR);
                    break;
                case 3:
                    northeast = SafeParcelReader.createParcelable(p, header, LatLng.CREATOR);
                    break;
                // Ids other than 2 and 3 are skipped using their header size.
                default:
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(p, end);
        return new LatLngBounds(southwest, northeast);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new LatLngBounds[size];
    }
}
