/*
 * Rebuilds a Tile from a safe-parcel encoded Parcel. Tagged fields are scanned to the end given by
 * the object header: fields 2 and 3 are the int width and height, and field 4 is the byte array of
 * tile data.
 */
package app.maps.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.Tile;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class TileCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel p) {
        final int end = SafeParcelReader.validateObjectHeader(p);
        int width = 0;
        int height = 0;
        // When fields are absent, width and height stay 0 and data stays null.
        byte[] data = null;
        while (p.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    width = SafeParcelReader.readInt(p, header);
                    break;
                case 3:
                    height = SafeParcelReader.readInt(p, header);
                    break;
                case 4:
                    data = SafeParcelReader.createByteArray(p, header);
                    break;
                // Skips unknown ids by header size.
                default:
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(p, end);
        return new Tile(width, height, data);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new Tile[size];
    }
}
