package com.garrobex.security.secureemail.constants.jni;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}
}
