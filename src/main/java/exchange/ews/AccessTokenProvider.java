package exchange.ews;

/**
 * Gives the OAuth access token sent as a bearer token; null sends none.
 */
public interface AccessTokenProvider {
    String getAccessToken();
}
