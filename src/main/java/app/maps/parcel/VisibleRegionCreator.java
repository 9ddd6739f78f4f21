/*
 * Rebuilds a VisibleRegion from a safe-parcel encoded Parcel. Tagged fields are read up to the end
 * given by the object header: fields 2 to 5 are the four corner LatLngs and field 6 is the
 * enclosing LatLngBounds. Each nested value is decoded by its own CREATOR, which checks its own
 * header and end.
 */
package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class VisibleRegionCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = SafeParcelReader.validateObjectHeader(p);
        // Each corner and the bounds stay null when their field is missing.
        LatLng bottomLeft = null;
        LatLng bottomRight = null;
        LatLng topLeft = null;
        LatLng topRight = null;
        LatLngBounds latLngBounds = null;
        while (p.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    bottomLeft = SafeParcelReader.createParcelable(p, header, LatLng.CREATOR);
                    break;
                case 3:
                    bottomRight = SafeParcelReader.createParcelable(p, header, LatLng.CREATOR);
                    break;
                case 4:
                    topLeft = SafeParcelReader.createParcelable(p, header, LatLng.CREATOR);
                    break;
                case 5:
                    topRight = SafeParcelReader.createParcelable(p, header, LatLng.CREATOR);
                    break;
                case 6:
                    // Decoding the bounds in turn decodes its two corners through LatLng.CREATOR.
                    latLngBounds = SafeParcelReader.createParcelable(p, header, LatLngBounds.CREATOR);
                    break;
                default:
                    // Any id other than 2 through 6 is skipped by its size.
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
            }
        }
        // Checks that reading stopped at the end of this outer object.
        SafeParcelReader.ensureAtEnd(p, end);
        return new VisibleRegion(bottomLeft, bottomRight, topLeft, topRight, latLngBounds);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new VisibleRegion[size];
    }

}
