/*
 * Rebuilds a PointOfInterest from a safe-parcel encoded Parcel. Tagged fields are read until the
 * object's end: field 2 is a LatLng decoded through LatLng.CREATOR, and fields 3 and 4 are the
 * place id and name strings.
 */
package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PointOfInterest;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PointOfInterestCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = SafeParcelReader.validateObjectHeader(p);
        // Each value stays null when its field is missing.
        LatLng latLng = null;
        String placeId = null;
        String name = null;
        while (p.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    latLng = SafeParcelReader.createParcelable(p, header, LatLng.CREATOR);
                    break;
                case 3:
                    placeId = SafeParcelReader.createString(p, header);
                    break;
                case 4:
                    name = SafeParcelReader.createString(p, header);
                    break;
                // Other ids are skipped, so the loop still reaches end.
                default:
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(p, end);
        return new PointOfInterest(latLng, placeId, name);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new PointOfInterest[size];
    }
}
