package com.garrobex.security.secureemail.processors.jni;

public final class R {
    private R() {}

    public static final class layout {
        public static final int activity_keychain_unlock = 0x7f0d001e;

        private layout() {}
    }
}
