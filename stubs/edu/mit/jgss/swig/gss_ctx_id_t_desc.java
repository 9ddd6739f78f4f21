/*
 * Stand-in for the MIT GSS-API swig binding's security-context handle (edu.mit.jgss.swig, not served),
 * held as the JDK's org.ietf.jgss.GSSContext.
 */
package edu.mit.jgss.swig;

import org.ietf.jgss.GSSContext;

public class gss_ctx_id_t_desc {
    final GSSContext context;

    gss_ctx_id_t_desc(GSSContext context) {
        this.context = context;
    }
}
