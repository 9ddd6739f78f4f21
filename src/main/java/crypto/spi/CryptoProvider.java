package crypto.spi;

import java.security.NoSuchProviderException;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Abstract base class for Crypto service providers.
 * Client code should call {@link #getDefault()} to obtain a
 * default provider.
 */
public abstract class CryptoProvider {

    /**
     * Loaded on first lookup and then reused; only the synchronized getProviderFor touches it.
     */
    private static ServiceLoader<CryptoProvider> providers;

	/**
	 * Creates a new random number generator.
	 */
	public abstract MessageProp createRandom(int length, boolean masking);

    /**
     * Returns an instance of the default CryptoProvider.
     * @return the first available provider, or null if there is none.
     */
    public static CryptoProvider getDefault() {
        try {
            // A null owner accepts any provider, so this yields the first one the ServiceLoader
            // finds, or null if there is none.
            return getProviderFor(null);
        }
        catch (NoSuchProviderException nsp) {
            return null;
        }
    }

    /**
     * Get the first crypto provider that lies in the package of the given object.
     * @param owner object whose package the provider must share, or null for any provider
     * @return the provider, or null if none is found
     */
    public static synchronized CryptoProvider getProviderFor(Object owner) throws NoSuchProviderException {
        if (providers == null) {
            providers = ServiceLoader.load(CryptoProvider.class);
        }

	    final Package caller = owner == null ? null : owner.getClass().getPackage();

	    try {
		    // Providers are instantiated while iterating. A broken entry throws
		    // ServiceConfigurationError, which ends the search with null even if a later entry
		    // would match. The package must match exactly; subpackages do not count.
		    for (CryptoProvider provider : providers) {
                // An absent caller implies we just want a default provider.
                if (caller != null && !provider.getClass().getPackage().equals(caller))
                    continue;
				return provider;
			}
	    }
	    catch (ServiceConfigurationError sce) {
		    sce.printStackTrace();
	    }

	    return null;
    }

	public abstract Copyable createDigest(CryptoName config, int purpose, KeyMaterial key, int algorithm);

	public abstract StreamCipher createCipher(CryptoName config, KeyMaterial key, Copyable digest, int algorithm);

	public abstract CryptoName createSession(String cipherSuite, KeyMaterial accountKey, KeyMaterial settingsKey);

	/**
	 * Creates key material for the given algorithm.
	 */
	public abstract KeyMaterial createKeyMaterial(String algo);
}
