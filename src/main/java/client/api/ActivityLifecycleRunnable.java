/*
 * Replays the owner's current lifecycle stage onto one callback, calling its stage methods in
 * ascending order up to the stage the owner reports, so a late-added callback catches up.
 */
package client.api;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class ActivityLifecycleRunnable
    implements Runnable
{
    final LifecycleCallback callback;
    final String key;
    final ActivityLifecycleState owner;

    @Override
    public final void run()
    {
        // Any state above 0 calls f with the Bundle saved under key, or with null when the owner
        // has no saved state.
        if ( ActivityLifecycleState.getState( owner ) > 0 )
        {
            callback.f( ActivityLifecycleState.getSavedInstanceState( owner ) != null ? ActivityLifecycleState
                .getSavedInstanceState( owner ).getBundle( key ) : null );
        }
        // The checks add up: state 1 calls only f, state 3 calls f, j and h, and state 5 calls all
        // five in order.
        if ( ActivityLifecycleState.getState( owner ) >= 2 )
        {
            this.callback.j();
        }
        if ( ActivityLifecycleState.getState( owner ) >= 3 )
        {
            callback.h();
        }
        if ( ActivityLifecycleState.getState( owner ) >= 4 )
        {
            callback.k();
        }
        if ( ActivityLifecycleState.getState( owner ) >= 5 )
        {
            callback.g();
        }
    }

    ActivityLifecycleRunnable( ActivityLifecycleState state, LifecycleCallback cb, String s )
    {
        owner = state;
        callback = cb;
        key = s;
    }
}
