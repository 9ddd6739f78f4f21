/*
 * Holds four fixed int constants, first through fourth, with no behavior.
 */
package app.theme3;

public final class LayoutIds {
    public static final int first = 2131165646;

    public static final int second = 2131165647;

    public static final int third = 2131165648;

    public static final int fourth = 2131165649;
}
