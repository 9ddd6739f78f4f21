/*
 * Groups numeric codes as constants in a class that cannot be instantiated.
 */
package com.garrobex.security.crypto.provider.headers;

public class Hudes {
    /**
     * Several codes share a value, so a value alone does not identify its name: CODE_1, CODE_7 and
     * CODE_8 are 8, CODE_2 and CODE_10 are 2, CODE_3 and CODE_5 are 3, and CODE_4 and CODE_6 are
     * 1.
     */
    public static final int CODE_1 = 8;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 1;
    public static final int CODE_5 = 3;
    public static final int CODE_6 = 1;
    public static final int CODE_7 = 8;
    public static final int CODE_8 = 8;
    public static final int CODE_9 = 4;
    public static final int CODE_10 = 2;

    private Hudes() {
    }
}
