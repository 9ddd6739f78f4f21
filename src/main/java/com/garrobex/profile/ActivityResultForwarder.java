/*
 * Forwards an activity result to the Activity held as context by reflection. onActivityResult
 * posts a task to the UI thread. The task walks up the class hierarchy to the nearest declared
 * onActivityResult(int, int, Intent), makes it accessible and invokes it. The calling thread
 * blocks until the task signals through a shared lock and one-element flag. Lookup or invocation
 * failures are only logged.
 */
package com.garrobex.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.hybridagentclient.ActivityResultCallback;

import java.lang.reflect.Method;

class ActivityResultForwarder implements ActivityResultCallback {
    private Context context;

    public ActivityResultForwarder(Context context) {
        this.context = context;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The context must be an Activity, or this cast throws.
        final Activity activity = (Activity) context;
        final Object lock = new Object();
        // One-element array so the anonymous Runnable can set a flag that the waiting thread
        // reads.
        final boolean[] done = new boolean[1];
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("ProfileManager", "invoking onActivityResult callback method ...");
                    Method method = null;
                    Class c = activity.getClass();
                    while (c != null) {
                        try {
                            // getDeclaredMethod sees only this class's own methods, including
                            // non-public ones, so the loop checks each superclass in turn.
                            method = c.getDeclaredMethod("onActivityResult", new Class[]{Integer.TYPE, Integer.TYPE, Intent.class});
                        } catch (NoSuchMethodException e) {
                            // not declared here, keep looking in the superclass
                        }
                        if (method != null) {
                            break;
                        }
                        c = c.getSuperclass();
                    }
                    if (method != null) {
                        // Needed because the found method may be protected or private.
                        method.setAccessible(true);
                        method.invoke(activity, new Object[]{requestCode, resultCode, data});
                        Log.d("ProfileManager", "onActivityResult method invoked");
                    } else {
                        Log.e("ProfileManager", "Error invoking onActivityResult: No such method");
                    }
                } catch (Exception e) {
                    Log.e("ProfileManager", "Error invoking onActivityResult" + e.toString());
                } finally {
                    // Runs in finally so the waiting thread is released even when the lookup or
                    // invocation fails.
                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                }
            }
        });

        synchronized (lock) {
            // The flag check covers the task finishing before wait is reached, which happens when
            // the caller is itself on the UI thread and runOnUiThread runs the task immediately.
            while (!done[0]) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Interruption is logged and the loop keeps waiting until the flag is set.
                    Log.e("ProfileManager", "onActivityResult has been interrupted");
                }
            }
        }
    }
}
