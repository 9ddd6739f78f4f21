/*
 * Rebuilds a StreetViewSource from a safe-parcel encoded Parcel by reading tagged fields until the
 * object's end and keeping field 2 as an int type.
 */
package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.StreetViewSource;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StreetViewSourceCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = SafeParcelReader.validateObjectHeader(p);
        // Stays 0 if field 2 is missing.
        int type = 0;
        while (p.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    type = SafeParcelReader.readInt(p, header);
                    break;
                // Every other id is skipped by its header size.
                default:
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(p, end);
        return new StreetViewSource(type);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new StreetViewSource[size];
    }
}
