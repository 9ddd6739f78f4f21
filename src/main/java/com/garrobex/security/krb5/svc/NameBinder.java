/*
 * Wraps a local GSS name so KerberosBinder can return it over IPC and read it back.
 */
package com.garrobex.security.krb5.svc;

import gss.ipc.GssName;

public class NameBinder extends GssName.GssNameStub
    {
    NameBinder(app.gss.GssName delegate)
        {
        this.nameDelegate = delegate;
        }

    app.gss.GssName nameDelegate;    
    }
