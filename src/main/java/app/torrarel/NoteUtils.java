/*
 * Helpers for note sync: editing of note bodies as text and HTML, queries that tell whether an
 * account's notes need uploading, and provider writes that set the notes capability bit or delete
 * notes. prependToHtml puts a text block as a leading div in HTML, and removeMatchingText removes
 * the first visible text of HTML when it equals a given text. joinTextBlocks and stripQuotedPrefix
 * do the same joining and stripping for plain text, using a line break as the separator. Deletes
 * go to the notes URI with caller_is_syncadapter=true appended.
 */
package app.torrarel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.UriUtils;
import app.common.Logger2;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.note.provider.NoteContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;

public final class NoteUtils {
    public static String prependToHtml(String bodyBlock, String html) {
        if (bodyBlock == null) { //nothing to add
            return html;
        }
        if (!bodyBlock.trim().isEmpty()) {
            bodyBlock = bodyBlock.replace(" ", "\u00a0"); //converting plain spaces into non-breaking spaces
        } else {
            bodyBlock = "\u00a0"; //if bodyBlock is blank white space, we replace it with non-breaking space
        }
        // Jsoup.parse wraps fragments in html, head and body, so the result is a full document
        // even for fragment input. The div is filled through text(), so bodyBlock is escaped as
        // text rather than parsed as markup: for bodyBlock "a b" and html "<p>x</p>" the body
        // becomes a div holding a, a non-breaking space and b, followed by the original paragraph.
        Document doc = Jsoup.parse(html);
        // The new div is inserted at index 0 of doc.body(), ahead of every existing child.
        Element block = new Element(Tag.valueOf("div"), "");
        block.text(bodyBlock);
        doc.body().insertChildren(0, Arrays.asList(block));
        return doc.outerHtml();
    }

    /**
     * Puts newBodyText on its own line above oldBodyText unless oldBodyText already starts with it
     * followed by CR or LF, or equals it, so joining the same text twice does not duplicate it.
     * For "Hi" and "Old" it gives "Hi\r\nOld"; for "Hi" and "Hi\nOld" it returns "Hi\nOld"
     * unchanged. Both arguments must be non-null.
     */
    public static String joinTextBlocks(String newBodyText, String oldBodyText) {
        if (newBodyText.isEmpty()) {
            return oldBodyText;
        }
        if (oldBodyText.isEmpty()) {
            return newBodyText;
        }
        if (!oldBodyText.startsWith(newBodyText + "\r")
                && !oldBodyText.startsWith(newBodyText + "\n")
                && !oldBodyText.equals(newBodyText)) {
            return newBodyText + "\r\n" + oldBodyText;
        }
        return oldBodyText;
    }

    /**
     * Depth-first, pre-order search. Text nodes whose text() is blank are skipped.
     */
    private static TextNode findFirstTextNode(Node node) {
        if (node instanceof TextNode) {
            TextNode textNode = (TextNode) node;
            if (!textNode.text().trim().isEmpty()) {
                return textNode;
            }
        } else {
            for (Node n : node.childNodes()) {
                TextNode found = findFirstTextNode(n);
                if (found != null) {
                    return found;
                }
            }
        }
        return null; //no non-blank text node found
    }
    /**
     * Returns the ids of the account's folders of types 46 and 49, but only when some note is
     * dirty, unsynced or deleted; otherwise the list is empty and the folder table is not queried.
     */
    public static List<Long> getDirtyNoteIds(Context context, Account account) {
        List<Long> folderList = new ArrayList<>();
        if (hasDirtyNotes(context, String.valueOf(account.id))) { //only when there are dirty notes
            // Uses folderUri, not the folderNotifyUri that FolderUtils queries.
            Cursor foldersCursor = context.getContentResolver().query(FolderContract.FolderColumns.folderUri,
                    new String[]{"_id"},
                    "account_id=? AND (type=? OR type=?)",
                    new String[]{String.valueOf(account.id), String.valueOf(46), String.valueOf(49)},
                    null);
            if (foldersCursor != null) {
                try {
                    while (foldersCursor.moveToNext()) {
                        folderList.add(foldersCursor.getLong(foldersCursor.getColumnIndex("_id")));
                    }
                } finally {
                    foldersCursor.close();
                }
            }
        }
        return folderList;
    }

