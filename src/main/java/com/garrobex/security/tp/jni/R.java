package com.garrobex.security.tp.jni;

public final class R {
    private R() { }
}
