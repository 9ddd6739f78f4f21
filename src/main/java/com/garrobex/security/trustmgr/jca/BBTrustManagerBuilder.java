package com.garrobex.security.trustmgr.jca;

import android.content.Context;

import com.garrobex.security.trustmgr.PeerIdentity;
import com.garrobex.security.trustmgr.ValidatorEngineFactory;

import java.lang.reflect.Method;
import java.security.KeyStore;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

/**
 * This class is used to create instances of {@link javax.net.ssl.X509TrustManager}. The
 * instances will use the certificate validation infrastructure provided by this library. A
 * {@link KeyStore} instance, which is used by the trust manager to establish the validation
 * anchors, must be provided when creating a {@code BBTrustManagerBuilder}. Optional parameters
 * may also be provided. These parameters are all optional and not required in order to create
 * an instance of {@link BBX509TrustManager}.
 * <p>
 * If a {@link BBTrustManagerHandler} is provided then the handler will be notified
 * when certificate validation terminates with a {@link com.garrobex.security.trustmgr.ValidationResult.Status#WARNING WARNING}
 * status. The {@code allow} method on the handler permits the connection to continue or
 * prohibits the connection. Use of a handler is optional. If a handler is not provided a
 * {@code WARNING} status will result in connection termination. A
 * {@link com.garrobex.security.trustmgr.ValidationResult.Status#TRUSTED TRUSTED}
 * status results in a connection being allowed regardless of the presence or state of a handler.
 * </p><p>
 * Other status types, {@link com.garrobex.security.trustmgr.ValidationResult.Status#UNKNOWN UNKNOWN}
 * and {@link com.garrobex.security.trustmgr.ValidationResult.Status#NO_TRUST NO_TRUST}, result
 * in connection termination. The way in which the connection is terminated depends on the
 * caller code. Typically, the SSL/TLS notifies peers of connection termination and throws an
 * exception.
 * </p><p>
 * If no {@link Context} is provided to the builder, the builder will try to obtain it via the
 * reflection API. Note that it is <em>strongly</em> recommended to provide your Context
 * explicitly.
 * </p><p>
 * Note that this is a mutable builder. Setting a parameter on the same builder during multiple
 * calls to {@code buildX509TrustManager} has no effect on the {@link BBX509TrustManager}
 * instances created by previous calls.
 * </p><p>
 * Refer to {@link BBTrustManagerProvider} for instructions on using this builder to create
 * TrustManager instances using the JCA {@link javax.net.ssl.TrustManagerFactory}.
 * </p><p>
 * The following code demonstrates the basic steps necessary to configure an Android
 * component to use {@link BBX509TrustManager} to perform certificate validation for
 * connections created in the default SSL context.
 * </p>
 *
 * <pre>
 *
 *    // load the standard trust store
 *    KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");
 *    trustStore.load(null, null);
 *
 *    // create SSL context and provide TrustManagers based on trust store
 *    SSLContext sslContext = SSLContext.getInstance("TLS");
 *    sslContext.init(null, new TrustManager[] {
 *        new BBTrustManagerBuilder(trustStore).setAppContext(this).buildX509TrustManager()
 *    }, null);
 *    SSLContext.setDefault(sslContext);
 *
 * </pre>
 */
public class BBTrustManagerBuilder {
    /**
     * Not checked here; a null store is rejected only when buildX509TrustManager constructs
     * BBX509TrustManager.
     */
    private final KeyStore mTrustStore;
    private Date mDate;
    private BBTrustManagerHandler mHandler;
    private Context mAppContext;
    /**
     * Boxed so that null means never set, in which case the trust manager keeps its own 60-second
     * default.
     */
    private Long mTimeout;
    private TimeUnit mTimeoutUnit;
    private PeerIdentity mServerIdentity;
    private ValidatorEngineFactory mValidatorFactory;

    /**
     * Constructs a new {@code BBTrustManagerBuilder} using the given trust store. The {@link KeyStore}
     * should be initialized prior to calling {@code buildX509TrustManager} although this is not
     * enforced.
     *
     * @param trustStore The trust store for the trust manager instances created by this builder.
     */
    public BBTrustManagerBuilder(KeyStore trustStore) {
        mTrustStore = trustStore;
    }

    /**
     * {@hide}
     */
    private Context obtainAppContext() {
        try {
            // currentApplication is a static method on a hidden platform class, so it is looked up
            // by name and invoked with a null receiver.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getDeclaredMethod("currentApplication");
            // Lets the call go through even when the method is not public.
            if (!method.isAccessible())
                method.setAccessible(true);
            return (Context) method.invoke(null);
        } catch (ReflectiveOperationException ex) {
            // Any lookup or invocation failure reaches the caller of buildX509TrustManager as
            // IllegalArgumentException.
            throw new IllegalArgumentException("Failed to obtain Context from the Reflection.", ex);
        }
    }

