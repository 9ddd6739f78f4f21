/*
 * Cap that passes 0 to its base constructor and prints a fixed label.
 */
package app.maps.parcel;

import com.google.android.gms.maps.model.Cap;

public final class ButtCap extends Cap {

    public ButtCap() {
        super(0);
    }

    @Override
    public final String toString() {
        return "[ButtCap]";
    }

}
