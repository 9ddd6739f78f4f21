/*
 * Holds four fixed int constants, first through fourth, with no behavior.
 */
package app.theme3;

public final class StyleIds {
    public static final int first = 2131887714;

    public static final int second = 2131887715;

    public static final int third = 2131887716;

    public static final int fourth = 2131887717;
}
