/*
 * Holds one fixed integer constant named as a dialog resource id.
 */
package app.sync;

public final class DialogResIds {

    public static final int dialogId = 2132082733;
}
