package ui.dialog;

/**
 * Resource identifiers used when displaying dialogs.
 *
 */
public final class DialogResources {
    /**
     * Style resource id of the dialog theme, taken from the app's R class.
     */
    public static final int dialogTheme = app.galsarel.R.style.dialog_theme;
}
