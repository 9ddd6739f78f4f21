/*
 * Returns a compose menu entry for one app, built by the base class from a fixed mime type, a
 * compose action, this class, theme-based normal and unread icons and a label resource. The
 * overrides name the target package and its display-name resource.
 */
package com.garrobex.bbsis.compose;

import android.content.Context;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import resources.AppResources;
import resources.DrawableIds;

import customcompose.BaseCustomCompose;

public class TextNowCustomCompose extends BaseCustomCompose {
    public static MenuItemDetails createMenuItem(Context context, RequestedItem item, String text, int displayFlags) {
        return BaseCustomCompose.createMenuItemDetails(context, item, text, displayFlags,
                "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.textnow",
                "com.garrobex.bbsis.textnow.COMPOSE_MESSAGE",
                TextNowCustomCompose.class, getIconRes(context), getUnreadIconRes(context),
                AppResources.textnowComposeLabel);
    }

    /**
     * When the base class reports a dark theme, the dark icon is returned, otherwise the standard
     * one; the unread icon follows the same choice.
     */
    private static int getIconRes(Context context) {
        return
                BaseCustomCompose.isDarkTheme(context) ? DrawableIds.textnowIconDark : DrawableIds.textnowIcon;
    }

    private static int getUnreadIconRes(Context context) {
        return
                BaseCustomCompose.isDarkTheme(context) ? DrawableIds.textnowUnreadIconDark : DrawableIds.textnowUnreadIcon;
    }

    @Override
    protected String getTargetPackage() {
        // Package name that compose launches into.
        return
                "com.enflick.android.TextNow";
    }

    @Override
    protected int getAppNameResId() {
        return AppResources.textnowAppName;
    }
}
