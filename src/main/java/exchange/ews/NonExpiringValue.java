package exchange.ews;

/**
 * An access token that is kept as given until it is replaced.
 */
public class NonExpiringValue implements AccessTokenProvider {
    private final String accessToken;

    public NonExpiringValue(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }
}
