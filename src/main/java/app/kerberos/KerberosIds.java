/*
 * Holds a dialog layout resource id as a fixed integer.
 */
package app.kerberos;

public final class KerberosIds {
    public static final int dialogLayout = 2131558561;
}
