/*
 * Registers per-account display styles for messaging items: icon styles for group chat, SMS read
 * and unread, attachment and send-status markers, plus one text style, each pinned to an element
 * position and a template id. refreshIcons first deletes the registrations for both MIME types,
 * vnd.android-dir/mms-sms and vnd.android-dir/mms-sms-conversation, then writes one StyleBatch per
 * MIME type with identical entries. setApplicationIcon stands apart: it writes the account's
 * application icon fields directly through the accounts content provider.
 */
package com.garrobex.pim.providers;

import android.content.ContentValues;
import android.content.Context;

import app.galsarel.provider.AccountsContract;
import com.garrobex.account.registry.DeleteStyleCommand;
import com.garrobex.account.registry.ElementType;
import com.garrobex.account.registry.StyleBatch;
import infrastructure.StyleResources;
import infrastructure.TemplateIds;

/**
 * Holds only static methods and no state, so each call needs nothing but a Context and the account
 * id.
 */
final class MessagingIconRegistry
{
    // Drops the existing style registrations, then registers them again for both MIME types.
    static void refreshIcons(final Context context, final long accountId)
    {
        clearRegistrations(context, accountId);
        registerMessageIcons(context, accountId);
    }

    /**
     * Builds and applies two batches in sequence; the accountId parameter reaches the styles only
     * through createDefault, while each setAccountId call below takes a fixed constant instead.
     */
    private static void registerMessageIcons(final Context context, final long accountId)
    {
        // Entries added to this batch stay pending until apply() below; the package string, MIME
        // type and trailing 0 are the same arguments clearRegistrations passes to its first
        // DeleteStyleCommand, so keep the two in step.
        StyleBatch batch =
                StyleBatch.createDefault(
                        context,
                        accountId,
                        "com.garrobex.infrastructure",
                        "vnd.android-dir/mms-sms",
                        0);
        // The four PrimaryIcon entries come first, two group-chat states then SMS unread and read;
        // setPackageName is given a drawable resource name string.
        batch.addIconStyle()
                .setStyleResourceId(StyleResources.groupChatUnread)
                .setPackageName("drawable/pimproviders_ic_group_chat_unread")
                .setAccountId(1048704L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setTemplateId(TemplateIds.groupChatUnread);

        batch.addIconStyle()
                .setStyleResourceId(StyleResources.groupChatRead)
                .setPackageName("drawable/pimproviders_ic_group_chat_read")
                .setAccountId(1048576L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setTemplateId(TemplateIds.groupChatRead);

        // Only the SMS unread, SMS read and attachment entries call setMimeType, each with a
        // string resource name, and the other icon entries leave it unset.
        batch.addIconStyle()
                .setStyleResourceId(StyleResources.smsUnread)
                .setPackageName("drawable/pimproviders_ic_sms_unread")
                .setAccountId(128L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/pimproviders_cd_sms_unread")
                .setTemplateId(TemplateIds.smsUnread);

        batch.addIconStyle()
                .setStyleResourceId(StyleResources.smsRead)
                .setPackageName("drawable/pimproviders_ic_sms_read")
                .setAccountId(0L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/pimproviders_cd_sms_read")
                .setTemplateId(TemplateIds.smsRead);

        // The attachment icon is the only entry placed at Status2; the send-state and read-state
        // markers that follow all use Status1.
        batch.addIconStyle()
                .setStyleResourceId(StyleResources.attachment)
                .setPackageName("drawable/pimproviders_ic_attachment")
                .setAccountId(65536L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/pimproviders_mms_attachment_present")
                .setTemplateId(TemplateIds.attachment);

        // Six Status1 entries follow, each with its own setAccountId constant, and none of them
        // sets a MIME type.
        batch.addIconStyle()
                .setStyleResourceId(StyleResources.messageSending)
                .setPackageName("drawable/pimproviders_ii_message_sending")
                .setAccountId(8L)
                .setElementPosition(ElementType.Status1.getIndex())
                .setTemplateId(TemplateIds.messageSending);

        batch.addIconStyle()
                .setStyleResourceId(StyleResources.messageSent)
                .setPackageName("drawable/pimproviders_ii_message_sent")
                .setAccountId(16L)
                .setElementPosition(ElementType.Status1.getIndex())
                .setTemplateId(TemplateIds.messageSent);

        batch.addIconStyle()
                .setStyleResourceId(StyleResources.messageClock)
                .setPackageName("drawable/pimproviders_ii_message_clock")
                .setAccountId(4L)
                .setElementPosition(ElementType.Status1.getIndex())
                .setTemplateId(TemplateIds.messageClock);

        batch.addIconStyle()
                .setStyleResourceId(StyleResources.messageFail)
                .setPackageName("drawable/pimproviders_ii_message_fail")
                .setAccountId(32L)
                .setElementPosition(ElementType.Status1.getIndex())
                .setTemplateId(TemplateIds.messageFail);

        // This unread marker passes 128, the same constant as the SMS-unread primary icon, and
        // reuses TemplateIds.smsUnread; the read marker below likewise reuses TemplateIds.smsRead
        // but passes 64 where the SMS-read primary icon passes 0.
        batch.addIconStyle()
                .setStyleResourceId(StyleResources.messageUnread)
                .setPackageName("drawable/pimproviders_ii_message_unread")
                .setAccountId(128L)
                .setElementPosition(ElementType.Status1.getIndex())
                .setTemplateId(TemplateIds.smsUnread);

        batch.addIconStyle()
                .setStyleResourceId(StyleResources.messageRead)
                .setPackageName("drawable/pimproviders_ii_message_read")
                .setAccountId(64L)
                .setElementPosition(ElementType.Status1.getIndex())
                .setTemplateId(TemplateIds.smsRead);

        // The only text style in the batch: it targets PrimaryText with constant 128 and flag 4.
        batch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(128L)
                .addFlag(4);

        // batch is reassigned right after this, so this apply is the only point at which the first
        // batch's entries are written.
        batch.apply();

        // Second batch for the conversation MIME type; its eleven icon entries and one text style
        // copy the first batch line for line, so an edit to one list needs the same edit in the
        // other.
        batch = StyleBatch.createDefault(
                context,
                accountId,
                "com.garrobex.infrastructure",
                "vnd.android-dir/mms-sms-conversation",
                0);
        batch.addIconStyle()
                .setStyleResourceId(StyleResources.groupChatUnread)
                .setPackageName("drawable/pimproviders_ic_group_chat_unread")
                .setAccountId(1048704L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setTemplateId(TemplateIds.groupChatUnread);

        batch.addIconStyle()
                .setStyleResourceId(StyleResources.groupChatRead)
                .setPackageName("drawable/pimproviders_ic_group_chat_read")
                .setAccountId(1048576L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setTemplateId(TemplateIds.groupChatRead);

        batch.addIconStyle()
                .setStyleResourceId(StyleResources.smsUnread)
                .setPackageName("drawable/pimproviders_ic_sms_unread")
                .setAccountId(128L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/pimproviders_cd_sms_unread")
                .setTemplateId(TemplateIds.smsUnread);

        batch.addIconStyle()
                .setStyleResourceId(StyleResources.smsRead)
                .setPackageName("drawable/pimproviders_ic_sms_read")
                .setAccountId(0L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/pimproviders_cd_sms_read")
                .setTemplateId(TemplateIds.smsRead);

        batch.addIconStyle()
                .setStyleResourceId(StyleResources.attachment)
                .setPackageName("drawable/pimproviders_ic_attachment")
                .setAccountId(65536L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/pimproviders_mms_attachment_present")
                .setTemplateId(TemplateIds.attachment);

        batch.addIconStyle()
                .setStyleResourceId(StyleResources.messageSending)
                .setPackageName("drawable/pimproviders_ii_message_sending")
                .setAccountId(8L)
                .setElementPosition(ElementType.Status1.getIndex())
                .setTemplateId(TemplateIds.messageSending);

        batch.addIconStyle()
                .setStyleResourceId(StyleResources.messageSent)
                .setPackageName("drawable/pimproviders_ii_message_sent")
                .setAccountId(16L)
                .setElementPosition(ElementType.Status1.getIndex())
                .setTemplateId(TemplateIds.messageSent);

        batch.addIconStyle()
                .setStyleResourceId(StyleResources.messageClock)
                .setPackageName("drawable/pimproviders_ii_message_clock")
                .setAccountId(4L)
                .setElementPosition(ElementType.Status1.getIndex())
                .setTemplateId(TemplateIds.messageClock);

        batch.addIconStyle()
                .setStyleResourceId(StyleResources.messageFail)
                .setPackageName("drawable/pimproviders_ii_message_fail")
                .setAccountId(32L)
                .setElementPosition(ElementType.Status1.getIndex())
                .setTemplateId(TemplateIds.messageFail);

        batch.addIconStyle()
                .setStyleResourceId(StyleResources.messageUnread)
                .setPackageName("drawable/pimproviders_ii_message_unread")
                .setAccountId(128L)
                .setElementPosition(ElementType.Status1.getIndex())
                .setTemplateId(TemplateIds.smsUnread);

        batch.addIconStyle()
                .setStyleResourceId(StyleResources.messageRead)
                .setPackageName("drawable/pimproviders_ii_message_read")
                .setAccountId(64L)
                .setElementPosition(ElementType.Status1.getIndex())
                .setTemplateId(TemplateIds.smsRead);

        batch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(128L)
                .addFlag(4);

        // Runs only after the first apply has returned, so the mms-sms styles are written before
        // the conversation styles.
        batch.apply();
    }

    /**
     * Issues one delete per MIME type, each committed at once; its arguments mirror the two
     * createDefault calls in registerMessageIcons.
     */
    private static void clearRegistrations(
            final Context context,
            final long accountId)
    {
        DeleteStyleCommand.create(
                context,
                accountId,
                "com.garrobex.infrastructure",
                "vnd.android-dir/mms-sms",
                0).commit();

        DeleteStyleCommand.create(
                context,
                accountId,
                "com.garrobex.infrastructure",
                "vnd.android-dir/mms-sms-conversation",
                0).commit();
    }

    /**
     * Writes the icon resource id and a drawable resource name to the account row whose _id equals
     * accountId; the row count returned by update is ignored, so an unknown accountId changes
     * nothing and reports nothing.
     */
    static void setApplicationIcon(Context context, long accountId)
    {
        final ContentValues values = new ContentValues();
        values.put("application_icon", StyleResources.applicationIcon);
        values.put("application_icon_res_name", "drawable/pimproviders_ic_sms_white");
        // accountId is turned into a string because selection args are strings, and the row is
        // matched with _id = ?.
        context.getContentResolver().update(AccountsContract.CONTENT_URI,
                values,
                "_id = ?",
                new String[]{String.valueOf(accountId)});
    }
}
