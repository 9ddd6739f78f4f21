/*
 * Holds two fixed integer constants, named as menu and icon ids.
 */
package app.sync;

public final class MenuResIds {

    public static final int menuId = 2130968703;
    public static final int iconId = 2130968877;
}
