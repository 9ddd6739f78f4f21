package net.ixrino;

import static android.content.Context.CONNECTIVITY_SERVICE;
import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING;
import static android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH;
import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static android.net.NetworkCapabilities.TRANSPORT_LOWPAN;
import static android.net.NetworkCapabilities.TRANSPORT_VPN;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI_AWARE;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

/**
 * Various utilities for acquiring information about the active network.
 */
public final class NetworkUtils
{
    /**
     * The transport types checked, in this order, by {@link #getTransportType(NetworkCapabilities)}.
     */
    private final static int[] transports = new int[]
            {
                    TRANSPORT_CELLULAR,
                    TRANSPORT_WIFI,
                    TRANSPORT_BLUETOOTH,
                    TRANSPORT_ETHERNET,
                    TRANSPORT_VPN,
                    TRANSPORT_WIFI_AWARE,
                    TRANSPORT_LOWPAN
            };

    /**
     * The result can be null. isCellular treats null as not cellular, so isUnmetered then returns
     * false.
     */
    private static NetworkCapabilities getActiveCapabilities(final Context context)
    {
        final ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(CONNECTIVITY_SERVICE);
        return connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
    }

    /**
     * Returns the transport type of the active network.
     * @param context the context of the app that needs this information
     * @return The active transport type or -1 if there is no context or no active network.
     */
    public static int getActiveTransport(final Context context)
    {
        // A null context gives -1, the same as having no active network, and getTransportName maps
        // that to UNKNOWN.
        if (context == null) return -1;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);

        final Network activeNetwork = connectivityManager.getActiveNetwork();
        // Null capabilities for a non-null network also give -1, through getTransportType.
        return activeNetwork != null ?
                getTransportType(connectivityManager.getNetworkCapabilities(activeNetwork)) :
                -1;
    }

    /**
     * Gets the transport given its integer value in a user friendly format
     * @param context the context of the app that needs this information
     * @return the name of the active transport or "UNKNOWN" if none
     * @see #getActiveTransport(Context)
     * @see #getTransportName(int)
     */
    public static String getActiveTransportName(final Context context)
    { return getTransportName(getActiveTransport(context)); }

    /**
     * Gets the transport type as an integer from the supplied {@link NetworkCapabilities}
     * @param networkCapabilities the {@link NetworkCapabilities} to check
     * @return The first of {@link #transports} that the capabilities have, or -1
     * if none matches or the capabilities are null
     */
    public static int getTransportType(final NetworkCapabilities networkCapabilities)
    {
        // The first match in array order wins. Capabilities that carry both CELLULAR and VPN
        // return TRANSPORT_CELLULAR (0), never TRANSPORT_VPN (4). Reordering the array changes
        // what callers see for multi-transport networks.
        if (networkCapabilities != null) for (final int type : transports)
            if (networkCapabilities.hasTransport(type)) return type;
        return -1;
    }

    /**
     * Gets the connectivity status of the active network.
     * @param context the context of the app that needs this information
     * @return true if there is an active network and it is capable of
     * connecting to the Internet, false otherwise
     */
    public static boolean hasActiveInternet(final Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);

        final Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork != null)
        {
            final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            return capabilities != null && capabilities.hasCapability(NET_CAPABILITY_INTERNET);
        }
        else return false;
    }

    /**
     * Gets whether the system syncs automatically.
     * @return {@link ContentResolver#getMasterSyncAutomatically()} - whether or
     * not it is enabled by the user.
     */
    public static boolean isMasterSyncEnabled()
    { return ContentResolver.getMasterSyncAutomatically(); }

    /**
     * Indicates if the supplied network capabilities belong to a cellular network.
     * @return true if the first matching transport of the supplied capabilities
     * is cellular, false if it is not.
     */
    public static boolean isCellular(final NetworkCapabilities capabilities)
    { return getTransportType(capabilities) == TRANSPORT_CELLULAR; }

    /**
     * Indicates if the active network is a cellular network that is roaming.
     * @param context the context for the active network
     * @return true if the active network is cellular and lacks
     * {@link NetworkCapabilities#NET_CAPABILITY_NOT_ROAMING}, false otherwise
     * or if the context is null.
     */
    public static boolean isUnmetered(final Context context)
    {
        if (context == null) return false;
        final NetworkCapabilities capabilities = getActiveCapabilities(context);
        // A null result from getActiveCapabilities lands in the false branch, because
        // getTransportType returns -1 for null.
        if (isCellular(capabilities))
        {
            return !capabilities.hasCapability(NET_CAPABILITY_NOT_ROAMING);
        }
        return false;
    }

    /**
     * Gets a category for a {@link TelephonyManager} network type.
     * @param connectionCapabilities The network type for which the category is sought.
     * @return 1 for 2G types, 2 for 3G types, 3 for LTE and IWLAN, 4 for types
     * newer than IWLAN, otherwise 0
     */
    public static int getSubtypeCategory(final int connectionCapabilities)
    {
        final int typeCategory;
        switch (connectionCapabilities)
        {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM: typeCategory = 1; break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: typeCategory = 2; break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_LTE: typeCategory = 3; break;
            // Unlisted types above IWLAN (18) count as 4, so NR (20) gives 4 without its own case.
            // Unlisted values at or below 18, such as NETWORK_TYPE_UNKNOWN (0), give 0.
            default: typeCategory = (connectionCapabilities > TelephonyManager.NETWORK_TYPE_IWLAN)?
                    4:
                    0;
        }
        return typeCategory;
    }

    public static String getTransportName(final int transport)
    {
        // The literal cases follow the NetworkCapabilities TRANSPORT_* values, from CELLULAR 0 to
        // LOWPAN 6. Any other value, including -1 from getTransportType, gives UNKNOWN.
        // ConnectivityMonitor compares these exact strings in registerRequestFor.
        switch (transport)
        {
            case 0: return "CELLULAR";
            case 1: return "WIFI";
            case 2: return "BLUETOOTH";
            case 3: return "ETHERNET";
            case 4: return "VPN";
            case 5: return "WIFI_AWARE";
            case 6: return "LOWPAN";
            default: return "UNKNOWN";
        }
    }
}
