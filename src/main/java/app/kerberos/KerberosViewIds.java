package app.kerberos;

/**
 * Aliases for the Kerberos account screen's generated view ids.
 */
public final class KerberosViewIds {
    public static final int statusView = R.id.kerberos_status;
    public static final int usernameField = R.id.kerberos_username;
    public static final int passwordField = R.id.kerberos_password;
    public static final int submitButton = R.id.kerberos_submit;
    public static final int progressBar = R.id.kerberos_progress;

    private KerberosViewIds() {
    }
}
