/*
 * Stand-in for the MIT GSS-API swig binding's name handle (edu.mit.jgss.swig, not served), held as the
 * JDK's org.ietf.jgss.GSSName.
 */
package edu.mit.jgss.swig;

import org.ietf.jgss.GSSName;

public class gss_name_t_desc {
    final GSSName name;

    gss_name_t_desc(GSSName name) {
        this.name = name;
    }
}
