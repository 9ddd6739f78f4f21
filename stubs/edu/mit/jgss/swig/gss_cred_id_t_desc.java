/*
 * Stand-in for the MIT GSS-API swig binding's credential handle (edu.mit.jgss.swig, not served): the
 * JDK's org.ietf.jgss.GSSCredential and the login that holds its ticket.
 */
package edu.mit.jgss.swig;

import org.ietf.jgss.GSSCredential;

import javax.security.auth.Subject;

public class gss_cred_id_t_desc {
    final GSSCredential credential;
    final Subject subject;

    gss_cred_id_t_desc(GSSCredential credential, Subject subject) {
        this.credential = credential;
        this.subject = subject;
    }
}
