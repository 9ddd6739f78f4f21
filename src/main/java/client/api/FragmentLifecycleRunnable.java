/*
 * Brings one newly attached callback up to the fragment owner's present stage by calling its stage
 * methods in the same fixed order as they would occur live.
 */
package client.api;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class FragmentLifecycleRunnable
    implements Runnable
{
    final LifecycleCallback callback;
    final String key;
    final FragmentLifecycleState owner;

    @Override
    public final void run()
    {
        // A stage above 0 hands f the Bundle stored under key, or null when the owner has saved
        // nothing.
        if ( FragmentLifecycleState.getState( owner ) > 0 )
        {
            callback.f( FragmentLifecycleState.getSavedInstanceState( owner ) != null ?
                FragmentLifecycleState.getSavedInstanceState( owner ).getBundle( key ) : null );
        }
        // Each threshold includes the ones below it, so stage 2 yields f then j, and stage 4
        // yields f, j, h and k.
        if ( FragmentLifecycleState.getState( owner ) >= 2 )
        {
            callback.j();
        }
        if ( FragmentLifecycleState.getState( owner ) >= 3 )
        {
            callback.h();
        }
        if ( FragmentLifecycleState.getState( owner ) >= 4 )
        {
            callback.k();
        }
        if ( FragmentLifecycleState.getState( owner ) >= 5 )
        {
            callback.g();
        }
    }

    FragmentLifecycleRunnable( FragmentLifecycleState state, LifecycleCallback cb, String s )
    {
        owner = state;
        callback = cb;
        key = s;
    }
}
