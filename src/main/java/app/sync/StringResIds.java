/*
 * Holds three fixed integer constants named as string resource ids.
 */
package app.sync;

public final class StringResIds {

    public static final int titleStringId = 2131952281;
    public static final int summaryStringId = 2131952465;
    public static final int messageStringId = 2131952466;
}