    /**
     * Check on sync status to see if there are dirty data items
     *
     * @param accountId
     */
    private static boolean hasDirtyNotes(Context context, String accountId) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = UriUtils.buildSyncUri(NoteContract.NOTES_URI, true);
        // Counts the account's notes that are dirty, have no server id yet, or are marked deleted;
        // any count above zero means work is pending.
        Cursor cs = cr.query(uri, new String[]{"_id"},
                "(dirty=1 OR syncServerId IS NULL OR deleted=1) AND accountKey=?",
                new String[]{accountId}, null);
        boolean hasDirty = false;
        if (cs != null) {
            try {
                hasDirty = cs.getCount() > 0;
            } finally {
                cs.close();
            }
        }
        return hasDirty;
    }

    /**
     * Narrower than hasDirtyNotes: a note marked deleted=1 counts here only if it is also dirty or
     * lacks a server id. An unknown account, id -1, returns false without a query.
     */
    public static boolean isUpsyncRequired(Context context, android.accounts.Account account) {
        long accountId = EasAccountHelper.getAccountId(context, account);
        if (accountId != -1L) {
            Uri uri = UriUtils.buildSyncUri(NoteContract.NOTES_URI, true);
            Cursor cs = context.getContentResolver().query(uri,
                    NoteContract.ID_PROJECTION,
                    "(dirty=1 OR syncServerId ISNULL) AND accountKey=?",
                    new String[]{String.valueOf(accountId)}, null);
            try {
                // Both a null cursor and an empty result fall through to the log line below and
                // then return false.
                if (cs != null && cs.moveToFirst()) {
                    int count = cs.getCount();
                    Logger2.debug("EWS-EAS", "Note isUpsyncRequired() count=%d", count);
                    if (count < 1) return false;
                    else return true;
                }
                Logger2.debug("EWS-EAS", "Note isUpsyncRequired() null cursor");
            } finally {
                if (cs != null) {
                    cs.close();
                }
            }
        }
        // no account or no notes to upsync
        return false;
    }

    /**
     * Removes the first non-blank text node of the body when, after non-breaking spaces become
     * spaces and both sides are trimmed, it equals text. For text "Hi" and html whose body is a
     * div holding a non-breaking space and Hi, followed by a paragraph, that text node is dropped
     * while the now empty div stays, and the whole document is re-serialized.
     */
    public static String removeMatchingText(String text, String html) {
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(html)) {
            Document doc = Jsoup.parse(html);
            TextNode firstTextNode = findFirstTextNode(doc.body());
            if (firstTextNode != null) {
                String firstNodeText = firstTextNode.text();
                firstNodeText = firstNodeText.replaceAll("\u00a0"," ");//replace non-breaking spaces with ordinary spaces before trimming
                firstNodeText = firstNodeText.trim();
                if(text.trim().equals(firstNodeText)) {
                    firstTextNode.remove();
                    return doc.outerHtml();
                }
            }
        }
        // Any mismatch, empty input or missing text node returns the input html as given, not
        // Jsoup's re-serialized form.
        return html;
    }

    /**
     * Removes quotedPrefix from the front of quotedNote only when it is followed by CR or LF or is
     * the whole note. For prefix " Hi " and note "Hi\r\nBody", the trimmed prefix "Hi" matches and
     * the remainder "\r\nBody" is trimmed to "Body".
     */
    public static String stripQuotedPrefix(String quotedPrefix, String quotedNote) {
        if (!TextUtils.isEmpty(quotedPrefix) && !TextUtils.isEmpty(quotedNote)) {
            quotedPrefix = quotedPrefix.trim();
            if (quotedNote.startsWith(quotedPrefix + "\r") || quotedNote.startsWith(quotedPrefix + "\n")) {
                return quotedNote.substring(quotedPrefix.length()).trim();
            }
            if (quotedNote.equals(quotedPrefix)) {
                return "";
            }
            // if we know how to remove the prefix, return the note with the prefix removed,
            // otherwise return the string unchanged
        }
        return quotedNote;
    }

    /**
     * Set the NOTES capability for this account
     * @param accountId The id of the account
     * @param state true to set the capability, false to remove it
     */
    public static void setNotesCapability (Context context, long accountId, boolean state) {
        // Reads the account's capability mask, sets or clears bit 0x20, and writes it back in a
        // separate provider call. For capabilities 0x05 and state true the stored value becomes
        // 0x25; with state false, 0x25 becomes 0x05.
        ContentResolver cr = context.getContentResolver();
        Uri accountsUri = AccountsContract.accountsUri;
        Cursor accountsCursor = cr.query(accountsUri,
                new String[]{"capabilities"},
                "_id=?",
                new String[]{String.valueOf(accountId)}, null);
        try {
            if (accountsCursor != null && accountsCursor.moveToFirst()) {
                long capabilities = accountsCursor.getLong(0);
                if (state) {
                    capabilities |= 0x20L;
                } else {
                    capabilities &= ~0x20L;
                }
                ContentValues v = new ContentValues(1);
                v.put("capabilities", capabilities);
                context.getContentResolver().update(accountsUri, v, "_id=?", new String[]{String.valueOf(accountId)});
            } else {
                // No account row means nothing is written.
                Logger2.warn("EWS-EAS", "unable to update notes account capabilities for account:%d", accountId);
            }
        } finally {
            if (accountsCursor != null) {
                accountsCursor.close();
            }
        }
    }

    public static void wipeNoteContents(Context context, long accountId) {
        // Appends caller_is_syncadapter=true and deletes every note of the account; an
        // IllegalArgumentException from the provider is logged instead of thrown.
        Uri uri = NoteContract.NOTES_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        String[] selectionArgs = {String.valueOf(accountId)};

        try {
            context.getContentResolver().delete(uri, "accountKey=?", selectionArgs);
        } catch (IllegalArgumentException e) {
            Logger2.logException("EWS-EAS", e, "Unable to wipe note contents");
        }
    }

    /**
     * Same URI as wipeNoteContents but limited to one mailboxKey; unlike wipeNoteContents, any
     * exception from the provider reaches the caller.
     */
    static void deleteNotesForMailbox(Context context, long accountId, long folderKey) {
        //delete as the sync adapter
        Uri uri = NoteContract.NOTES_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        String[] selectionArgs = {String.valueOf(accountId),
                String.valueOf(folderKey)};
        context.getContentResolver().delete(uri, "accountKey=? AND mailboxKey=?", selectionArgs);
    }

    /**
     * Requests a sync of this one note folder under the note authority.
     */
    public static void requestFolderSync(Context context, long accountId, long folderId) {
        folder.util.FolderUtils.requestFolderSync(context, accountId, folderId, "com.garrobex.note.provider");
    }
}
