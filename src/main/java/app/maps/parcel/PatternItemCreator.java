/*
 * Rebuilds a PatternItem from a safe-parcel encoded Parcel by reading tagged fields up to the end
 * given by the object header. Field 2 is an int type and field 3 an optional float length.
 */
package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.PatternItem;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PatternItemCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = SafeParcelReader.validateObjectHeader(p);
        int type = 0;
        // Boxed Float, so an absent field 3 leaves the length null rather than 0.
        Float length = null;
        while (p.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    type = SafeParcelReader.readInt(p, header);
                    break;
                case 3:
                    length = SafeParcelReader.readFloatObject(p, header);
                    break;
                // Skips unknown ids by header size.
                default:
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(p, end);
        // An absent field 2 leaves type at 0.
        return new PatternItem(type, length);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new PatternItem[size];
    }
}
