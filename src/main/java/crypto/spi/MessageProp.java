package crypto.spi;

/**
 * Per-message properties of a security context: quality of protection, privacy and the status of
 * the token. Implementations carry the values; callers pass them through this type.
 */
public interface MessageProp {
}
