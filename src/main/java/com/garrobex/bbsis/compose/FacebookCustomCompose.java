/*
 * Builds a compose menu entry for one app by handing the base class a fixed notification mime
 * type, a compose action, this class, theme-dependent normal and unread icons and a label
 * resource. The overrides give the package that compose targets and the resource id of its display
 * name.
 */
package com.garrobex.bbsis.compose;

import android.content.Context;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import resources.AppResources;
import resources.DrawableIds;

import customcompose.BaseCustomCompose;

public class FacebookCustomCompose extends BaseCustomCompose {
    public static MenuItemDetails createMenuItem(Context context, RequestedItem item, String text, int displayFlags) {
        return BaseCustomCompose.createMenuItemDetails(context, item, text, displayFlags,
                "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.facebook",
                "com.garrobex.bbsis.facebook.COMPOSE_MESSAGE",
                FacebookCustomCompose.class, getIconRes(context), getUnreadIconRes(context),
                AppResources.facebookComposeLabel);
    }

    /**
     * Chooses the dark drawable when the base class reports a dark theme, otherwise the light one;
     * the unread icon below follows the same rule.
     */
    private static int getIconRes(Context context) {
        return
                BaseCustomCompose.isDarkTheme(context) ? DrawableIds.facebookIconDark : DrawableIds.facebookIcon;
    }

    private static int getUnreadIconRes(Context context) {
        return
                BaseCustomCompose.isDarkTheme(context) ? DrawableIds.facebookUnreadIconDark : DrawableIds.facebookUnreadIcon;
    }

    @Override
    protected String getTargetPackage() {
        // Package name of the app that compose is aimed at.
        return
                "com.facebook.katana";
    }

    @Override
    protected int getAppNameResId() {
        return AppResources.facebookAppName;
    }
}
