/*
 * Declares a GSS name that can return its native descriptor, compare itself with another name and
 * canonicalize for a mechanism. It also carries shared mechanism and name-type OID constants.
 */
package app.gss;

import edu.mit.jgss.swig.gss_name_t_desc;

public interface GssName {
    /**
     * These constants are built through Oid.fromString, which returns null when validation fails,
     * so any of them can be null.
     */
    Oid kerberosMechOid =
            Oid.fromString( "1.2.840.113554.1.2.1.4" );
    Oid spnegoMechOid =
            Oid.fromString( "1.2.840.113554.1.2.1.1" );
    Oid ntlmMechOid =
            Oid.fromString( "1.2.840.113554.1.2.1.2" );
    Oid krb5MechOid =
            Oid.fromString( "1.2.840.113554.1.2.1.3" );

    public static final Oid nameTypeOid = Oid.fromString("1.3.6.1.5.6.3");

    public static final Oid anonymousNameOid = Oid.fromString("1.3.6.1.5.6.4");

    gss_name_t_desc getNativeName ( );

    boolean equalsName ( GssName other );

    GssName canonicalize ( Oid mechOid );

    @Override
    String toString ( );
}
