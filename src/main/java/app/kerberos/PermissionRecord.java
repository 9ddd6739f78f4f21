package app.kerberos;

/**
 * One row of the auth token permission table: the Kerberos user name, the uid of the app allowed
 * to use it, and when the permission expires.
 */
public class PermissionRecord {
    private final String username;
    private final int callerUid;
    private final int expiry;

    public PermissionRecord(final String username, final int callerUid, final int expiry) {
        this.username = username;
        this.callerUid = callerUid;
        this.expiry = expiry;
    }

    public String getUsername() {
        return username;
    }

    public int getCallerUid() {
        return callerUid;
    }

    public int getExpiry() {
        return expiry;
    }
}
