package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.StreetViewPanoramaLink;

import parcel.ParcelUtil;

public final class StreetViewLinkCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = ParcelUtil.readObjectEnd(p);
        // panoId stays null and bearing 0 when their fields are absent.
        String panoId = null;
        float bearing = 0f;
        while (p.dataPosition() < end) {
            final int header = ParcelUtil.readHeader(p);
            switch (ParcelUtil.getFieldId(header)) {
                case 2:
                    panoId = ParcelUtil.createString(p, header);
                    break;
                case 3:
                    bearing = ParcelUtil.readFloat(p, header);
                    break;
                // Unknown ids are skipped so the loop can still reach end.
                default:
                    ParcelUtil.skipField(p, header);
                    break;
            }
        }
        ParcelUtil.ensureAtEnd(p, end);
        return new StreetViewPanoramaLink(panoId, bearing);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new StreetViewPanoramaLink[size];
    }
}
