package exchange.ews;

/**
 * How an update meets a changed item: ConflictResolution on the wire.
 */
public enum ResolveMode {
    NEVER_OVERWRITE,
    AUTO_RESOLVE,
    ALWAYS_OVERWRITE
}
