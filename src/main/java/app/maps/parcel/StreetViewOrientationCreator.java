package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

import parcel.ParcelUtil;

public final class StreetViewOrientationCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = ParcelUtil.readObjectEnd(p);
        // tilt and bearing default to 0 for fields the parcel omits.
        float tilt = 0f;
        float bearing = 0f;
        while (p.dataPosition() < end) {
            final int header = ParcelUtil.readHeader(p);
            switch (ParcelUtil.getFieldId(header)) {
                // Tilt is field 2 and bearing field 3 here, one lower than in
                // StreetViewCameraCreator.
                case 2:
                    tilt = ParcelUtil.readFloat(p, header);
                    break;
                case 3:
                    bearing = ParcelUtil.readFloat(p, header);
                    break;
                default:
                    ParcelUtil.skipField(p, header);
                    break;
            }
        }
        ParcelUtil.ensureAtEnd(p, end);
        return new StreetViewPanoramaOrientation(tilt, bearing);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new StreetViewPanoramaOrientation[size];
    }
}
