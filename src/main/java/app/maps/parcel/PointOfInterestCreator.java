package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PointOfInterest;

import parcel.ParcelUtil;

public final class PointOfInterestCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = ParcelUtil.readObjectEnd(p);
        // Each of the three values stays null when its field is absent.
        LatLng latLng = null;
        String placeId = null;
        String name = null;
        while (p.dataPosition() < end) {
            final int header = ParcelUtil.readHeader(p);
            switch (ParcelUtil.getFieldId(header)) {
                case 2:
                    latLng = ParcelUtil.createParcelable(p, header, LatLng.CREATOR);
                    break;
                case 3:
                    placeId = ParcelUtil.createString(p, header);
                    break;
                case 4:
                    name = ParcelUtil.createString(p, header);
                    break;
                // Unlisted ids are skipped; field order in the parcel does not matter, and a
                // repeated id keeps the last value.
                default:
                    ParcelUtil.skipField(p, header);
                    break;
            }
        }
        ParcelUtil.ensureAtEnd(p, end);
        return new PointOfInterest(latLng, placeId, name);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new PointOfInterest[size];
    }
}
