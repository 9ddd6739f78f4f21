package resources;

/**
 * Strings the note sync writes into note bodies.
 */
public final class StringResources {
    public static final int truncatedMessage = com.garrobex.infrastructure.R.string.ews_truncated_message;

    private StringResources() {
    }
}
