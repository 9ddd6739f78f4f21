/*
 * Rebuilds a CameraPosition from a Parcel in safe-parcel form. The object header gives the
 * position where this object ends, and tagged fields are read until that position. Field 2 is the
 * target LatLng, and fields 3, 4 and 5 are zoom, tilt and bearing.
 */
package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class CameraPositionCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = SafeParcelReader.validateObjectHeader(p);
        // Any field missing from the parcel keeps its default here: a null target and zero floats.
        LatLng target = null;
        float zoom = 0f;
        float tilt = 0f;
        float bearing = 0f;
        while (p.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    target = SafeParcelReader.createParcelable(p, header, LatLng.CREATOR);
                    break;
                case 3:
                    zoom = SafeParcelReader.readFloat(p, header);
                    break;
                case 4:
                    tilt = SafeParcelReader.readFloat(p, header);
                    break;
                case 5:
                    bearing = SafeParcelReader.readFloat(p, header);
                    break;
                // An unknown id is skipped by the size in its header, so extra fields do not stop
                // decoding.
                default:
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
            }
        }
        // Checks that reading stopped at the object's end before the result is built.
        SafeParcelReader.ensureAtEnd(p, end);
        return new CameraPosition(target, zoom, tilt, bearing);
    }

    @Override
    public final Object[] newArray(final int size) {
        // Returns a typed array so Parcel callers receive CameraPosition[] rather than Object[].
        return new CameraPosition[size];
    }
}
