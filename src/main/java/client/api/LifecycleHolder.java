/*
 * Wraps an Activity and offers instance checks and casts so callers can treat it as a plain
 * Activity or as a FragmentActivity.
 */
package client.api;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import common.Objects2;

public class LifecycleHolder
{
    private final Object host;

    public LifecycleHolder( Activity activity )
    {
        Objects2.checkNotNull( activity, "Activity must not be null" );
        host = activity;
    }

    public final FragmentActivity getFragmentActivity()
    {
        // The cast is unchecked: call isFragmentActivity first, because a plain Activity here
        // throws ClassCastException.
        return ( FragmentActivity ) host;
    }

    public final boolean isActivity()
    {
        return host instanceof Activity;
    }

    public final boolean isFragmentActivity()
    {
        return host instanceof FragmentActivity;
    }

    public final Activity getActivity()
    {
        return ( Activity ) host;
    }
}
