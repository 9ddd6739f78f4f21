/*
 * Tooltip variants, each pairing a layout id with a style id from LayoutIds and StyleIds; CUSTOM
 * has no such pair and stores -1 for both.
 */
package app.ui;

public enum TooltipStyle {

    DEFAULT(LayoutIds.DEFAULT, StyleIds.DEFAULT),
    DEFAULT_CENTERED(LayoutIds.DEFAULT_CENTERED, StyleIds.DEFAULT_CENTERED),
    COACH_MARK(LayoutIds.COACH_MARK, StyleIds.COACH_MARK),
    HIGH_PRIORITY(LayoutIds.HIGH_PRIORITY, StyleIds.HIGH_PRIORITY),
    CONFIRMATION(LayoutIds.CONFIRMATION, StyleIds.CONFIRMATION),
    IFTTT(LayoutIds.IFTTT, StyleIds.IFTTT),
    SNACKBAR(LayoutIds.SNACKBAR, StyleIds.SNACKBAR),
    ATTENTION(LayoutIds.ATTENTION, StyleIds.ATTENTION),
    CUSTOM(-1, -1);

    private final int layoutId;
    private final int styleId;

    TooltipStyle(final int layoutId, final int styleId) {
        this.layoutId = layoutId;
        this.styleId = styleId;
    }

}
