/*
 * Abstract factory for contexts, credentials and imported names. getDefault builds a new
 * NativeGssProvider on every call rather than caching one, so callers that want a single provider
 * must keep the returned instance.
 */
package app.gss;

import app.gssimpl.NativeGssProvider;

public abstract class GssProvider {

    public static GssProvider getDefault ( ) {
        return (new NativeGssProvider ( ));
    }

    public abstract GssContext createContext ( GssName targetName, Oid mechOid,
                                               GssCredentialElement credential, int lifetime );

    public abstract GssCredentialElement createCredential ( int usage, GssName name, int lifetime, Oid mechOids, int defaultMech );

    public abstract GssName importName ( byte[] bytes, Oid nt_GSS_H_NT_HOSTBASED_SERVICE_X,
                                         Oid mech );
}
