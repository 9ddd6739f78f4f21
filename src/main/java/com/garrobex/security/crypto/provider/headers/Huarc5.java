/*
 * Groups numeric codes as constants in a class that cannot be instantiated.
 */
package com.garrobex.security.crypto.provider.headers;

public class Huarc5 {
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 32;
    /**
     * CODE_6 and CODE_7 share 8, and CODE_8 and CODE_9 share 16, so a comparison cannot tell those
     * pairs apart.
     */
    public static final int CODE_6 = 8;
    public static final int CODE_7 = 8;
    public static final int CODE_8 = 16;
    public static final int CODE_9 = 16;

    private Huarc5() {
    }
}
