package exchange.ews;

/** Represent the delivery status of an item sent by a user. */
public enum ItemStatus {
	/**
	 * Declaration order sets ordinal values; keep it stable when adding constants.
	 */
	UNSUCCESSFUL,
	PENDING,
	DELIVERED,
	TRANSFERRED,
	READ
}
