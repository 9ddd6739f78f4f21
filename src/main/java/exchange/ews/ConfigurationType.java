package exchange.ews;

/**
 * Parts of the service configuration that can be asked for.
 */
public enum ConfigurationType {
    MAIL_TIPS,
    UNIFIED_MESSAGING_CONFIGURATION,
    PROTECTION_RULES
}
