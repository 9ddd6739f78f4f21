/*
 * Serves a query whose selection names an account_id and a message_id by queuing downloads of that
 * message's attachments and returning a one-row cursor with the outcome. query extracts both ids
 * from the bound selection text, and downloadAttachments loads the message and account and queues
 * each attachment that is not inline, has no data URI and is not yet loaded. The status column
 * carries 0 when nothing was queued, 1 when at least one download was queued, and 2 when the
 * message or account could not be loaded.
 */
package smime;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.AttachmentDownloadService;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;

import contract.AttachmentColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import store.BodyFileStore;
import app.account.setup.AttachmentUtils;

/**
 * SmimeAttachmentQuery handles queries that request the download of a message's attachments.
 */
public class SmimeAttachmentQuery {
    private final Context context;
    public SmimeAttachmentQuery(Context context) {
        this.context = context;
    }

    /**
     * Returns 2 when the message or account is missing, 1 when any download was queued and 0
     * otherwise.
     */
    private int downloadAttachments(long accountId, long messageId) {
        final MessageValue message = MessageValue.loadWithBody(context, messageId, true);
        if(message == null) {
            return 2;
        }
        final Account account = Account.restoreAccount(context, accountId);
        if(account == null){
            return 2;
        }
        account.getHostAuthRecv(context);
        account.getHostAuthSend(context);

        final List<MessageAttachmentValue> attachments = message.getAttachments();
        final List<MessageAttachmentValue> allAttachments = new ArrayList<>(attachments.size());

        boolean attachmentDownloadPending = false;
        for(final MessageAttachmentValue attachment : attachments){
            // Bit 0x40 is 64, so this test is true exactly when that flag bit is set; such
            // attachments are skipped.
            if((attachment.flags & 0x40) == 64){
                // The inline attachments need not be downloaded
                continue;
            }
            if(AttachmentUtils.hasDataUri(attachment)){
                // Already downloaded
                continue;
            }
            // If the attachment is loaded already, then there is nothing more to do here.
            if(AttachmentUtils.isContentLoaded(attachment)){
                continue;
            }

            //Send intent to AttachmentDownload service to download
            AttachmentDownloadService.attachmentChanged(context, attachment.id, 3);
            // Atleast one pending download, set the pending flag accordingly
            attachmentDownloadPending = true;
        }
        return attachmentDownloadPending ? 1 : 0;
    }

    /**
     * compareTo returns zero only for an exactly equal URI, so a URI with anything appended does
     * not match.
     */
    public static boolean isAttachmentUri(Uri uri) {
        if (uri.compareTo(AttachmentColumns.CONTENT_URI) == 0)
            return true;
        return false;
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs) {
        // Both selection and selectionArgs are required, because the ids are read from the
        // selection after its arguments are bound.
        if (selection == null || selectionArgs == null) {
            throw new NullPointerException();
        }

        // this method effects the side-effects of a query: pick out the needed
        // input values from the query parameters and start downloading
        // the message's attachments
        if (projection == null) {
            projection = AttachmentColumns.PROJECTION;
        }

        // Keys are letters and underscores and values are digits only, so "message_id = 42"
        // matches, but quoted or negative values do not. When a key appears twice, the last match
        // wins.
        final Pattern sIdPattern = Pattern.compile("([a-zA-Z_]+)\\s*=\\s*([0-9]+)");
        long accountId = Long.MIN_VALUE;
        long messageId = Long.MIN_VALUE;

        final Matcher matcher = sIdPattern.matcher(BodyFileStore.bindSelectionArgs(selection, selectionArgs));
        while (matcher.find()) {
            final String key = matcher.group(1);
            final String value = matcher.group(2);
            if ("account_id".equals(key)) {
                // Long.decode treats a leading 0 as octal, so "017" gives 15, and "09" or a value
                // beyond the long range throws NumberFormatException.
                accountId = Long.decode(value);
            } else if ("message_id".equals(key)) {
                messageId = Long.decode(value);
            } else {
                // ignore all other keys
            }
        }

        // Long.MIN_VALUE works as an unset marker because the digits-only pattern can never
        // produce a negative id.
        if (accountId != Long.MIN_VALUE && messageId != Long.MIN_VALUE) {
            int state = downloadAttachments(accountId, messageId);
            final MatrixCursor cursor = new MatrixCursor(projection);

            // Each addColumn call gets this list copy of the projection, so the row is filled by
            // column name rather than by position.
            final ArrayList<String> remainingFields = new ArrayList<String>(Arrays.asList(projection));
            final MatrixCursor.RowBuilder builder = cursor.newRow();
            BodyFileStore.addColumn(builder, remainingFields, "status", state);
            BodyFileStore.addColumn(builder, remainingFields, "account_id", accountId);
            BodyFileStore.addColumn(builder, remainingFields, "message_id", messageId);
            return cursor;
        } else {
            // A selection missing either id fails here, before any download is queued.
            throw new IllegalArgumentException("Download missing Smime Attachment query missing account_id & message_id");
        }
    }
}
