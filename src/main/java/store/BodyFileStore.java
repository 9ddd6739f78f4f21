package store;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.account.setup.MessageStore;

import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.mail.Part;
import com.garrobex.message.service.MessageValue;
import com.garrobex.security.secureemail.constants.EncodingAction;

import contract.AttachmentColumns;

import java.io.File;
import java.io.IOException;
import java.util.List;

import provider.AccountContract;

import renlefen.SecureAttachmentValue;

/**
 * Helpers shared by the secure-email provider, decoders and services: the body and MIME files
 * they keep (file: URIs), the account settings row, and the cursors they build by hand.
 */
public final class BodyFileStore {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private BodyFileStore() {
    }

    /**
     * The file behind a body URI, or null when the URI names no local file.
     */
    public static File getFile(Context context, Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return null;
        }
        return new File(uri.getPath());
    }

    /**
     * Deletes the file a stored MIME URI names. Returns true when a file was removed.
     */
    public static boolean deleteByUri(String uri) {
        File file = getFile(null, Uri.parse(uri));
        return file != null && file.delete();
    }

    /**
     * The secure-email settings row of one account (all columns of the settings table).
     */
    public static Cursor queryAccount(Context context, long accountId) {
        return context.getContentResolver().query(AccountContract.CONTENT_URI, AccountContract.PROJECTION,
                "account_id=?", new String[]{Long.toString(accountId)}, null);
    }

    /**
     * The selection with each '?' replaced by the next argument, for reading values back out of
     * it. Arguments beyond the placeholders are ignored; placeholders beyond them stay.
     */
    public static String bindSelectionArgs(String selection, String[] selectionArgs) {
        if (selection == null) {
            return "";
        }
        if (selectionArgs == null) {
            return selection;
        }
        StringBuilder bound = new StringBuilder(selection.length());
        int next = 0;
        for (int i = 0; i < selection.length(); i++) {
            char ch = selection.charAt(i);
            if (ch == '?' && next < selectionArgs.length) {
                bound.append(selectionArgs[next++]);
            } else {
                bound.append(ch);
            }
        }
        return bound.toString();
    }

    /**
     * Puts the value in the row when the column was asked for; each column is filled once.
     */
    public static void addColumn(MatrixCursor.RowBuilder row, List<String> columns, String column, Object value) {
        if (columns.remove(column)) {
            row.add(column, value);
        }
    }

    /**
     * Appends the bytes as upper-case hex digits, two a byte (the form of an SQL blob literal).
     */
    public static void appendHex(StringBuilder builder, byte[] value) {
        for (byte b : value) {
            builder.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            builder.append(HEX_DIGITS[b & 0x0F]);
        }
    }

    /**
     * The bytes from offset, length of them, as hex pairs joined by the separator.
     */
    public static String formatBytes(byte[] value, int offset, int length, String separator) {
        StringBuilder builder = new StringBuilder(length * (2 + separator.length()));
        for (int i = offset; i < offset + length; i++) {
            if (i > offset) {
                builder.append(separator);
            }
            appendHex(builder, new byte[]{value[i]});
        }
        return builder.toString();
    }

    /**
     * A log text for an encoding: "plain", "signed", "clear-signed", "encrypted" or "signed and
     * encrypted".
     */
    public static String describeEncoding(EncodingAction action, boolean clearSigned) {
        if (action == null) {
            return "unknown";
        }
        switch (action) {
            case SIGN:
                return clearSigned ? "clear-signed" : "signed";
            case ENCRYPT:
                return "encrypted";
            case SIGN_ENCRYPT:
                return "signed and encrypted";
            default:
                return "plain";
        }
    }

    /**
     * Saves the decoded attachment parts of a secure message as attachment rows of the secure
     * message provider, each with its content in a file.
     */
    public static void saveAttachmentParts(Context context, MessageValue message, List<Part> attachments)
            throws IOException, MessagingException {
        for (Part part : attachments) {
            MessageStore.insertAttachmentFromPart(context, message, AttachmentColumns.CONTENT_URI, part,
                    new SecureAttachmentValue());
        }
    }
}
