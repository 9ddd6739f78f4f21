/*
 * Rebuilds a StreetViewPanoramaLocation from a safe-parcel encoded Parcel. Tagged fields are read
 * up to the end given by the object header: field 2 is an array of links, field 3 a LatLng and
 * field 4 the panorama id.
 */
package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StreetViewLocationCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = SafeParcelReader.validateObjectHeader(p);
        // All three stay null when their fields are absent.
        StreetViewPanoramaLink[] links = null;
        LatLng latLng = null;
        String panoId = null;
        while (p.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    // The array is decoded element by element with the link class's CREATOR, which
                    // performs the same header and end checks for each link.
                    links = SafeParcelReader.createTypedArray(p, header, StreetViewPanoramaLink.CREATOR);
                    break;
                case 3:
                    latLng = SafeParcelReader.createParcelable(p, header, LatLng.CREATOR);
                    break;
                case 4:
                    panoId = SafeParcelReader.createString(p, header);
                    break;
                // Other ids are skipped.
                default:
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(p, end);
        return new StreetViewPanoramaLocation(links, latLng, panoId);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new StreetViewPanoramaLocation[size];
    }
}
