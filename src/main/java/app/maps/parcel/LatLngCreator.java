/*
 * Rebuilds a LatLng from a safe-parcel encoded Parcel. Tagged fields are read until the end given
 * by the object header, with field 2 as latitude and field 3 as longitude.
 */
package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LatLngCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = SafeParcelReader.validateObjectHeader(p);
        // A coordinate whose field is absent stays 0.0, so a parcel with no fields yields
        // LatLng(0.0, 0.0).
        double lat = 0.0;
        double lng = 0.0;
        while (p.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    lat = SafeParcelReader.readDouble(p, header);
                    break;
                case 3:
                    lng = SafeParcelReader.readDouble(p, header);
                    break;
                // Unrecognised ids are skipped by their encoded size.
                default:
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(p, end);
        return new LatLng(lat, lng);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new LatLng[size];
    }

}
