/*
 * Holds two fixed int constants, first and second, with no behavior.
 */
package app.theme3;

public final class StringIds {
    public static final int first = 2131558583;

    public static final int second = 2131558584;
}
