package com.garrobex.security.krb5.svc;

import app.gss.GssNameElement;

import gss.ipc.GssName;

public class NameBinder extends GssName.GssNameStub
    {
    NameBinder(GssNameElement delegate)
        {
        this.nameDelegate = delegate;
        }

    GssNameElement nameDelegate;    
    }
