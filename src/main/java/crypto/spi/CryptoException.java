package crypto.spi;

/**
 * Base class for exceptions of the crypto package.
 */
abstract public class CryptoException extends RuntimeException {
}
