/*
 * Wraps a BillingHelper built with a public key that is assembled at construction, and forwards
 * each public call to it. The key comes from decoding every stored segment with StringDecoder,
 * joining the results and parsing them with BillingSecurity. A failure throws, and create turns
 * that into a null return. The helper's callbacks go to one fixed inner listener, which relays
 * them to whatever listener was last set here, so callers can swap or clear their listener without
 * registering again with the helper.
 */
package billing;

import android.app.Activity;
import android.content.Context;

import app.common.AppLogger;

import app.profile.LicenseState;
import licensing.StringDecoder;

import java.security.PublicKey;

public class BillingManager {
    // Encoded segments of the public key
    private final static String [] encodedKeyParts = {
            "|xxqx;p}q8<B9<:vhH_qp\"tupp~rp\"gp|xxqr8zrp\"tp:F4u\"9Ef4|3}Fs6z}$pK~=2=:EZJ$8@<g|+IA6^",
            "{BZa{q<v)7G|g;x:7y27p6g7gu&6He}G8CD34`K6Fz5E!I^",
            "(|(Z?:*gpx$xABvd!9;Ab*`6+?<7\"g;#wh@}E_<{&_Hs6B@\"36)|{)azZ(:Eu<fyx@^",
            "9rC{b>#)\")!K:GyG&4bDe~wEa%D~*D#)^",
            "JfxFu!qc^",
            "8A?;?9rKZD@?w:H2IFI9qb`Ge\"u7#B;{z!qF}?DEGr(;bF+:C3x(~w2?JG\"?Ds_I:Jah%t6}vcwC`r\"+GcBg&~qt#>e`veva@%ACGF|(#z_B6)w+3Ku2Fs*4f$Ex#4}?%fJb6Z_?I(BHz%*KBK\"xsp\"pq"
    };

    /**
     * Fixed for the object's life; all billing state lives in the helper.
     */
    private final BillingHelper billing;
    /**
     * Guards listener, which setListener writes and the relaying callbacks read.
     */
    private final Object lock = new Object();
    /**
     * May be null, and then each relaying callback drops the event.
     */
    private BillingStateListener listener;

    /**
     * Create a billing manager.
     * @param applicationContext The application context
     */
    public BillingManager(final Context applicationContext) {
        // Building the key first means a bad key throws before any helper exists.
        PublicKey key = buildPublicKey();
        billing = new BillingHelper(applicationContext, key);
        // Registered once, so later listener changes only touch the field below and never the
        // helper.
        billing.setListener(new BillingStateListener() {
            @Override
            public void onSubscriptionUnsupported() {
                // We have to fetch the listener before performing the notify in case it changes.
                final BillingStateListener currentListener;
                synchronized (lock) {
                    currentListener = listener;
                }
                if (currentListener != null) {
                    currentListener.onSubscriptionUnsupported();
                }
            }

            @Override
            public void onDisconnected() {
                // We have to fetch the listener before performing the notify in case it changes.
                final BillingStateListener currentListener;
                synchronized (lock) {
                    currentListener = listener;
                }
                if (currentListener != null) {
                    currentListener.onDisconnected();
                }
            }

            @Override
            public void onPaidStatusChanged(LicenseState paidStatus) {
                // We have to fetch the listener before performing the notify in case it changes.
                final BillingStateListener currentListener;
                synchronized (lock) {
                    currentListener = listener;
                }
                if (currentListener != null) {
                    currentListener.onPaidStatusChanged(paidStatus);
                }
            }

            @Override
            public void onSubscriptionSupported() {
                // As in the other callbacks, the listener is read under lock and called outside
                // it, so the lock is not held while that listener's code runs.
                final BillingStateListener currentListener;
                synchronized (lock) {
                    currentListener = listener;
                }
                if (currentListener != null) {
                    currentListener.onSubscriptionSupported();
                }
            }
        });
    }

    /**
     * Segments are decoded one by one and appended in array order, so the joined text is the full
     * key only if that order is kept.
     */
    private PublicKey buildPublicKey() {
        StringBuilder buf = new StringBuilder();
        for(String part : encodedKeyParts) {
            buf.append(StringDecoder.decode(part));
        }
        PublicKey publicKey = BillingSecurity.parsePublicKey(buf.toString());
        // parsePublicKey returns null when the algorithm or key spec is rejected. Throwing here
        // ensures a manager never holds a null key.
        if(publicKey == null) {
            throw new IllegalStateException("Failed to decode key");
        }
        return publicKey;
    }

    /**
     * Any exception from the constructor, such as a key that fails to decode or parse, becomes
     * null, so callers must check the result.
     */
    public static BillingManager create(final Context applicationContext) {
        try {
            return new BillingManager(applicationContext);
        } catch (Exception e) {
            return null;
        }
    }
    public String getSubscriptionPrice() {
        String price = billing.getSubscriptionPrice();
        // Null covers both a client that is not ready and a query that gave nothing within the
        // helper's 60-second wait. After the warning it is passed on unchanged.
        if(price == null) {
            AppLogger.warn("SM", "Failed to get subscription price");
        }
        return price;
    }

    /**
     * Blocks for up to 60 seconds in the helper. A timeout or a failed check reports NOT_PAID.
     */
    public LicenseState queryPaidStatus() {
        return billing.queryPaidStatus();
    }

    public boolean startConnection() {
        return billing.startConnection();
    }

    public boolean isReady() {
        return billing.isReady();
    }

    /**
     * The helper throws IllegalStateException when it cannot fetch the subscription details.
     */
    public void launchPurchaseFlow(final Activity activity) {
        billing.launchPurchaseFlow(activity);
    }

    /**
     * After this, isReady returns false until startConnection builds a new client.
     */
    public void endConnection() {
        billing.endConnection();
    }

    public void setListener(final BillingStateListener listener) {
        synchronized(lock) {
            this.listener = listener;
        }
    }
}
