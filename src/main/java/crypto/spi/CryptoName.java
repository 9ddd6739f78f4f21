package crypto.spi;

/**
 * The name of a security principal, made by a {@link CryptoProvider} and handed back to it to
 * create credentials and contexts.
 */
public interface CryptoName {
}
