/*
 * Tracks whether the device has a validated Internet connection over wifi, cellular or ethernet,
 * and tells registered listeners when the last such transport drops or the first one returns. The
 * constructor registers one TransportCallback per transport. Each callback keeps its own connected
 * flag and calls notifyLost or notifyRestored. Those methods combine the three flags through
 * hasConnectivity and compare the result with hadConnectivity, so that onConnectivityLost and
 * onConnectivityRestored follow overall transitions while onNetworkChanged fires on every report.
 * When a transport reports unavailable, a PendingIntent request takes its place, and the matching
 * RequestReceiver swaps the callback back in once a broadcast arrives. An IdleReceiver rechecks
 * the active network on Doze and app-standby broadcasts.
 */
package net.ixrino;

import static android.app.PendingIntent.FLAG_UPDATE_CURRENT;
import static android.content.Context.CONNECTIVITY_SERVICE;
import static android.content.Context.POWER_SERVICE;
import static android.content.Context.RECEIVER_NOT_EXPORTED;
import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static android.os.PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import common.AppLogger;
import common.PendingIntentFlags;

import com.garrobex.email.ConnectivityJobService;

import java.util.WeakHashMap;

/**
 * Monitors the device's wifi, cellular and ethernet transports for changes in
 * their connectivity status and calls {@link ConnectivityListener} when all
 * connectivity is lost or restored. Unregisters its receivers and network
 * callbacks when finalized.
 */
public class ConnectivityMonitor
{
    /**
     * The single shared instance, created by the first getInstance call; it keeps that first
     * call's context, and contexts passed to later calls are ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private static ConnectivityMonitor instance;
    private static final String tag = AppLogger.TAG;
    /**
     * The three request codes are consecutive ints starting at the log tag's hash, so each
     * transport's PendingIntent has its own code (int addition wraps, so they stay distinct even
     * at Integer.MAX_VALUE). jobId is this class's hash and identifies the scheduled
     * standby-resume job.
     */
    private static final int
            jobId = ConnectivityMonitor.class.hashCode(),
            wifiRequestCode = tag.hashCode(),
            ethernetRequestCode = wifiRequestCode + 1,
            cellularRequestCode = ethernetRequestCode + 1;
    /**
     * The overall state last reported to listeners. It starts false, so the first transport to
     * become connected triggers onConnectivityRestored, and it is only changed inside the
     * synchronized notify methods.
     */
    private boolean hadConnectivity;
    protected final Context context;
    protected final ConnectivityManager connectivityManager;
    private final PowerManager powerManager;
    /**
     * Used as a set with null values: duplicate adds collapse into one key, and a listener with no
     * other strong reference can drop out without removeListener being called.
     */
    private final WeakHashMap<ConnectivityListener, Object> listeners;
    /**
     * Created once in the constructor; the RequestReceivers later register these same objects
     * again rather than new ones.
     */
    TransportCallback wifiCallback, cellularCallback, ethernetCallback;
    private BroadcastReceiver idleReceiver;
    /**
     * These stay null until their transport first reports onUnavailable, which is why both
     * unregister methods check each one for null.
     */
    RequestReceiver wifiReceiver, ethernetReceiver, cellularReceiver;
    PendingIntent wifiIntent, ethernetIntent, cellularIntent;

    /**
     * Registers all three network callbacks and the idle receiver immediately, so monitoring
     * starts as soon as getInstance first builds the object.
     */
    private ConnectivityMonitor(final Context context)
    {
        this.context = context;
        listeners = new WeakHashMap<>();
        connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);

        wifiCallback = new TransportCallback(context, "WIFI");
        cellularCallback = new TransportCallback(context, "CELLULAR");
        ethernetCallback = new TransportCallback(context, "ETHERNET");
        // build a request for each transport's NetworkCallback
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // The builder is shared: INTERNET and VALIDATED stay on it for all three requests, so each
        // callback only hears about validated Internet networks.
        builder.addTransportType(TRANSPORT_CELLULAR);
        builder.addCapability(NET_CAPABILITY_INTERNET);
        builder.addCapability(NET_CAPABILITY_VALIDATED);
        connectivityManager.registerNetworkCallback(
                builder.build(),
                cellularCallback);
        // The previous transport is removed before the next is added so that each request, and
        // therefore each callback, covers exactly one transport.
        builder.removeTransportType(TRANSPORT_CELLULAR);