    /**
     * Gets a new instance of the {@link BBX509TrustManager} with the provided context.
     *
     * @return The instance of {@link BBX509TrustManager} created with the provided context.
     */
    public X509TrustManager buildX509TrustManager() {
        // Each call creates a new trust manager and hands it the current field values, so setter
        // calls made later leave earlier managers unchanged.
        BBX509TrustManager x509TrustManager = new BBX509TrustManager(mTrustStore);
        if (null != mAppContext) {
            x509TrustManager.setAppContext(mAppContext);
        }
        else {
            // Reflection runs on every build that has no explicit Context. A null result is
            // rejected just below, so the build fails rather than yielding a manager without a
            // Context.
            Context context = obtainAppContext();
            if (context == null)
                throw new IllegalArgumentException("Obtained null Context from the Reflection.");
            x509TrustManager.setAppContext(context);
        }
        // Without a handler, a WARNING result fails validation.
        if (mHandler != null) {
            x509TrustManager.setHandler(mHandler);
        }
        // A null unit is stored by setTimeout and only rejected here, where the trust manager
        // throws IllegalArgumentException.
        if (mTimeout != null) {
            x509TrustManager.setTimeout(mTimeout, mTimeoutUnit);
        }
        // These null checks mean that passing null to a setter leaves the trust manager's default
        // in place rather than overriding it.
        if (mValidatorFactory != null) {
            x509TrustManager.setCertificateValidatorFactory(mValidatorFactory);
        }
        if (mServerIdentity != null) {
            x509TrustManager.setServerIdentity(mServerIdentity);
        }
        if (mDate != null) {
            x509TrustManager.setDate(mDate);
        }
        return x509TrustManager;
    }

    /**
     * Set {@link Context} to be used when certificates are being validated by the trust manager
     * created with this builder.
     *
     * @param context
     *            The context to use.
     * @return
     *            The {@code BBTrustManagerBuilder} that called this method
     * @throws IllegalArgumentException if the specified value of {@code context} is {@code null}.
     */
    public BBTrustManagerBuilder setAppContext(Context context) {
        // Rejected here because a null Context would make buildX509TrustManager fall back to
        // reflection.
        if (context == null) {
            throw new IllegalArgumentException("Can't use null Context.");
        }
        mAppContext = context;
        return this;
    }

    /**
     * Configures the given {@link ValidatorEngineFactory} when using the built {@link BBX509TrustManager}
     * class to instantiate the {@link javax.net.ssl.SSLContext}.
     *
     * @param certificateValidatorFactory The certificate validator factory.
     * @return
     *            The {@code BBTrustManagerBuilder} that called this method
     */
    public BBTrustManagerBuilder setCertificateValidatorFactory(ValidatorEngineFactory certificateValidatorFactory) {
        mValidatorFactory = certificateValidatorFactory;
        return this;
    }

    /**
     * Updates the {@link BBX509TrustManager} with the given date for the next certificate validation.
     *
     * @param date The date must be within the date range defined by the certificate's
     * notBefore and notAfter time stamps to avoid validation errors due to expired or not yet valid
     * certificate.
     * @return
     *            The {@code BBTrustManagerBuilder} that called this method
     */
    public BBTrustManagerBuilder setDate(Date date) {
        // Null is accepted and clears any earlier date.
        mDate = date;
        return this;
    }

    /**
     * Set the {@link BBTrustManagerHandler} for the built {@link BBX509TrustManager} to determine
     * whether to trust a certificate that cannot be verified normally.
     *
     * @param handler The handler for non-"TRUSTED" certificates
     * @return {@link BBTrustManagerBuilder} instance
     */
    public BBTrustManagerBuilder setHandler(BBTrustManagerHandler handler) {
        // Null is accepted and clears any earlier handler, after which WARNING results terminate
        // the connection.
        mHandler = handler;
        return this;
    }

    /**
     * Set the {@link PeerIdentity} to be checked for the built {@link BBX509TrustManager}.
     *
     * @param peerIdentity The peer identity
     *
     * @return The trust manager builder
     */
    public BBTrustManagerBuilder setServerIdentity(PeerIdentity peerIdentity) {
        mServerIdentity = peerIdentity;
        return this;
    }

    /**
     * Sets the timeout for the built {@link BBX509TrustManager}.
     *
     * @param timeout the maximum time to wait
     * @param timeoutUnit the time unit of the timeout argument
     * @return {@link BBTrustManagerBuilder} instance
     */
    public BBTrustManagerBuilder setTimeout(long timeout, TimeUnit timeoutUnit) {
        // Neither value is checked here; a null unit fails only at build time.
        mTimeout = timeout;
        mTimeoutUnit = timeoutUnit;
        return this;
    }
}
