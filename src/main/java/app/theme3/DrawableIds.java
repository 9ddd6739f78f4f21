/*
 * Holds two fixed int constants, first and second, with no behavior.
 */
package app.theme3;

public final class DrawableIds {
    public static final int first = 2131231218;

    public static final int second = 2131231219;
}
