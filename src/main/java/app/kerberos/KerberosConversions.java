/*
 * Static helpers translating between the Krb5 implementation types and the app's GSS types:
 * message properties become ContextFlags from qop and privacy, OIDs are rebuilt from raw bytes,
 * and status codes are copied between exceptions.
 */
package app.kerberos;

import app.gss.ContextFlags;
import app.gss.GssException;
import app.gss.Oid;

import com.garrobex.security.krb5.GSSExceptionImpl;
import com.garrobex.security.krb5.MessagePropImpl;
import com.garrobex.security.krb5.OidImpl;

/**
 * Class to copy values between the Krb5 implementation classes and the GSS classes
 */
public class KerberosConversions {

    public static ContextFlags toMessageProp(final MessagePropImpl gssMessagePropImpl) {
        return new ContextFlags(gssMessagePropImpl.getQop(), gssMessagePropImpl.isPrivacy());
    }

    /**
     * Returns null when the Oid constructor rejects the bytes; the error is only printed, so
     * callers must handle null.
     */
    public static Oid toOid(final OidImpl krbOid) {
        Oid oid = null;
        try {
            oid = new Oid(krbOid.getBytes());
        } catch (final GssException e) {
            e.printStackTrace();
        }

        return oid;
    }

    /**
     * Copies from the second argument into the first.
     */
    public static void copyGssException(final GSSExceptionImpl krb5Exception, final GssException gssException) {
        krb5Exception.setMajorStatus(gssException.getMajor(), gssException.getMajorString());
        krb5Exception.setMinorStatus(gssException.getMinor(), gssException.getMinorString());
    }
}
