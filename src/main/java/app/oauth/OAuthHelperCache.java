/*
 * Keeps one OAuthHelper per email address and provider id in a static map that is created on first
 * lookup, so repeated lookups share the same in-memory access token. Removing an entry also clears
 * the stored account preferences for that pair. All methods synchronize on the class.
 */
package app.oauth;

import android.content.Context;
import android.util.Pair;

import app.account.setup.AccountSetupUtils;

import java.util.HashMap;

// Keeps one OAuth helper per address and provider
public final class OAuthHelperCache {

    /**
     * Null until the first getInstance call.
     */
    private static HashMap<CacheKey, OAuthHelper> instances;

    /**
     * The stored preferences are cleared even when no helper was ever cached for the pair.
     */
    public static synchronized void removeInstance(Context context, String emailAddress, String providerId) {
        if (instances != null) {
            instances.remove(new CacheKey(emailAddress, providerId));
        }
        AccountSetupUtils.clearAccountPrefs(context, providerId, emailAddress);
    }
    public static synchronized void clearAzureInstance(Context context, String emailAddress) {
        removeInstance(context, emailAddress, "azure");
    }
    public static synchronized void clearAzureEwsInstance(Context context, String emailAddress) {
        removeInstance(context, emailAddress, "azure-ews");
    }

    /**
     * A helper for an address and provider pair is created on first request and reused after that.
     * For example, the same address under "azure" and "azure-ews" gets two separate helpers.
     */
    public static synchronized OAuthHelper getInstance(String emailAddress, String providerId){
        if( instances == null ){
            instances = new HashMap<CacheKey,OAuthHelper>(5);
        }
        CacheKey key = new CacheKey(emailAddress,providerId);
        OAuthHelper helper = instances.get(key);
        if( helper == null ){
            helper = new OAuthHelper(emailAddress,providerId);
            instances.put(key,helper);
        }
        return helper;
    }

    public static synchronized OAuthHelper getAzureInstance(String emailAddress){
        return getInstance(emailAddress,"azure");
    }

    public static synchronized OAuthHelper getAzureEwsInstance(String emailAddress){
        return getInstance(emailAddress,"azure-ews");
    }

    /**
     * Pair compares both members in equals and hashCode, so two keys with the same address and
     * provider find the same map entry.
     */
    private static class CacheKey extends Pair<String,String>{
        public CacheKey(String address, String provider) { super(address,provider); }
    }
}
