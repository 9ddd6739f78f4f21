/*
 * Groups numeric codes as constants in a class that cannot be instantiated.
 */
package com.garrobex.security.crypto.provider.headers;

public class Hursa {
    public static final int CODE_1 = 2;
    public static final int CODE_2 = 1;
    public static final int CODE_3 = 0;
    public static final int CODE_4 = 3;
    public static final int CODE_5 = 4;
    public static final int CODE_6 = 5;
    public static final int CODE_7 = 6;
    /**
     * CODE_8 to CODE_10 repeat the values 4 to 6 held by CODE_5 to CODE_7, so those pairs compare
     * equal.
     */
    public static final int CODE_8 = 4;
    public static final int CODE_9 = 5;
    public static final int CODE_10 = 6;
    public static final int CODE_11 = 7;
    public static final int CODE_12 = 8;

    private Hursa() {
    }
}
