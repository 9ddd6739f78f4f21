/*
 * Groups numeric codes as constants in an abstract class whose private constructor blocks
 * instantiation and also blocks subclassing from outside the class.
 */
package com.garrobex.security.crypto.provider.headers;

public abstract class Huecc {
    /**
     * CODE_1 to CODE_10 run from 2 to 11, CODE_19 to CODE_24 run from 12 to 17, and CODE_11 is 18.
     * The rest take 0 or 1 or repeat values already used, and 1 is held by both CODE_18 and
     * CODE_25.
     */
    public static final int CODE_1 = 2;
    public static final int CODE_2 = 3;
    public static final int CODE_3 = 4;
    public static final int CODE_4 = 5;
    public static final int CODE_5 = 6;
    public static final int CODE_6 = 7;
    public static final int CODE_7 = 8;
    public static final int CODE_8 = 9;
    public static final int CODE_9 = 10;
    public static final int CODE_10 = 11;
    public static final int CODE_11 = 18;
    public static final int CODE_12 = 6;
    public static final int CODE_13 = 2;
    public static final int CODE_14 = 4;
    public static final int CODE_15 = 2;
    public static final int CODE_16 = 3;
    public static final int CODE_17 = 0;
    public static final int CODE_18 = 1;
    public static final int CODE_19 = 12;
    public static final int CODE_20 = 13;
    public static final int CODE_21 = 14;
    public static final int CODE_22 = 15;
    public static final int CODE_23 = 16;
    public static final int CODE_24 = 17;
    public static final int CODE_25 = 1;

    private Huecc() {
    }
}
