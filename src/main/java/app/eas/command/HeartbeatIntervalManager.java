package app.eas.command;

import android.content.Context;

import app.common.Logger2;
import eas.ConnectivityMonitor;
import eas.EasUtils;
import eas.IdleReceiver;
import net.ixrino.NetworkUtils;
import sync.result.SyncResult2;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Manages the heartbeat interval. The interval is set initially with a low value, and then
 * gradually increased while requests succeed. Successful intervals and timeout limits are
 * remembered per network type - see {@link HeartbeatIntervalManager#networkLimits}.
 * The intervals values are represented by {@code long}s and are in seconds.
 */
public final class HeartbeatIntervalManager {

    /** The minimum initial value at which the interval should be set */
    protected static final long MIN_HEARTBEAT_SECONDS = TimeUnit.MINUTES.toSeconds(8);
    /** The default maximum value for the interval */
    protected static final long MAX_HEARTBEAT_SECONDS = TimeUnit.MINUTES.toSeconds(59);
    /** The largest amount of seconds to step by on each heartbeat interval increase */
    protected static final long HEARTBEAT_STEP_SECONDS = TimeUnit.MINUTES.toSeconds(5);
    /** The lower bound for the interval while the device is not idle */
    protected static final long MIN_LIMIT_SECONDS = TimeUnit.MINUTES.toSeconds(9);
    /**
     * 30000 ms. increaseInterval uses it as a 30-second grace period when comparing the measured
     * wait with the current interval.
     */
    public static final long CHECK_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);

    /** The duration in milliseconds to keep a timeout limit alive */
    private static final long EXPIRY_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * The current synchronization interval. If it is zero, it is set again on the
     * next call to {@link #getInterval()}.
     */
    private long currentInterval = 0;
    /** The minimum value for the synchronization interval */
    private long minInterval = 70;
    /** The maximum value for the synchronization interval */
    private long maxInterval = MAX_HEARTBEAT_SECONDS;
    /**
     * Any active transport that differs from this value resets currentInterval on the first
     * getInterval call.
     */
    private int networkType = 8;
    private String networkName = "UNKNOWN";
    /**
     * Keyed by the transport type from NetworkUtils.getActiveTransport. Entries for other networks
     * survive network switches.
     */
    private final HashMap<Integer, NetworkLimit> networkLimits = new HashMap<Integer, NetworkLimit>();

    private ConnectivityMonitor connectivityMonitor;
    private IdleReceiver idleChecker;
    private Context context;
    /**
     * Set by shouldRecheck and cleared only by getInterval, so shouldRecheck answers true at most
     * once between two getInterval calls.
     */
    private boolean retryPending;

    /**
     * Limits for a given network, specific to the account.
     */
    final class NetworkLimit {
        /**
         * A timeoutLimit of 0 means no known limit, and an expiryTime of 0 means the limit never
         * expires.
         */
        String networkName;
        long timeoutLimit;
        long lastSuccessInterval;
        long expiryTime;

        NetworkLimit(String name, long lastSuccess) {
            networkName = name;
            timeoutLimit = 0;
            lastSuccessInterval = lastSuccess;
            expiryTime = 0;
        }

        void setTimeout(long interval) {
            // A positive interval records the limit for one day from now. Zero or a negative value
            // clears both the limit and its expiry.
            if (interval > 0) {
                timeoutLimit = interval;
                expiryTime = System.currentTimeMillis() + EXPIRY_MILLIS;
            } else {
                timeoutLimit = 0;
                expiryTime = 0;
            }
        }
    }

    /**
     * Returns true once, until the next {@link #getInterval()} call, if the current interval
     * exceeds the limit used while the device is not idle.
     */
    public boolean shouldRecheck() {
        // With the defaults this is max(70, 540) = 540 seconds. A server limit of 900 raises it to
        // 900.
        long borderValue = Math.max(minInterval, MIN_LIMIT_SECONDS);
        if (!retryPending && currentInterval > borderValue) {
            retryPending = true;
            return true;
        }
        return false;
    }

    /**
     * If the device is not in IDLE state then the interval is reduced temporarily,
     * and the last known successful limit is used if it exists and device is in IDLE.
     */
    private void adjustForIdleState() {
        long borderValue = Math.max(minInterval, MIN_LIMIT_SECONDS);
        // Having no idle receiver counts as not idle, so the interval is capped at the border
        // value. For example, 1200 becomes 540.
        if (idleChecker == null || !idleChecker.isIdle()) {
            if (currentInterval > borderValue) {
                currentInterval = borderValue;
                Logger2.i("EAS",
                        "Heartbeat interval - temporarily reducing since device is not idle: %s",
                        formatInterval(borderValue));
            }
        }
        else {
            NetworkLimit limit = getNetworkLimit();
            // This can only raise the interval back to the stored success, never lower it.
            if (limit != null && limit.lastSuccessInterval > 0 && limit.lastSuccessInterval > currentInterval) {
                currentInterval = limit.lastSuccessInterval;
                Logger2.i("EAS",
                        "Heartbeat interval - restoring at the last known successful value for network '%s': %s",
                        networkName, formatInterval(limit.lastSuccessInterval));
            }
        }
    }

    private boolean isTimeoutError(NetworkLimit limit, int errorCode, long interval) {
        // 2080 always counts as a timeout. 2100 and 2010 count only after waiting longer than the
        // last success, and every other code never counts.
        if (errorCode == SyncResult2.CODE_SOCKET_TIMEDOUT) {
            return true;
        }
        // These errors count as a timeout only after a longer wait than the last successful interval
        if (errorCode == SyncResult2.CODE_SSL_FAILURE || errorCode == SyncResult2.CODE_NETWORK_FAILURE) {
            if (limit != null && limit.lastSuccessInterval > 0 && interval > limit.lastSuccessInterval) {
                return true;
            }
            Logger2.i("EAS",
                    "Unable to confirm that '%s' error after %d seconds was a result of a timeout",
                    SyncResult2.describeCode(errorCode), interval);
        }
        return false;
    }

    private static String formatInterval(long seconds) {
        if (seconds > 0) {
            // For example, 545 formats as "[545 - 09:05]" and -5 as "[invalid: -5]".
            long minutes = seconds / 60;
            seconds = seconds % 60;
            return String.format(Locale.US, "[%d - %02d:%02d]", seconds + minutes * 60, minutes,
                    seconds);
        }
        if (seconds == 0) {
            return "[0]";
        }
        return String.format(Locale.US, "[invalid: %d]", seconds);
    }

    private static String formatExpiry(long expiry) {
        if (expiry > 0) {
            return EasUtils.logDateFormat.format(new Date(expiry));
        }
        return "never";
    }

    /**
     * Returns the limits specific to the network the device is currently connected to.
     */
    private NetworkLimit getNetworkLimit() {
        NetworkLimit limit = networkLimits.containsKey(networkType)
                ? networkLimits.get(networkType)
                : null;
        // Expiry clears only the timeout limit. The entry and its lastSuccessInterval stay in the
        // map.
        if (limit != null && limit.expiryTime > 0 && limit.expiryTime < System.currentTimeMillis()) {
            Logger2.i("EAS",
                    "Heartbeat interval - removing expired timeout interval value for network '%s': %s",
                    networkName, formatInterval(limit.timeoutLimit));
            limit.setTimeout(0);
        }

        return limit;
    }

    /**
     * Stores the current interval as a known good value for the network.
     */
    private void storeSuccessfulInterval(NetworkLimit limit) {
        Logger2.i("EAS",
                "Heartbeat interval - storing last successful interval for network '%s': %s",
                networkName, formatInterval(currentInterval));
        if (limit != null) {
            limit.lastSuccessInterval = currentInterval;
        } else {
            networkLimits.put(networkType, new NetworkLimit(networkName, currentInterval));
        }
    }

    /**
     * Returns the currently-set heartbeat interval.
     */
    public long getInterval() {
        // Clearing this lets shouldRecheck fire again for the interval returned here.
        retryPending = false;
        if (connectivityMonitor == null) {
            // Without a monitor, the default max(480, minInterval) is returned before any idle
            // adjustment.
            currentInterval = Math.max(MIN_HEARTBEAT_SECONDS, minInterval);
            Logger2.w("EAS",
                    "Heartbeat interval - Connectivity manager is not set, setting at default value: %s",
                    formatInterval(currentInterval));
            return currentInterval;
        } else {
            // The interval is dependent on the network type. If it has changed since the
            // last time this was called, the current interval will need to be updated.
            int activeNetworkType = NetworkUtils.getActiveTransport(context);
            String activeNetworkName = NetworkUtils.getTransportName(activeNetworkType);
            if (networkType != activeNetworkType) {
                networkType = activeNetworkType;
                networkName = activeNetworkName;
                // Zero forces the interval to be chosen again from the new network's stored
                // success or from the default.
                currentInterval = 0;
            }

            if (currentInterval == 0) {
                NetworkLimit limit = getNetworkLimit();
                if (limit != null && limit.lastSuccessInterval > 0) {
                    currentInterval = limit.lastSuccessInterval;
                    Logger2.i("EAS",
                            "Heartbeat interval - setting at the last known successful value for network '%s': %s",
                            activeNetworkName, formatInterval(limit.lastSuccessInterval));
                } else {
                    currentInterval = Math.max(MIN_HEARTBEAT_SECONDS, minInterval);
                    Logger2.i("EAS",
                            "Heartbeat interval - setting at default initial value: %s",
                            formatInterval(currentInterval));
                }
            } else {
                Logger2.i("EAS",
                        "Heartbeat interval - using: %s", formatInterval(currentInterval));
            }
        }

        // This changes currentInterval itself. A reduction made while not idle persists until an
        // idle call restores the stored success.
        adjustForIdleState();
        return currentInterval;
    }

    /**
     * Notifies the heartbeat interval manager that a request has failed. If the failure is
     * considered a timeout, the interval is reduced.
     */
    public void onTimeout(String requestName, int error, long interval) {
        if (connectivityMonitor == null) {
            Logger2.w("EAS", "Heartbeat interval - Connectivity manager is not set, not changing heartbeat interval");
            return;
        }

        NetworkLimit limit = getNetworkLimit();
        if (isTimeoutError(limit, error, interval)) {
            Logger2.i("EAS", "%s request appears to time out after %d seconds", requestName, interval);
            // If the interval was above the last known successful one, remember it as the limit
            // for the network and go back to the successful interval.
            boolean updated = false;
            // Only an interval above a known success can step back to that success. Otherwise the
            // branch below drops to the minimum.
            if (currentInterval > 0 && limit != null && limit.lastSuccessInterval > 0 && currentInterval > limit.lastSuccessInterval) {
                // A lower existing limit is kept. For example, with a limit of 1200 and a current
                // interval of 1500 the limit stays 1200, while a current interval of 900 replaces
                // it. The expiry is renewed only when the limit is replaced.
                if (limit.timeoutLimit == 0 || limit.timeoutLimit > currentInterval) {
                    Logger2.i("EAS",
                            "Heartbeat interval - setting %s as a limit for network '%s'",
                            formatInterval(currentInterval), networkName);
                    limit.setTimeout(currentInterval);
                }
                currentInterval = limit.lastSuccessInterval;
                updated = true;
                Logger2.i("EAS",
                        "Heartbeat interval - Timed out - setting back to previous successful value: %s",
                        formatInterval(currentInterval));
            }

            // A timeout at or below the known success drops to minInterval, for example 70, and
            // removes the whole entry, including its last success.
            if (!updated) {
                currentInterval = minInterval;
                Logger2.i("EAS",
                        "Heartbeat interval - Timed out - timeout was stable so resetting to minimum: %s",
                        formatInterval(currentInterval));
                // Forget the limits recorded for this network
                if (limit != null) {
                    Logger2.i("EAS", "Heartbeat interval - removing invalidated record for network '%s'", networkName);
                    networkLimits.remove(networkType);
                }
            }
        }
    }

    /**
     * Notifies the heartbeat interval manager that a sync ping has returned with no changes (without timing out).
     *
     * @param interval the interval after which the result has occurred
     */
    public void increaseInterval(long interval) {
        if (connectivityMonitor == null) {
            Logger2.w("EAS", "Heartbeat interval - Connectivity manager is not set, not increasing heartbeat interval");
            return;
        }

        // Both values are in seconds. With a current interval of 600, a ping that returned after
        // 560 seconds gives 560 + 30 < 600, so there is no increase.
        if (interval + CHECK_TIMEOUT_MILLIS / 1000L < currentInterval) {
            Logger2.i("EAS", "Heartbeat interval - keeping at %s - not enough time passed: %s seconds",
                    formatInterval(currentInterval), interval);
            return;
        }

        NetworkLimit limit = getNetworkLimit();
        // The step is at most HEARTBEAT_STEP_SECONDS
        long step = Math.min(currentInterval, HEARTBEAT_STEP_SECONDS);
        // The interval stops one step short of a known timeout. With a limit of 1200, a current
        // interval of 900 stays, because 900 + 300 reaches 1200. In that case the interval is not
        // stored as a success.
        if (limit != null && limit.timeoutLimit > 0 && currentInterval + step >= limit.timeoutLimit) {
            Logger2.i("EAS",
                    "Heartbeat interval - keeping at the discovered maximum for network '%s': %s",
                    networkName, formatInterval(currentInterval));
            return;
        }

        // Remember the current interval as successful for this network
        if (limit == null || limit.lastSuccessInterval < currentInterval) {
            storeSuccessfulInterval(limit);
        }

        // The equality test relies on every increase being clamped to maxInterval below.
        if (currentInterval == maxInterval) {
            Logger2.i("EAS",
                    "Heartbeat interval - already at the maximum: %s", formatInterval(currentInterval));
        }
        else {
            currentInterval += step;
            // The last step is clamped. For example, 3300 + 300 = 3600 becomes 3540.
            if (currentInterval < maxInterval) {
                Logger2.i("EAS",
                        "Heartbeat interval - increasing to: %s", formatInterval(currentInterval));
            }
            else {
                currentInterval = maxInterval;
                Logger2.i("EAS",
                        "Heartbeat interval - setting at the maximum: %s", formatInterval(currentInterval));
            }
        }
    }

    /** The device counts as active unless its idle receiver reports it idle. */
    public boolean isDeviceActive() {
        return idleChecker == null || !idleChecker.isIdle();
    }

    public void setContext(Context context) {

        this.context = context;
    }

    /**
     * Sets the value reported by the server as its heartbeat limit. Forces the set limit
     * on min/max and current heartbeat, if they are outside of the set limit.
     */
    public void setServerLimit(long serverLimit) {
        if (serverLimit > 0) {
            // At most one bound moves on each call, depending on where the current interval sits.
            // Either way the interval then equals the server limit. For example, a current
            // interval of 480 with a server limit of 900 sets min and current to 900.
            if (currentInterval < serverLimit) {
                Logger2.i("EAS",
                        "Heartbeat interval - min was too low, setting to server limit of: %s",
                        formatInterval(serverLimit));
                minInterval = serverLimit;
            }
            if (currentInterval > serverLimit) {
                Logger2.i("EAS",
                        "Heartbeat interval - max was too high, setting to server limit of: %s",
                        formatInterval(serverLimit));
                maxInterval = serverLimit;
            }
            currentInterval = serverLimit;
        } else {
            // A non-positive limit resets only the current interval to 480 and leaves min and max
            // as they were.
            currentInterval = MIN_HEARTBEAT_SECONDS;
        }
    }

    /**
     * A null monitor makes onTimeout and increaseInterval do nothing and makes getInterval return
     * the default.
     */
    public void setMonitors(ConnectivityMonitor transport, IdleReceiver receiver) {
        connectivityMonitor = transport;
        idleChecker = receiver;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String lineSeparator = System.lineSeparator();
        sb.append("Heartbeat interval: ").append(formatInterval(currentInterval))
                .append(", min: ").append(formatInterval(minInterval))
                .append(", max: ").append(formatInterval(maxInterval)).append(lineSeparator);
        if (idleChecker != null) {
            sb.append("Idle: ").append(idleChecker.isIdle()).append(lineSeparator);
        }
        sb.append("Last network: ").append(networkType).append(" (").append(networkName).append(")")
                .append(lineSeparator);
        sb.append("Discovered limits:");
        for (Integer transport : networkLimits.keySet() ) {
            NetworkLimit limit = networkLimits.get(transport);
            sb.append(lineSeparator).append(" ")
                    .append(limit.networkName).append(" - ")
                    .append("success: ").append(formatInterval(limit.lastSuccessInterval))
                    .append(", timeout: ").append(formatInterval(limit.timeoutLimit))
                    .append(", expiry: ").append(formatExpiry(limit.expiryTime));
        }
        return sb.toString();
    }
}
