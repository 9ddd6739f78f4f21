/*
 * Holds numeric codes as public constants in a class whose private constructor blocks
 * instantiation, so it serves only as a namespace.
 */
package com.garrobex.security.crypto.provider.headers;

public class Huaes {
    /**
     * Each value is a compile-time constant that is inlined into callers when they compile.
     */
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 128;
    public static final int CODE_3 = 2;
    public static final int CODE_4 = 3;
    public static final int CODE_5 = 4;
    public static final int CODE_6 = 5;
    public static final int CODE_7 = 6;
    public static final int CODE_8 = 32775;
    public static final int CODE_9 = 4103;
    public static final int CODE_10 = 8199;
    public static final int CODE_11 = 16391;
    public static final int CODE_12 = 2055;
    public static final int CODE_13 = 8;

    private Huaes() {
    }
}
