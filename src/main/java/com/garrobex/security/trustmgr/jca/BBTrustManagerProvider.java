package com.garrobex.security.trustmgr.jca;

import java.security.Provider;

/**
 * The specification of a JCA security provider for certificate validation capabilities.
 * <p>
 * This provider offers an implementation of the {@link javax.net.ssl.TrustManagerFactory}
 * class for PKIX certificates. The default trust store will be used if no trust store is
 * provided. TrustManagerFactory instances obtained via this provider return instances of
 * {@link javax.net.ssl.X509TrustManager} that enforce the additional security properties of the
 * PKIX profile. The factory always returns a single TrustManager instance.
 * If the same TrustManagerFactory instance is used to create multiple TrustManager instances
 * each of the created instances uses the same trust store and configuration. The factory does
 * not support additional algorithm parameters.
 * </p><p>
 * To use the provider add the following code prior to trying to obtain an instance of
 * {@link javax.net.ssl.TrustManagerFactory}:
 *
 * <pre>
 *   Security.addProvider(new BBTrustManagerProvider());
 * </pre>
 *
 * It is recommended to add the provider first so that the TrustManagerFactory instance
 * returned by calls to {@code getInstance} will be for the {@link BBTrustManagerFactorySpi} class.
 * </p><p>
 * To use the TrustManagerFactory obtain an instance of the factory and provide it to
 * the {@link javax.net.ssl.SSLContext} class:
 * <p>
 * <pre>
 *   SSLContext sslContext = SSLContext.getInstance("TLS");
 *   TrustManagerFactory tmf =
 *     TrustManagerFactory.getInstance("PKIX", new BBTrustManagerProvider());
 *   sslContext.init(/*sslContext key managers* / null, tmf.getTrustManagers(),
 *     / *sslContext secure random* / null);
 * </pre>
 *
 * The contents of the default trust store will be used as the source of validation anchors.
 */
public final class BBTrustManagerProvider extends Provider {

    /**
     * Provider is Serializable through Properties, so a fixed UID keeps serialized forms
     * compatible across builds.
     */
    private static final long serialVersionUID = 2914423455714725884L;

    /**
     * Name of the provider.
     */
    private static final String PROVIDER_NAME = "BBCITrustManagerProvider";

    /**
     * Version of the provider.
     */
    private static final double PROVIDER_VERSION = 1.0;

    /**
     * Information about the provider.
     */
    private static final String PROVIDER_INFO = "Acme BBCI TrustManager Provider";

    /**
     * Instantiates a new {@code BBTrustManagerProvider} by calling the superconstructor with
     * PROVIDER_NAME, PROVIDER_VERSION and PROVIDER_INFO.
     */
    public BBTrustManagerProvider() {
        // The Provider constructor takes the version as a double and the info string as free text.
        super(PROVIDER_NAME, PROVIDER_VERSION, PROVIDER_INFO);

        // Maps the service type and algorithm to the SPI class name. The JCA instantiates that
        // class by reflection, so it needs a public no-argument constructor.
        put("TrustManagerFactory.PKIX", BBTrustManagerFactorySpi.class.getName());
        // Makes getInstance with "X509" resolve to the same implementation; the alias target must
        // name the algorithm registered above.
        put("Alg.Alias.TrustManagerFactory.X509", "PKIX");
    }

}
