/*
 * Holds three fixed int constants, first through third, with no behavior.
 */
package app.theme3;

public final class MenuIds {
    public static final int first = 2131362032;

    public static final int second = 2131362033;

    public static final int third = 2131362034;
}
