/*
 * Rebuilds a StreetViewPanoramaLink from a safe-parcel encoded Parcel by walking tagged fields to
 * the object's end. Field 2 is the panorama id string and field 3 the bearing float.
 */
package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.StreetViewPanoramaLink;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StreetViewLinkCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = SafeParcelReader.validateObjectHeader(p);
        // Absent fields leave a null id and a zero bearing.
        String panoId = null;
        float bearing = 0f;
        while (p.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    panoId = SafeParcelReader.createString(p, header);
                    break;
                case 3:
                    bearing = SafeParcelReader.readFloat(p, header);
                    break;
                // Unknown ids are skipped using header length.
                default:
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(p, end);
        return new StreetViewPanoramaLink(panoId, bearing);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new StreetViewPanoramaLink[size];
    }
}
