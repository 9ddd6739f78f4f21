package app.kerberos;

/**
 * Alias for the Kerberos account screen's generated layout id.
 */
public final class KerberosLayoutIds {
    public static final int dialog = R.layout.kerberos_dialog;

    private KerberosLayoutIds() {
    }
}
