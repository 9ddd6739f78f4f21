/*
 * Stand-in for Microsoft ADAL (com.microsoft.aad.adal), which no registry serves. Only the members the mail
 * setup calls. Sign-in is not available through it: it never produces a token.
 */
package com.microsoft.aad.adal;

public class Logger {
    private static final Logger INSTANCE = new Logger();

    private boolean androidLogEnabled;

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void setAndroidLogEnabled(final boolean enabled) {
        this.androidLogEnabled = enabled;
    }
}
