package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import parcel.ParcelUtil;

public final class StreetViewLocationCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = ParcelUtil.readObjectEnd(p);
        // links, latLng and panoId stay null when absent, and are passed on as null.
        StreetViewPanoramaLink[] links = null;
        LatLng latLng = null;
        String panoId = null;
        while (p.dataPosition() < end) {
            final int header = ParcelUtil.readHeader(p);
            switch (ParcelUtil.getFieldId(header)) {
                case 2:
                    // Field 2 holds an array of links; a repeated field replaces the whole array
                    // rather than appending to it.
                    links = ParcelUtil.createTypedArray(p, header, StreetViewPanoramaLink.CREATOR);
                    break;
                case 3:
                    latLng = ParcelUtil.createParcelable(p, header, LatLng.CREATOR);
                    break;
                case 4:
                    panoId = ParcelUtil.createString(p, header);
                    break;
                default:
                    ParcelUtil.skipField(p, header);
                    break;
            }
        }
        ParcelUtil.ensureAtEnd(p, end);
        return new StreetViewPanoramaLocation(links, latLng, panoId);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new StreetViewPanoramaLocation[size];
    }
}
