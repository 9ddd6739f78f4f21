package net.ixrino;

import android.content.Context;

/**
 * An abstract class that will register itself with the {@link ConnectivityMonitor}
 * when created. Implementations must {@link #unregister()} themselves when they
 * are no longer interested in listening.
 */
public abstract class ConnectivityWatcher implements ConnectivityListener
{
    public final Context context;
    protected final String name;

    /**
     * The superclass constructor runs first, so this registration happens before any subclass
     * field is set, and a callback can reach a subclass that is only partly built.
     */
    protected ConnectivityWatcher(final Context context, final String name)
    {
        this.context = context;
        this.name = name;
        // add us to the list
        ConnectivityMonitor.getInstance(context).addListener(this);
    }

    /**
     * Implementers must call this when they no longer wish to get connectivity updates
     */
    public void unregister()
    {
        ConnectivityMonitor.getInstance(context).removeListener(this);
    }

    @Override
    public void onNetworkChanged()
    {
    }
}
