package exchange.ews;

// Describes the type of item change.
public enum ItemChangeType {
	/**
	 * Declaration order fixes ordinals: NONE is 0 and PRINCIPAL_WANTS_COPY is 6.
	 */
	NONE,
	FULL_UPDATE,
	INFORMATIONAL_UPDATE,
	NEW_MEETING_REQUEST,
	OUTDATED,
	SILENT_UPDATE,
	PRINCIPAL_WANTS_COPY
}
