package exchange.ews;

/**
 * OWA user options, read from the OWA.UserOptions dictionary.
 */
public class UserOptions {
    private final UserConfiguration configuration;

    UserOptions(UserConfiguration configuration) {
        this.configuration = configuration;
    }

    public String get(String name) {
        return configuration.getDictionary().get(name);
    }

    /**
     * The mailbox's time zone as OWA stores it under "timezone".
     */
    public String getTimeZoneId() {
        return get("timezone");
    }
}
