/*
 * Holds an IObjectWrapper, passed through Objects2.checkNotNull when constructed, and returns it
 * from getWrapped.
 */
package app.maps.parcel;

import util.Objects2;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class MapWrapper {

    private final IObjectWrapper wrapped;

    public MapWrapper(final IObjectWrapper wrapped) {
        this.wrapped = Objects2.checkNotNull(wrapped);
    }

    public final IObjectWrapper getWrapped() {
        return wrapped;
    }

}
