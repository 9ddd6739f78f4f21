/*
 * Rebuilds a StreetViewPanoramaOrientation from a safe-parcel encoded Parcel, scanning tagged
 * fields to the object's end. Field 2 is tilt and field 3 is bearing.
 */
package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StreetViewOrientationCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = SafeParcelReader.validateObjectHeader(p);
        // Both default to 0f when absent, so an empty object yields tilt 0 and bearing 0.
        float tilt = 0f;
        float bearing = 0f;
        while (p.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    tilt = SafeParcelReader.readFloat(p, header);
                    break;
                case 3:
                    bearing = SafeParcelReader.readFloat(p, header);
                    break;
                // Unrecognised ids are skipped by size.
                default:
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(p, end);
        return new StreetViewPanoramaOrientation(tilt, bearing);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new StreetViewPanoramaOrientation[size];
    }
}
