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
}
