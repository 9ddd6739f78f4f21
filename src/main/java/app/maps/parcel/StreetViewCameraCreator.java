/*
 * Rebuilds a StreetViewPanoramaCamera from a safe-parcel encoded Parcel, reading tagged fields
 * until the end given by the object header. The numbering differs from CameraPositionCreator
 * because there is no target: field 2 is zoom, 3 is tilt and 4 is bearing.
 */
package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StreetViewCameraCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = SafeParcelReader.validateObjectHeader(p);
        // Missing fields leave these at 0f.
        float zoom = 0f;
        float tilt = 0f;
        float bearing = 0f;
        while (p.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    zoom = SafeParcelReader.readFloat(p, header);
                    break;
                case 3:
                    tilt = SafeParcelReader.readFloat(p, header);
                    break;
                case 4:
                    bearing = SafeParcelReader.readFloat(p, header);
                    break;
                // Any other id is skipped by its size.
                default:
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(p, end);
        return new StreetViewPanoramaCamera(zoom, tilt, bearing);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new StreetViewPanoramaCamera[size];
    }
}
