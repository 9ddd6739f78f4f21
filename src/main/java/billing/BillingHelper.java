package billing;

import android.app.Activity;
import android.content.Context;

import app.common.AppLogger;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.profile.LicenseState;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class manages the interactions with the Google Play billing service
 */
public class BillingHelper implements PurchasesUpdatedListener {
    private Context context;
    private BillingStateListener listener;
    /**
     * Null until startConnection and again after endConnection.
     */
    private BillingClient billingClient;
    private PublicKey publicKey;

    /**
     * Create an instance of the billing manager.
     * @param context The application context
     * @param publicKey The key to validate signatures against
     */
    public BillingHelper(final Context context, final PublicKey publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    /**
     * Mark the purchase as acknowledged.
     * @param purchase The acknowledged purchase
     */
    private void acknowledgePurchase(final Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(
                acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
                        if (BillingSecurity.isResultOk(billingResult)) {
                            AppLogger.debug("BillingHelper", "Acknowledge purchase: Successful");
                        } else {
                            AppLogger.error("BillingHelper", "Acknowledge purchase: NOT successfull message:%s",
                                    billingResult.getDebugMessage());
                        }
                    }
                });
    }

    /**
     * Query the subscription details from the Play billing server.
     * @return The details of our subscription, or {@code null} if they could not be obtained.
     */
    private SkuDetails querySubscriptionDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(BillingSecurity.subscriptionSku);
        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setSkusList(skuList)
                .setType("subs");
        final List<SkuDetails> results = new ArrayList<>();
        // With no client, or one that is not ready, no query is made and null is returned.
        if (billingClient != null &&
                billingClient.isReady()) {
            // Turns the async callback into a blocking call. The caller waits up to 60 seconds,
            // and a timeout or interrupt is treated like a failed query.
            final CountDownLatch latch = new CountDownLatch(1);
            billingClient.querySkuDetailsAsync(
                    params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(
                                BillingResult billingResult,
                                List<SkuDetails> skuDetailsList) {
                            if (BillingSecurity.isResultOk(billingResult)) {
                                results.addAll(skuDetailsList);
                            }
                            latch.countDown();
                        }
                    });
            try {
                latch.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
        if (results.isEmpty()) {
            return null;
        }

        // Only one SKU is requested, so the first entry is the subscription.
        return results.get(0);
    }

    /**
     * Called when the purchase update completes asynchronously.
     * Verifies the purchase status, and then acknowledge the purchase if required.
     * @param responseCode The response
     * @param purchases The purchase details
     */
    @Override
    public void onPurchasesUpdated(final BillingResult responseCode, final List<Purchase> purchases) {
        // Starts as NOT_PAID so that any failed check below reports unpaid.
        LicenseState result = LicenseState.NOT_PAID;

        // Check if we have a paid purchase.
        if (BillingSecurity.isResultOk(responseCode) &&
                !purchases.isEmpty()) {
            // Only the first purchase is examined. PAID requires a verified signature, a first
            // product equal to subscriptionSku, and a purchase state of 1.
            final Purchase purchase = purchases.get(0);
            if (BillingSecurity.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature())) {
                if (BillingSecurity.subscriptionSku.equals(purchase.getSkus().get(0)) &&
                        purchase.getPurchaseState() == 1) {
                    result = LicenseState.PAID;
                    // Acknowledge if required.
                    if (!purchase.isAcknowledged()) {
                        // The acknowledgement outcome is only logged and does not change the state
                        // reported below.
                        acknowledgePurchase(purchase);
                    }
                }
            }
        }
        final BillingStateListener currentListener;
        // The listener is read while holding the monitor but called outside it, so the callback
        // runs without holding this object's lock.
        synchronized (this) {
            currentListener = this.listener;
        }
        currentListener.onPaidStatusChanged(result);
    }

    /**
     * Return the renewal price of the product in the user's currency.
     * @return The subscription price, or {@code null} if there's an error
     */
    public synchronized String getSubscriptionPrice() {
        // Holds this object's monitor for the whole wait of up to 60 seconds. Meanwhile
        // setListener, isReady, endConnection and the connection callbacks that read the listener
        // all block.
        SkuDetails details = querySubscriptionDetails();
        if(details != null) {
            return details.getPrice();
        }

        return null;
    }

    /**
     * Query the payment status.
     * @return The payment status
     */
    public synchronized LicenseState queryPaidStatus() {
        // Applies the same checks as onPurchasesUpdated, but a verified purchase is not
        // acknowledged here.
        final AtomicBoolean paid = new AtomicBoolean(false);

        final CountDownLatch latch = new CountDownLatch(1);
        billingClient.queryPurchasesAsync(
                "subs",
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(
                            final BillingResult responseCode,
                            final List<Purchase> purchases) {

                        if (BillingSecurity.isResultOk(responseCode) &&
                                !purchases.isEmpty()) {
                            final Purchase purchase = purchases.get(0);
                            if (BillingSecurity.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature())) {
                                if (BillingSecurity.subscriptionSku.equals(purchase.getSkus().get(0)) &&
                                        purchase.getPurchaseState() == 1) {
                                    paid.set(true);
                                }
                            }
                        }
                        latch.countDown();
                    }
                });
        try {
            // A timeout or interrupt returns NOT_PAID, even if the callback reports a paid
            // purchase later.
            latch.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        return paid.get() ? LicenseState.PAID : LicenseState.NOT_PAID;
    }

    /**
     * Initialize the connection to Google Play.
     * @return {@code true} if initialized, {@code false} if the connection could not be started.
     */
    public synchronized boolean startConnection() {
        // A client is built only once. While one exists, further calls return true without
        // reconnecting; endConnection must run first to get a fresh client.
        if(billingClient == null) {
            try {
                billingClient = BillingClient.newBuilder(context)
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();

                billingClient.startConnection(
                        new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                final boolean supported;
                                // Supported requires both a successful setup and a successful
                                // isFeatureSupported("subscriptions") result on the same client.
                                if(BillingSecurity.isResultOk(billingResult) &&
                                        BillingSecurity.isResultOk(billingClient.isFeatureSupported("subscriptions"))) {
                                    supported = true;
                                } else {
                                    supported = false;
                                }
                                // We have to fetch the listener before performing the notify in case it changes.
                                final BillingStateListener currentListener;
                                synchronized (BillingHelper.this) {
                                    currentListener = listener;
                                }
                                if(currentListener != null) {
                                    if (supported) {
                                        currentListener.onSubscriptionSupported();
                                    } else {
                                        currentListener.onSubscriptionUnsupported();
                                    }
                                }
                            }

                            @Override
                            public void onBillingServiceDisconnected() {
                                // We have to fetch the listener before performing the notify in case it changes.
                                final BillingStateListener currentListener;
                                synchronized (BillingHelper.this) {
                                    currentListener = listener;
                                }
                                if(currentListener != null) {
                                    currentListener.onDisconnected();
                                }
                            }
                        });

            } catch (Exception e) {
                // Any exception while building or connecting is logged and reported as false.
                AppLogger.errorWithCause("BillingHelper", e, "Unable to connect to billing client");
                return false;
            }
        }

        return true;
    }

    /**
     * Check if we are ready to perform billing operations.
     * @return {@code true} if the billing client exists and is ready
     */
    public synchronized boolean isReady() {
        return billingClient != null &&
                billingClient.isReady();
    }

    /**
     * Launch the purchase flow with Google Play to start of complete a purchase
     */
    public void launchPurchaseFlow(final Activity activity) {
        // Blocks for up to 60 seconds like getSubscriptionPrice, and throws IllegalStateException
        // when no details arrive.
        SkuDetails skuDetails = querySubscriptionDetails();
        if (skuDetails == null) {
            throw new IllegalStateException("Unable to get SKU Details");
        }
        final BillingFlowParams purchaseParams =
                BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
        billingClient.launchBillingFlow(activity, purchaseParams);
    }

    /**
     * Close and clean up any resources associated to the Play billing connection
     */
    public synchronized void endConnection() {
        if(billingClient != null) {
            billingClient.endConnection();
            // Clearing the field lets a later startConnection build a new client.
            billingClient = null;
        }
    }

    /**
     * Assign the listener object.
     * @param listener The new listener
     */
    public synchronized void setListener(final BillingStateListener listener) {
        // Taking the monitor here pairs with the synchronized reads in the callbacks, so they see
        // the newest listener.
        this.listener = listener;
    }
}
