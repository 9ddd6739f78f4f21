package com.garrobex.ui.appbar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * A toolbar whose inner title views are managed by a {@link ToolbarController}: it reports the
 * texts, styles, tints, margins and status bar settings the controller lays out with.
 */
public interface ToolbarHost {

    Context getContext();

    ViewParent getParent();

    ViewGroup.LayoutParams getLayoutParams();

    void addView(View child, ViewGroup.LayoutParams params);

    void removeView(View view);

    CharSequence getTitle();

    CharSequence getSubtitle();

    /** The texts and styles this toolbar keeps for the controller's inner views. */
    ToolbarTexts getToolbarTexts();

    default int getTitleTextAppearance() {
        return getToolbarTexts().titleTextAppearance;
    }

    default int getSubtitleTextAppearance() {
        return getToolbarTexts().subtitleTextAppearance;
    }

    default int getTitleTextColor() {
        return getToolbarTexts().titleTextColor;
    }

    default int getSubtitleTextColor() {
        return getToolbarTexts().subtitleTextColor;
    }

    /** 2 to center, 1 to align to the end, any other value to align to the start. */
    default int getTitleContainerGravity() {
        return getToolbarTexts().titleContainerGravity;
    }

    default int getTitleViewGravity() {
        return getTitleContainerGravity();
    }

    default int getSubtitleViewGravity() {
        return getTitleContainerGravity();
    }

    /** The toolbar's own title margins (framework and AppCompat toolbars both have them). */
    int getTitleMarginStart();

    int getTitleMarginTop();

    int getTitleMarginEnd();

    int getTitleMarginBottom();

    default int getTitleStartMargin() {
        return getTitleMarginStart();
    }

    default int getTitleTopMargin() {
        return getTitleMarginTop();
    }

    default int getTitleEndMargin() {
        return getTitleMarginEnd();
    }

    default int getTitleBottomMargin() {
        return getTitleMarginBottom();
    }

    /** 0 leaves the menu item colors as they are. */
    default int getMenuItemTint() {
        return 0;
    }

    /** 0 leaves the navigation button color as it is. */
    default int getNavigationButtonTint() {
        return 0;
    }

    default boolean isStatusBarPaddingEnabled() {
        return false;
    }

    default boolean isTranslucentStatusBarEnabled() {
        return false;
    }

    default boolean usesWindowInsets() {
        return false;
    }

    /**
     * @return The height of the system status bar, or 0 if the system declares none.
     */
    default int getStatusBarHeight() {
        final int id = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : getContext().getResources().getDimensionPixelSize(id);
    }

    /**
     * @return Whether the window of the activity behind the context has a translucent status bar.
     */
    static boolean isTranslucentStatusBar(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity)) {
            return false;
        }
        final int flags = ((Activity) context).getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
    }

    static WindowInsets getRootWindowInsets(ToolbarHost host) {
        return host instanceof View ? ((View) host).getRootWindowInsets() : null;
    }

    /**
     * Window insets reach the views from API level 20 on, which every supported device has.
     */
    static boolean supportsWindowInsets(Context context) {
        return true;
    }
}
