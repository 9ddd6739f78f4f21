package exchange.ews;

/**
 * Ordinals follow declaration order, so reordering constants changes ordinal().
 */
public enum BasePropertySet {
	ID,
	DEFAULT,
	ALL_PROPERTIES
}
