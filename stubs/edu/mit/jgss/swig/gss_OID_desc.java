/*
 * Stand-in for the MIT GSS-API swig binding's OID descriptor (edu.mit.jgss.swig, not served), held as
 * the JDK's org.ietf.jgss.Oid.
 */
package edu.mit.jgss.swig;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class gss_OID_desc {
    final Oid oid;

    /** From the dotted form, "1.2.840.113554.1.2.2". */
    public gss_OID_desc(String dotted) {
        oid = parse(dotted, null);
    }

    /** From the DER content octets (no tag, no length). */
    public gss_OID_desc(byte[] content) {
        byte[] der = new byte[content.length + 2];
        der[0] = 0x06;
        der[1] = (byte) content.length;
        System.arraycopy(content, 0, der, 2, content.length);
        oid = parse(null, der);
    }

    private static Oid parse(String dotted, byte[] der) {
        try {
            return dotted != null ? new Oid(dotted) : new Oid(der);
        } catch (GSSException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The library's printed form, arcs between braces: "{ 1 2 840 113554 1 2 2 }". */
    @Override
    public String toString() {
        return "{ " + oid.toString().replace('.', ' ') + " }";
    }
}
