/*
 * Produces a compose menu entry for one app by passing the base builder a fixed mime type, a
 * compose action, this class, icons chosen by theme and a label resource. The overrides supply the
 * package that compose targets and the string resource for its name.
 */
package com.garrobex.bbsis.compose;

import android.content.Context;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import resources.AppResources;
import resources.DrawableIds;

import customcompose.BaseCustomCompose;

public class LinkedInCustomCompose extends BaseCustomCompose {
    public static MenuItemDetails createMenuItem(Context context, RequestedItem item, String text, int displayFlags) {
        return BaseCustomCompose.createMenuItemDetails(context, item, text, displayFlags,
                "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.linkedin",
                "com.garrobex.bbsis.linkedin.COMPOSE_MESSAGE",
                LinkedInCustomCompose.class, getIconRes(context), getUnreadIconRes(context),
                AppResources.linkedinComposeLabel);
    }

    /**
     * Picks the dark drawable when the base class says the theme is dark, otherwise the light one;
     * the unread icon is chosen the same way.
     */
    private static int getIconRes(Context context) {
        return
                BaseCustomCompose.isDarkTheme(context) ? DrawableIds.linkedinIconDark : DrawableIds.linkedinIcon;
    }

    private static int getUnreadIconRes(Context context) {
        return
                BaseCustomCompose.isDarkTheme(context) ? DrawableIds.linkedinUnreadIconDark : DrawableIds.linkedinUnreadIcon;
    }

    @Override
    protected String getTargetPackage() {
        // Package name that compose is directed to.
        return
                "com.linkedin.android";
    }

    @Override
    protected int getAppNameResId() {
        return AppResources.linkedinAppName;
    }
}
