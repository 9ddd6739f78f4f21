/*
 * Writes the display styles for one account's call group. The same authority and MIME type
 * identify the group both when its styles are deleted and when a new StyleBatch is built. Six icon
 * styles pair a drawable with a content-description string for incoming, outgoing and missed voice
 * and video calls. Two text styles target the primary text element. refreshCallGroup deletes
 * before it registers, and updateApplicationIcon separately sets the account's application icon in
 * the accounts provider.
 */
package com.garrobex.pim.providers;

import android.content.ContentValues;
import android.content.Context;

import app.galsarel.provider.AccountsContract;

import com.garrobex.account.registry.DeleteStyleCommand;
import com.garrobex.account.registry.ElementType;
import com.garrobex.account.registry.StyleBatch;

import infrastructure.receivers.CallDescriptions;
import infrastructure.receivers.CallIcons;

/**
 * Registers the icons and styles for the CallGroup.
 */
final class CallGroupRegistrar {

    /**
     * The delete runs first, so the new batch is written after the group's existing styles for
     * this account have been removed.
     */
    static void refreshCallGroup(final Context context, final long accountId) {
        clearCallGroup(context, accountId);
        registerCallGroupIcons(context, accountId);
    }

    /**
     * Each style gets a fixed number through setAccountId. That number does not come from this
     * method's accountId, which only scopes the batch.
     */
    static void registerCallGroupIcons(final Context context, final long accountId) {
        // Must equal the authority used in clearCallGroup so that both operations address the same
        // style group.
        final String authority = "com.garrobex.infrastructure";
        final String mimeType = "vnd.android.cursor.dir/vnd.blackberry.callGroup";
        // The trailing 0 matches the last argument given to DeleteStyleCommand.create in
        // clearCallGroup, which keeps creation and deletion on the same group.
        final StyleBatch batch = StyleBatch.createDefault(context, accountId, authority, mimeType, 0);
        // Prefix joined to each drawable name, giving resource names such as
        // "drawable/pimproviders_ic_phone_incoming".
        final String pkg = "drawable/";

        //Style for incoming phone calls
        batch.addIconStyle().setStyleResourceId(CallIcons.pimproviders_ic_phone_incoming)
                .setPackageName(pkg + "pimproviders_ic_phone_incoming").setAccountId(1L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/pimproviders_cd_phone_incoming")
                .setTemplateId(CallDescriptions.pimproviders_cd_phone_incoming);

        //Style for outgoing phone calls
        batch.addIconStyle().setStyleResourceId(CallIcons.pimproviders_ic_phone_outgoing)
                .setPackageName(pkg + "pimproviders_ic_phone_outgoing").setAccountId(2L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/pimproviders_cd_phone_outgoing")
                .setTemplateId(CallDescriptions.pimproviders_cd_phone_outgoing);

        //Style for missed phone calls
        batch.addIconStyle().setStyleResourceId(CallIcons.pimproviders_ic_phone_missed)
                .setPackageName(pkg + "pimproviders_ic_phone_missed").setAccountId(4L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/pimproviders_cd_phone_missed")
                .setTemplateId(CallDescriptions.pimproviders_cd_phone_missed);


        //Style for incoming video calls
        batch.addIconStyle().setStyleResourceId(CallIcons.pimproviders_ic_phone_video_incoming)
                .setPackageName(pkg + "pimproviders_ic_phone_video_incoming").setAccountId(9L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/pimproviders_cd_phone_incoming_video")
                .setTemplateId(CallDescriptions.pimproviders_cd_phone_incoming_video);

        //Style for outgoing video calls
        batch.addIconStyle().setStyleResourceId(CallIcons.pimproviders_ic_phone_video_outgoing)
                .setPackageName(pkg + "pimproviders_ic_phone_video_outgoing").setAccountId(10L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/pimproviders_cd_phone_outgoing_video")
                .setTemplateId(CallDescriptions.pimproviders_cd_phone_outgoing_video);

        //Style for missed video calls
        batch.addIconStyle().setStyleResourceId(CallIcons.pimproviders_ic_phone_video_missed)
                .setPackageName(pkg + "pimproviders_ic_phone_video_missed").setAccountId(12L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/pimproviders_cd_phone_missed_video")
                .setTemplateId(CallDescriptions.pimproviders_cd_phone_missed_video);

        //Style for unread highlighting
        batch.addTextStyle().setAccountId(128L)
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .addFlag(4);

        //Style for selected items
        batch.addTextStyle().setAccountId(64L)
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .addFlag(1);

        // Commits the eight styles collected above as one batch.
        batch.apply();
    }

    private static void clearCallGroup(final Context context, final long accountId) {
        // Must match the authority and MIME type in registerCallGroupIcons. Otherwise the delete
        // would target a different group and leave the registered styles in place.
        String authority = "com.garrobex.infrastructure";
        String mimeType = "vnd.android.cursor.dir/vnd.blackberry.callGroup";

        DeleteStyleCommand deleteCommand=DeleteStyleCommand.create(context, accountId,authority,mimeType,0);
        // The delete happens on commit; creating the command alone is only the setup step.
        deleteCommand.commit();
    }

    /**
     * Independent of the style group: this changes only the account's own row under
     * AccountsContract.CONTENT_URI.
     */
    static void updateApplicationIcon(final Context context, final long accountId) {
        ContentValues cv = new ContentValues();
        // Stores both the resource id and its "drawable/..." name, the same id-plus-name pairing
        // that the icon styles carry.
        cv.put("application_icon", CallIcons.pimproviders_ic_call_white);
        cv.put("application_icon_res_name","drawable/pimproviders_ic_call_white");
        // The account id is bound to "_id = ?" as a string, so 7 becomes "7". If no row has that
        // id, the update changes nothing.
        String[] args = new String[] { String.valueOf(accountId) };
        context.getContentResolver().update(AccountsContract.CONTENT_URI,cv, "_id = ?",args);
    }
}
