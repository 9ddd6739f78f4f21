/*
 * Creates a compose menu entry for one app from a fixed mime type, a compose action, this class,
 * icons chosen by theme and a label resource. Unlike the plain variants, it also overrides
 * getComposeExtras to supply its own extras bundle.
 */
package com.garrobex.bbsis.compose;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import resources.AppResources;
import resources.DrawableIds;

import customcompose.BaseCustomCompose;

public class FacebookLiteCustomCompose extends BaseCustomCompose {
    public static MenuItemDetails createMenuItem(Context context, RequestedItem item, String text, int displayFlags) {
        return BaseCustomCompose.createMenuItemDetails(context, item, text, displayFlags,
                "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.facebook_lite",
                "com.garrobex.bbsis.facebook_lite.COMPOSE_MESSAGE",
                FacebookLiteCustomCompose.class, getIconRes(context), getUnreadIconRes(context),
                AppResources.facebookLiteComposeLabel);
    }

    /**
     * Returns the dark-theme drawable when the base class detects a dark theme, else the regular
     * one; the unread icon uses the same test.
     */
    private static int getIconRes(Context context) {
        return
                BaseCustomCompose.isDarkTheme(context) ? DrawableIds.facebookLiteIconDark : DrawableIds.facebookLiteIcon;
    }

    private static int getUnreadIconRes(Context context) {
        return
                BaseCustomCompose.isDarkTheme(context) ? DrawableIds.facebookLiteUnreadIconDark : DrawableIds.facebookLiteUnreadIcon;
    }

    @Override
    protected String getTargetPackage() {
        // Package name that the compose targets.
        return
                "com.facebook.lite";
    }

    @Override
    protected Bundle getComposeExtras() {
        Bundle bundle = new Bundle();
        bundle.putString(Intent.EXTRA_TEXT, "");
        return bundle;
    }

    @Override
    protected int getAppNameResId() {
        return AppResources.facebookLiteAppName;
    }
}