        builder.addTransportType(TRANSPORT_WIFI);
        connectivityManager.registerNetworkCallback(
                builder.build(),
                wifiCallback);
        builder.removeTransportType(TRANSPORT_WIFI);

        builder.addTransportType(TRANSPORT_ETHERNET);
        connectivityManager.registerNetworkCallback(
                builder.build(),
                ethernetCallback);
        // listen for Doze and App Standby broadcasts
        registerIdleReceiver();
    }

    /**
     * Synchronized so that concurrent first calls still create only one monitor and register only
     * one set of callbacks.
     */
    public static synchronized ConnectivityMonitor getInstance(final Context context)
    {
        if (instance == null) instance = new ConnectivityMonitor(context);
        return instance;
    }

    /**
     * Unlike the callback requests, this asks only for INTERNET and not VALIDATED, so the
     * PendingIntent can fire for a network that has not yet been validated.
     */
    private NetworkRequest buildRequest(final int transportType)
    {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(transportType);
        builder.addCapability(NET_CAPABILITY_INTERNET);
        return builder.build();
    }

    /**
     * Null capabilities, for example from a network that has just gone away, count as having no
     * Internet.
     */
    private boolean hasInternet(final NetworkCapabilities networkCapabilities)
    {
        return networkCapabilities != null && networkCapabilities.hasCapability(NET_CAPABILITY_INTERNET);
    }

    /**
     * Requires both capabilities. A network with INTERNET but not yet VALIDATED returns false here
     * while hasInternet returns true.
     */
    private boolean hasInternetAndValidated(final NetworkCapabilities networkCapabilities)
    {
        return networkCapabilities != null && networkCapabilities.hasCapability(NET_CAPABILITY_INTERNET) &&
                networkCapabilities.hasCapability(NET_CAPABILITY_VALIDATED);
    }

    /**
     * Asks UsageStatsManager whether the named package is currently inactive under App Standby.
     */
    private static boolean isAppInactive(final Context context)
    {
        final UsageStatsManager usageStatsManager = (UsageStatsManager)
                context.getSystemService(Context.USAGE_STATS_SERVICE);
        return usageStatsManager.isAppInactive("com.garrobex.infrastructure");
    }

    /**
     * Reacts to deep Doze, light Doze and the app's own standby-resume broadcasts by checking the
     * active network directly, rather than waiting for a network callback.
     */
    private class IdleReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // An app exempt from battery optimizations skips the whole check, including for the
            // standby-resume action.
            if (powerManager.isIgnoringBatteryOptimizations("com.garrobex.infrastructure"))
            {
                AppLogger.info(tag, "Ignoring doze notification, we are Whitelisted.");
                return;
            }

            if (intent == null) return;
            final String action = intent.getAction();
            AppLogger.info(tag, "IdleBroadcastReceiver.onReceive: %s", action);

            // Any other action is ignored, which keeps this receiver limited to the three actions
            // it registered for.
            if (!TextUtils.equals(action, "com.garrobex.email.APP_STANDBY_RESUME_ACTION") &&
                    !TextUtils.equals(action, ACTION_DEVICE_IDLE_MODE_CHANGED) &&
                    !TextUtils.equals(action, "android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED"))
                return;

            final Network activeNet = connectivityManager.getActiveNetwork();
            if (activeNet != null)
            {
                final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNet);
                final String activeTransport = NetworkUtils.getTransportName(NetworkUtils.getTransportType(capabilities));

                // In deep Doze only a missing INTERNET capability counts as a loss. Outside it, a
                // missing VALIDATED capability is enough, e.g. capabilities with INTERNET but no
                // VALIDATED lead to notifyLost. notifyLost does not clear any transport's
                // connected flag, so if hasConnectivity is still true, listeners get only
                // onNetworkChanged.
                if (powerManager.isDeviceIdleMode())
                {
                    if (!hasInternet(capabilities))
                    {
                        AppLogger.info(tag, "Device is dozing, connectivity lost for: %s", activeTransport);
                        notifyLost(activeTransport);
                    }
                }
                else if (!hasInternetAndValidated(capabilities))
                {
                    AppLogger.info(tag, "Device is dozing, connectivity lost for: %s", activeTransport);
                    notifyLost(activeTransport);
                }
            }
            else AppLogger.info(tag, "Doze notification received but no active network");
        }
    }

    /**
     * Tracks the availability and Internet connectivity of one transport and
     * notifies {@link ConnectivityMonitor} when its connectivity is lost or restored.
     */
    class TransportCallback extends ConnectivityManager.NetworkCallback
    {
        /**
         * Volatile because hasConnectivity reads it from whatever thread calls notifyLost or
         * notifyRestored. It is true only after a capability update showed both INTERNET and
         * VALIDATED.
         */
        volatile boolean connected;
        final String transport;
        /**
         * Becomes true at the first onAvailable; until then, onCapabilitiesChanged only logs and
         * cannot change connected.
         */
        private boolean available;
        private final Context context;

        public TransportCallback(final Context context, final String transport)
        {
            super();
            this.context = context;
            connected = false;
            available = false;
            this.transport = transport;
        }

        @Override
        public void onAvailable(@NonNull final Network network)
        {
            AppLogger.info(tag, "Network:%s is AVAILABLE", transport);
            available = true;
        }

        @Override
        public void onBlockedStatusChanged(@NonNull Network network, boolean blocked)
        {
            // Blocking clears connected without calling any notify method, so listeners are not
            // told. Unblocking leaves connected false until the next onCapabilitiesChanged reports
            // it again, which then goes through notifyRestored.
            AppLogger.debug(tag, "onBlockedStatusChanged Network:%s %s", transport, blocked? "BLOCKED" : "NOT BLOCKED");
            if (blocked)
            {
                // treat a blocked network as disconnected
                connected = false;

                final PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
                // A block while the device is not in deep Doze but the app is inactive is treated
                // as App Standby. The job is scheduled under jobId with the standby-resume action
                // and a delay of 5 × 60 × 1000 = 300000 ms, and IdleReceiver is registered for
                // that same action.
                if (powerManager != null && !powerManager.isDeviceIdleMode() && isAppInactive(context))
                {
                    // fire APP_STANDBY_RESUME_ACTION after 5 minutes
                    ConnectivityJobService.scheduleJob(context, jobId,
                            "com.garrobex.email.APP_STANDBY_RESUME_ACTION",
                            5 * 60 * 1000);
                }
            }
        }

        @Override
        public void onCapabilitiesChanged(@NonNull final Network network,
                                          @NonNull final NetworkCapabilities networkCapabilities)
        {
            AppLogger.debug(tag, "onCapabilitiesChanged for Network:%s", transport);
            if (available)
            {
                AppLogger.verbose(tag, "Network:%s is available capabilities:%s", transport, networkCapabilities.toString());
                // This local shadows the monitor's field and holds this transport's previous
                // state. For example, true before and now missing VALIDATED calls notifyLost, and
                // false before and now with both capabilities calls notifyRestored.
                final boolean hadConnectivity = connected;
                // check for Internet and validated capabilities
                connected = networkCapabilities.hasCapability(NET_CAPABILITY_INTERNET) &&
                        networkCapabilities.hasCapability(NET_CAPABILITY_VALIDATED);

                if (hadConnectivity && !connected) notifyLost(transport);
                else if (!hadConnectivity && connected) notifyRestored(transport);
                AppLogger.debug(tag, "Network:%s is available and %s INTERNET", transport, connected ? "HAS" : "DOES NOT HAVE");
            }
            else AppLogger.verbose(tag, "Network:%s is NOT available capabilities:%s", transport, networkCapabilities.toString());
        }

        @Override
        public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties)
        {
            AppLogger.debug(tag, "onLinkPropertiesChanged for Network:%s", transport);
        }

        @Override
        public void onLosing(@NonNull Network network, int maxMsToLive)
        {
            AppLogger.debug(tag, "onLosing for Network:%s", transport);
        }

        /**
         * notifyLost runs even if this transport was never connected, so listeners still get
         * onNetworkChanged and possibly onConnectivityLost.
         */
        @Override
        public void onLost(@NonNull Network network)
        {
            AppLogger.info(tag, "Network:%s has been LOST", transport);
            connected = false;
            notifyLost(transport);
        }

        /**
         * The PendingIntent fallback request is registered before listeners are notified, so a
         * replacement network can be detected while listeners handle the loss.
         */
        @Override
        public void onUnavailable()
        {
            AppLogger.info(tag, "Network:%s is UNAVAILABLE", transport);
            connected = false;
            registerRequestFor(transport);
            notifyLost(transport);
        }
    }

    /**
     * Registers a {@link PendingIntent} network request for the given transport
     * with {@link ConnectivityManager#registerNetworkCallback(NetworkRequest, PendingIntent)}
     * @param transport the transport to search for
     */
    private void registerRequestFor(final String transport)
    {
        // The strings must match the names given to the TransportCallbacks in the constructor; any
        // other name registers nothing.
        if ("WIFI".equals(transport)) registerWifiRequest();
        else if ("ETHERNET".equals(transport)) registerEthernetRequest();
        else if ("CELLULAR".equals(transport)) registerCellularRequest();
    }

    /**
     * The field is assigned before the receiver is built because the CellularReceiver constructor
     * copies cellularIntent and cellularCallback. Reusing the same request code with
     * FLAG_UPDATE_CURRENT updates the existing PendingIntent, and the receiver is created and
     * registered only on the first call.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private void registerCellularRequest()
    {
        // broadcast to the CellularReceiver when a cellular network is available
        final Intent cellularIntent = new Intent("com.garrobex.action.NETWORK_AVAILABLE");
        cellularIntent.setClass(context, CellularReceiver.class);
        this.cellularIntent = PendingIntent.getBroadcast(context,
                cellularRequestCode,
                cellularIntent,
                PendingIntentFlags.withMutabilityFlag(FLAG_UPDATE_CURRENT));
        if (cellularReceiver == null) registerAvailableReceiver(cellularReceiver = new CellularReceiver());
        connectivityManager.registerNetworkCallback(buildRequest(TRANSPORT_CELLULAR), this.cellularIntent);
    }

    /**
     * Registered with RECEIVER_NOT_EXPORTED, so other apps cannot send it the standby-resume
     * action.
     */
    private void registerIdleReceiver()
    {
        // listen for Doze and App Standby broadcasts
        idleReceiver = new IdleReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DEVICE_IDLE_MODE_CHANGED);
        filter.addAction("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED");
        filter.addAction("com.garrobex.email.APP_STANDBY_RESUME_ACTION");
        context.registerReceiver(idleReceiver, filter, RECEIVER_NOT_EXPORTED);
    }

    /**
     * Same steps as registerCellularRequest: set the field, create the receiver once, then
     * register the request.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private void registerEthernetRequest()
    {
        // broadcast to the EthernetReceiver when an ethernet network is available
        final Intent ethernetIntent = new Intent("com.garrobex.action.NETWORK_AVAILABLE");
        ethernetIntent.setClass(context, EthernetReceiver.class);
        this.ethernetIntent = PendingIntent.getBroadcast(context,
                ethernetRequestCode,
                ethernetIntent,
                PendingIntentFlags.withMutabilityFlag(FLAG_UPDATE_CURRENT));
        if (ethernetReceiver == null) registerAvailableReceiver(ethernetReceiver = new EthernetReceiver());
        connectivityManager.registerNetworkCallback(buildRequest(TRANSPORT_ETHERNET), this.ethernetIntent);
    }

    /**
     * Same steps as registerCellularRequest, using the wifi request code and receiver.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private void registerWifiRequest()
    {
        // broadcast to the WifiReceiver when a wifi network is available
        final Intent wifiIntent = new Intent("com.garrobex.action.NETWORK_AVAILABLE");
        wifiIntent.setClass(context, WifiReceiver.class);
        this.wifiIntent = PendingIntent.getBroadcast(context,
                wifiRequestCode,
                wifiIntent,
                PendingIntentFlags.withMutabilityFlag(FLAG_UPDATE_CURRENT));
        if (wifiReceiver == null) registerAvailableReceiver(wifiReceiver = new WifiReceiver());
        connectivityManager.registerNetworkCallback(buildRequest(TRANSPORT_WIFI), this.wifiIntent);
    }

    /**
     * A RuntimeException from any step ends the rest of the work: if unregistering a receiver
     * throws, no network callbacks or PendingIntent requests are unregistered.
     */
    private void unregisterAll()
    {
        try
        {
            unregisterReceivers();
            unregisterNetworkCallbacks();
        }
        catch (RuntimeException ignore)
        {
            // ignored
        }
    }

    /**
     * Releases the three callbacks first and then whichever PendingIntent requests were created by
     * an onUnavailable fallback.
     */
    private void unregisterNetworkCallbacks()
    {
        if (this.cellularCallback != null)
            connectivityManager.unregisterNetworkCallback(this.cellularCallback);
        if (this.wifiCallback != null)
            connectivityManager.unregisterNetworkCallback(this.wifiCallback);
        if (this.ethernetCallback != null)
            connectivityManager.unregisterNetworkCallback(this.ethernetCallback);
        if (this.ethernetIntent != null)
            connectivityManager.unregisterNetworkCallback(this.ethernetIntent);
        if (this.wifiIntent != null)
            connectivityManager.unregisterNetworkCallback(this.wifiIntent);
        if (this.cellularIntent != null)
            connectivityManager.unregisterNetworkCallback(this.cellularIntent);
    }

    /**
     * The idle receiver is always registered by the constructor; the three request receivers exist
     * only for transports that fell back to a PendingIntent.
     */
    private void unregisterReceivers()
    {
        if (idleReceiver != null) context.unregisterReceiver(idleReceiver);
        if (ethernetReceiver != null) context.unregisterReceiver(ethernetReceiver);
        if (wifiReceiver != null) context.unregisterReceiver(wifiReceiver);
        if (cellularReceiver != null) context.unregisterReceiver(cellularReceiver);
    }

    /**
     * Runs only when the object is garbage collected, and the static instance field keeps the
     * object reachable.
     */
    @Override
    public void finalize()
    {
        unregisterAll();
    }

    /**
     * Indicates if any transport reports an active Internet connection.
     * @return true if wifi, ethernet or cellular has a validated Internet connection
     */
    public boolean hasConnectivity()
    { return wifiCallback.connected || ethernetCallback.connected || cellularCallback.connected; }

    /**
     * Called when a transport loses connectivity. Notifies all registered
     * listeners if no transports are connected.
     * @param transport The transport that lost connectivity.
     */
    synchronized void notifyLost(final String transport)
    {
        // Every call reaches each listener's onNetworkChanged, whether or not overall connectivity
        // changed.
        for (final ConnectivityListener listener : listeners.keySet())
            listener.onNetworkChanged();
        final boolean stillConnected = hasConnectivity();
        AppLogger.info(tag, "Lost connectivity from %s hasConnectivity:%b hadConnectivity:%b", transport, stillConnected, hadConnectivity);
        // hadConnectivity is set false even if it already was, so each later loss while nothing is
        // connected, such as wifi onLost followed by cellular onLost, fires onConnectivityLost
        // again.
        if (!stillConnected)
        {
            hadConnectivity = false;
            for (final ConnectivityListener listener : listeners.keySet())
                listener.onConnectivityLost(transport);
        }
    }

    /**
     * Called by {@link TransportCallback#onCapabilitiesChanged(Network, NetworkCapabilities)}
     * when a connection is acquired. Notifies all registered listeners once per
     * disconnected/connected transition
     * @param transport The transport that restored connectivity.
     */
    synchronized void notifyRestored(final String transport)
    {
        // Listeners get onNetworkChanged first, even when no overall restore follows.
        for (final ConnectivityListener listener : listeners.keySet())
            listener.onNetworkChanged();
        final boolean gained = hasConnectivity();
        AppLogger.info(tag, "Restored connectivity on %s hasConnectivity:%b hadConnectivity:%b", transport, gained, hadConnectivity);
        // Fires only on a false-to-true transition. For example, cellular connecting while wifi is
        // already connected leaves hadConnectivity true, so only onNetworkChanged is sent.
        if (gained && !hadConnectivity)
        {
            hadConnectivity = true;
            for (final ConnectivityListener listener : listeners.keySet())
                listener.onConnectivityRestored(transport);
        }
    }

    /**
     * A null listener is ignored, and adding the same listener twice keeps one entry.
     */
    public synchronized void addListener(final ConnectivityListener listener)
    {
        if (listener != null) this.listeners.put(listener, null);
    }

    /**
     * Each RequestReceiver is registered not exported, filtered on the action that its
     * PendingIntent broadcasts.
     */
    void registerAvailableReceiver(final RequestReceiver requestReceiver)
    {
        final IntentFilter filter = new IntentFilter("com.garrobex.action.NETWORK_AVAILABLE");
        context.registerReceiver(requestReceiver, filter, RECEIVER_NOT_EXPORTED);
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    public synchronized void removeListener(final ConnectivityListener listener)
    { this.listeners.remove(listener); }

    /**
     * Used as a generic receiver for all transport types
     */
    private abstract class RequestReceiver extends BroadcastReceiver
    {
        /**
         * The TransportCallback that this receiver registers again once a network for its
         * transport appears.
         */
        private final ConnectivityManager.NetworkCallback callback;
        /**
         * Copied from the outer field when the receiver is constructed. Later calls that update
         * the PendingIntent reuse the same request code and FLAG_UPDATE_CURRENT, so unregistering
         * with this copy still matches the request.
         */
        PendingIntent pendingIntent;
        private final int transportType;

        RequestReceiver(final PendingIntent pendingIntent,
                        final int transportType,
                        final ConnectivityManager.NetworkCallback callback)
        {
            this.pendingIntent = pendingIntent;
            this.transportType = transportType;
            this.callback = callback;
        }

        /**
         * Drops the broadcast-based request and registers the transport's callback again with
         * INTERNET and VALIDATED, matching what the constructor asked for. From then on that
         * callback's onAvailable and onCapabilitiesChanged drive notifications again.
         */
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent)
        {
            // replace the PendingIntent request with a NetworkCallback request
            connectivityManager.unregisterNetworkCallback(pendingIntent);

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(transportType);
            builder.addCapability(NET_CAPABILITY_INTERNET);
            builder.addCapability(NET_CAPABILITY_VALIDATED);
            connectivityManager.registerNetworkCallback(builder.build(), callback);
        }
    }

    /**
     * The outer ethernetIntent and ethernetCallback are read at construction, so
     * registerEthernetRequest must set the intent before creating this receiver.
     */
    private class EthernetReceiver extends RequestReceiver
    {
        EthernetReceiver() { super(ethernetIntent, TRANSPORT_ETHERNET, ethernetCallback); }
    }

    /**
     * The outer cellularIntent and cellularCallback are read at construction, so
     * registerCellularRequest must set the intent before creating this receiver.
     */
    private class CellularReceiver extends RequestReceiver
    {
        CellularReceiver() { super(cellularIntent, TRANSPORT_CELLULAR, cellularCallback); }
    }

    /**
     * The outer wifiIntent and wifiCallback are read at construction, so registerWifiRequest must
     * set the intent before creating this receiver.
     */
    private class WifiReceiver extends RequestReceiver
    {
        WifiReceiver() { super(wifiIntent, TRANSPORT_WIFI, wifiCallback); }
    }
}
