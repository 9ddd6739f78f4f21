package net.ixrino;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import app.common.Logger2;

/**
 * Blocks a worker thread until the device has a connected network. A network callback wakes the
 * waiting thread when a network becomes available.
 */
public class ConnectivityWaiter {
    private final ConnectivityManager connectivityManager;
    private final String tag;
    private final Object lock = new Object();
    private ConnectivityManager.NetworkCallback callback;
    private boolean destroyed;

    public ConnectivityWaiter(Context context, String tag) {
        this.connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.tag = tag;
    }

    private boolean isConnected() {
        if (connectivityManager == null) {
            return true;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Returns once a network is connected, or when the waiter is destroyed. */
    public void waitForConnectivity() {
        synchronized (lock) {
            while (!destroyed && !isConnected()) {
                if (callback == null && connectivityManager != null) {
                    callback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    };
                    connectivityManager.registerDefaultNetworkCallback(callback);
                }
                Logger2.debug(tag, "waiting for connectivity");
                try {
                    lock.wait(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Stops listening for network changes. */
    public void unregisterCallbacks() {
        synchronized (lock) {
            if (callback != null && connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(callback);
            }
            callback = null;
            lock.notifyAll();
        }
    }

    /** Releases a waiting thread for good. */
    public void destroy() {
        synchronized (lock) {
            destroyed = true;
            lock.notifyAll();
        }
        unregisterCallbacks();
    }
}
