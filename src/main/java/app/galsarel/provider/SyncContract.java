package app.galsarel.provider;

/**
 * The sync authority of the message provider, for sync requests.
 */
public final class SyncContract {
    public static final String authority = MessageContract.authority;

    private SyncContract() {
    }
}
