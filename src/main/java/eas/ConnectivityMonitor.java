/*
 * Watches one account's network connectivity, logs each loss and restore, and passes restores on
 * to the account's sync thread until unregister() clears that link. Its other methods classify the
 * active network from the system ConnectivityManager and TelephonyManager. getNetworkType returns
 * a subtype category. isNetworkUsable accepts cellular only at generation 2 or above, and
 * otherwise only Wi-Fi or Ethernet.
 */
package eas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import app.common.Logger2;

import com.garrobex.eas.service.AccountSyncThread;

import email.config.AccountConfig;

import net.ixrino.ConnectivityWatcher;
import net.ixrino.NetworkUtils;

public class ConnectivityMonitor extends ConnectivityWatcher {

    private AccountSyncThread service;

    public ConnectivityMonitor(AccountConfig accountConfig, AccountSyncThread service) {
        // The watcher gets the application context, not the caller's, and a label made from the
        // account id, such as "Account 12".
        super(accountConfig.context.getApplicationContext(), "Account " + accountConfig.account.getId());
        this.service = service;
    }

    @Override
    public void onConnectivityLost(String networkType) {
        Logger2.info("EAS", "Connectivity lost for network: %s, active network: %s", networkType, NetworkUtils.getActiveTransportName(context));
    }

    @Override
    public void onConnectivityRestored(String networkType) {
        Logger2.info("EAS", "Connectivity restored for network: %s, active network: %s", networkType, NetworkUtils.getActiveTransportName(context));
        // unregister() sets service to null, so a restore that arrives after it is only logged.
        if (service != null) {
            service.onConnectivityRestored();
        }
    }

    @Override
    public void unregister() {
        // The link is cleared before the base class unregisters, so no callback can reach the sync
        // thread afterwards.
        this.service = null;
        super.unregister();
    }

    public NetworkCapabilities getActiveCapabilities() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = cm.getActiveNetwork();
        // The active network can be null, so the capabilities returned here may be null too.
        return cm.getNetworkCapabilities(activeNetwork);
    }

    public int getNetworkType() {
        // Non-cellular networks have no telephony subtype, so -1 is passed in to get that
        // category.
        return NetworkUtils.isCellular(getActiveCapabilities()) ? getCellularGeneration() : NetworkUtils.getSubtypeCategory(-1);
    }

    public int getCellularGeneration() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return NetworkUtils.getSubtypeCategory(telephonyManager.getDataNetworkType());
    }

    public boolean isPreferredNetwork() {
        // The fully qualified name points to a separate shared monitor, obtained per context, not
        // to this class.
        return net.ixrino.ConnectivityMonitor.getInstance(context).hasConnectivity();
    }

    public boolean isNetworkUsable() {
        NetworkCapabilities networkCapabilities = getActiveCapabilities();
        if (NetworkUtils.isCellular(networkCapabilities)) {
            int generation = getCellularGeneration();
            return generation >= 2;
        } else {
            int transport = NetworkUtils.getTransportType(networkCapabilities);
            // Any other transport, including an unknown one, gives false.
            return transport == NetworkCapabilities.TRANSPORT_WIFI || transport == NetworkCapabilities.TRANSPORT_ETHERNET;
        }
    }
}
