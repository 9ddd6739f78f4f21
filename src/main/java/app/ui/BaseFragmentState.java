/*
 * Abstract Parcelable base whose instances start in the CREATED lifecycle state, not initialized,
 * and with an empty entry list; all three fields are private to this class.
 */
package app.ui;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragmentState implements Parcelable {

    private LifecycleState state;
    private boolean initialized;
    private final List<Object> entries;

    private enum LifecycleState {
        CREATED,

        REALIZED
    }

    protected BaseFragmentState() {
        state = LifecycleState.CREATED;
        initialized = false;
        entries = new ArrayList<>();
    }

}
