/*
 * Wraps a local GSS credential so the service can hand it across IPC and later recover the
 * delegate.
 */
package com.garrobex.security.krb5.svc;

import app.gss.GssCredentialElement;

import gss.ipc.GssCredential;

public class CredentialBinder extends GssCredential.GssCredentialStub
    {
    /**
     * Package-private, so only this package's code, such as acquireCred in KerberosBinder, creates
     * these.
     */
    CredentialBinder(GssCredentialElement delegate)
        {
        this.credentialDelegate = delegate;
        }

    /**
     * Read back by KerberosBinder.initSecContext after it casts the incoming IPC credential to
     * this class.
     */
    GssCredentialElement credentialDelegate; 
    }
