package twitterapi;

/**
 * An authorized Twitter user: the access token the login obtained, the user's id and
 * screen name, and the API server the token is used with.
 */
public class TwitterSession {
    private final String userName;
    private final String userId;
    private final String token;
    private final String apiUrl;

    public TwitterSession(String userName, String userId, String token, String apiUrl) {
        this.userName = userName;
        this.userId = userId;
        this.token = token;
        this.apiUrl = apiUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getApiUrl() {
        return apiUrl;
    }
}
