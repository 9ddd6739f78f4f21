package app.maps.parcel;

import util.Objects2;

import wrapper.Wrapped;

public final class MapWrapper {

    private final Wrapped wrapped;

    public MapWrapper(final Wrapped wrapped) {
        // The value returned by Objects2.checkNotNull is kept in a final field and never
        // reassigned.
        this.wrapped = Objects2.checkNotNull(wrapped);
    }

    public final Wrapped getWrapped() {
        return wrapped;
    }

}
