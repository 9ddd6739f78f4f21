/*
 * Groups numeric codes as constants in a class that cannot be instantiated.
 */
package com.garrobex.security.crypto.provider.headers;

public class Huarc2 {
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 8;
    /**
     * CODE_5 and CODE_6 both equal 8, so a switch cannot use both as case labels.
     */
    public static final int CODE_6 = 8;
    public static final int CODE_7 = 128;
    public static final int CODE_8 = 32;
    public static final int CODE_9 = 1024;

    private Huarc2() {
    }
}
