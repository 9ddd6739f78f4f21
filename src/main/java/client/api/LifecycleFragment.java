/*
 * Contract for a host that stores LifecycleCallbacks by string id, returns them typed by class,
 * starts activities for results, and exposes its Activity.
 */
package client.api;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface LifecycleFragment
{
    public abstract void addCallback( String id, LifecycleCallback callback );

    public abstract < T extends LifecycleCallback > T getCallback( String id, Class< T > clazz ); 

    public abstract void startActivityForResult( Intent intent, int requestCode );

    public abstract Activity getActivity();
}
