package com.garrobex.security.cr.svc.jni;

public final class R {
    private R() {}
}
