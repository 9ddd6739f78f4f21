/*
 * Collects the fixed package, component, intent action, permission, URI and icon values that
 * BbmMenuProvider reads to build its menu intents. Only the context differs between instances, so
 * a new instance per request carries the same values.
 */
package com.garrobex.pim.providers.bbm;

import android.content.Context;
import android.net.Uri;

import resources.ReceiverConstants;
import resources.ReceiverResources;

public class BbmMenuConfig {

    public final Context context;
    public final String mimeType;
    final String activityPackage;
    final Uri conversationsUri, setupStateUri;
    final String packageName;
    final String activityName, action;
    final int labelRes, composeTitleRes;
    final String writePermission;
    public final int iconRes;
    public final String iconName;
    public final int whiteIconRes;
    public final String whiteIconName;
    public final int greyIconRes;
    public final String greyIconName;
    public final long flags;

    public BbmMenuConfig(Context context) {
        this.context = context;
        this.mimeType = "vnd.android.cursor.item/vnd.bb.bbme-item";
        this.activityPackage = "com.bbm.enterprise";
        // Both URIs are shared with BbmProviderUris rather than parsed again here.
        this.conversationsUri = BbmProviderUris.conversationsUri;
        this.setupStateUri = BbmProviderUris.setupStateUri;
        this.packageName = "com.bbm.enterprise";
        // Combined with activityPackage into the explicit ComponentName used for both the open
        // intent and the compose intent.
        this.activityName = "com.bbm.enterprise.ui.activities.OpenInBbmActivity";
        this.action = "com.bbm.enterprise.intent.action.ACTION_OPEN_CONVERSATION";
        this.labelRes = ReceiverConstants.bbmeLabel;
        this.composeTitleRes = ReceiverConstants.composeTitle;
        this.writePermission = "com.bbm.enterprise.permission.conversations.WRITE";
        // The compose menu item takes its icon from this resource id; the named drawable strings
        // give the same icons by name.
        this.iconRes = ReceiverResources.bbmeIcon;
        this.iconName = "drawable/pimproviders_ic_bbme";
        this.whiteIconRes = ReceiverResources.bbmeIconWhite;
        this.whiteIconName = "drawable/pimproviders_ic_bbme_white";
        this.greyIconRes = ReceiverResources.bbmeIconGrey;
        this.greyIconName = "drawable/pimproviders_ic_bbme_grey";

        this.flags = 8796227239936L;
    }
}
