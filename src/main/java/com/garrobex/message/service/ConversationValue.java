/*
 * Holds one conversation row and its summary counters, and converts it between database cursors,
 * ContentValues and Parcels. Every load path ends in updateFromValues: loadFromCursor builds a
 * ContentValues from the cursor, and the Parcel constructor reads back the ContentValues that
 * writeToParcel wrote. findByEntityUri queries the conversation table for one row, and afterwards
 * loadCategories turns the stored category names into CategoryValue objects for the row's account.
 * setCategories replaces those names, reloads the objects and writes the joined names back through
 * the ContentResolver to entityUri.
 */
package com.garrobex.message.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.common.Logger2;
import app.common.UpdateReminder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.device2.BuildFlags;

import folder.util.CategoryUtils;

import app.galsarel.provider.MessageContract;

/**
 * This is a helper class for working with conversations.
 */
public class ConversationValue implements Parcelable {
    /**
     * Stays -1 until a load supplies _id; toContentValues(false) writes that -1 as is.
     */
    public long id = -1;

    /**
     * Null when the row had no entity_uri or an empty one. setCategories uses it as the update
     * target, so it must be set before that call.
     */
    public Uri entityUri;
    public long accountId = -1;
    public String serverId;

    public String mimeType;

    public String name;
    public String subject;
    /**
     * The counters below default to 0, and updateFromValues overwrites each of them on every load.
     */
    public long state = 0;
    public String participants;
    public String summary;
    // null when no last message URI is stored
    public Uri lastMessageEntityUri;
    public long lastMessageId = -1;
    public long lastMessageTimestamp = 0;
    public long lastMessageState = 0;
    public long lastInboundMessageState = 0;
    public long unreadCount = 0;
    public long draftCount = 0;
    public long sentCount = 0;
    public long errorCount = 0;
    public long filedCount = 0;
    public long inboundCount = 0;
    public long flaggedCount = 0;
    public long highImportanceCount = 0;
    public long lowImportanceCount = 0;
    public long meetingInviteCount = 0;
    public long totalMessageCount = 0;
    public long totalAttachmentCount = 0;
    public long assignedCount = 0;
    public long flaggedForLaterCount = 0;
    public long copyCount = 0;
    public long flagStatus = 0;
    public long extendedPropertyCount = 0;
    public long flags = 0;
    public String systemExtrasText;

    /**
     * Unlike most counters, it keeps its prior value when the loaded map lacks priority_state.
     */
    public long priorityState;
    /**
     * categories holds the raw names stored in the row, and categoryValues holds the objects
     * resolved from them; only loadCategories keeps the second in step with the first.
     */
    public List<String> categories = new ArrayList<>();
    public List<CategoryValue> categoryValues = new ArrayList<>();

    public ConversationValue() {
    }

    /**
     * Returns null when the query gives no row or a null cursor; the null-cursor case is also
     * logged. Only the first matching row is used, and the cursor is closed in the finally block
     * even if loading throws. The projection depends on
     * UpdateReminder.profileIntentSenderSupported, so the columns present can differ between the
     * two branches.
     */
    public static ConversationValue findByEntityUri(Context context, String entityUri) {
        ConversationValue result = null;
        String[] args = new String[] {
                entityUri
        };
        String[] projection;

        if (UpdateReminder.profileIntentSenderSupported(context)) {
            projection = MessageContract.ConversationTable.PROJECTION_SUPPORTED;

        } else {
            projection = MessageContract.ConversationTable.PROJECTION_DEFAULT;
        }

        ContentResolver resolver = context.getContentResolver();
        // The entity URI is passed as a selection argument bound to ?, not joined into the
        // selection string.
        Cursor cursor = resolver.query(
                MessageContract.ConversationTable.CONTENT_URI,
                projection,
                "entity_uri=?", args, null);

        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    result = new ConversationValue(cursor);
                    // Needs accountId and categories already loaded from the row, which the
                    // constructor above has just done.
                    result.loadCategories(context);
                }
            }
            finally {
                cursor.close();
            }
        } else {
            Logger2.log(BuildFlags.TAG, "%s - null database cursor", Logger2.currentMethod());
        }

        return result;
    }

    /**
     * Replaces categoryValues with whatever CategoryUtils returns for the current names and
     * accountId; call it after either of them changes.
     */
    private void loadCategories(Context context) {
        List<CategoryValue> catVals = CategoryUtils.loadCategories(context, categories, accountId);

        categoryValues = catVals;
    }

    /**
     * Most keys are read without a containsKey check, so the map must hold _id, account_id, state,
     * the last-message fields and every count. A missing long key gives null, and unboxing it
     * throws NullPointerException. Missing string keys simply set the field to null. Only
     * last_message_id, priority_state and categories are guarded and keep their prior values when
     * absent.
     */
    public void updateFromValues(ContentValues values) {
        id = values.getAsLong("_id");
        String entity = values.getAsString("entity_uri");
        // TextUtils.isEmpty covers both null and "", so either one gives a null Uri instead of an
        // empty one.
        entityUri = !TextUtils.isEmpty(entity) ? Uri.parse(entity) : null;
        mimeType = values.getAsString("mime_type");
        serverId = values.getAsString("server_id");
        accountId = values.getAsLong("account_id");
        name = values.getAsString("name");
        subject = values.getAsString("subject");
        state = values.getAsLong("state");
        participants = values.getAsString("participants");
        summary = values.getAsString("summary");
        String lastMessageUri = values.getAsString(
                "last_message_entity_uri");
        lastMessageEntityUri = !TextUtils.isEmpty(lastMessageUri) ? Uri.parse(lastMessageUri) :
                null;

        if (values.containsKey("last_message_id")) {
            lastMessageId = values.getAsLong("last_message_id");
        }

        lastMessageTimestamp = values.getAsLong(
                "last_message_timestamp");
        lastMessageState = values.getAsLong("last_message_state");
        lastInboundMessageState = values.getAsLong(
                "last_inbound_message_state");
        unreadCount = values.getAsLong("unread_count");
        draftCount = values.getAsLong("draft_count");
        sentCount = values.getAsLong("sent_count");
        errorCount = values.getAsLong("error_count");
        filedCount = values.getAsLong("filed_count");
        inboundCount = values.getAsLong("inbound_count");
        flaggedCount = values.getAsLong("flagged_count");
        highImportanceCount = values.getAsLong(
                "high_importance_count");
        lowImportanceCount = values.getAsLong(
                "low_importance_count");
        meetingInviteCount = values.getAsLong(
                "meeting_invite_count");
        totalMessageCount = values.getAsLong("total_message_count");
        totalAttachmentCount = values.getAsLong(
                "total_attachment_count");
        systemExtrasText = values.getAsString("system_extras_text");

        if (values.containsKey("priority_state")) {
            priorityState = values.getAsLong("priority_state");
        }

        if (values.containsKey("categories")) {
            String categoriesStr = values.getAsString("categories");

            // Arrays.asList returns a fixed-size list, so adding or removing names afterwards
            // throws UnsupportedOperationException; replace the list instead. For example, "a,b"
            // gives [a, b], and "a,b," also gives [a, b] because split drops trailing empty
            // strings. An empty or null string gives an empty list.
            categories = TextUtils.isEmpty(categoriesStr) ? new ArrayList<String>()
                    : Arrays.asList(categoriesStr.split(","));
        }
    }

    /**
     * Reads the row the cursor is already on. The IfPresent helpers skip columns that are missing
     * or null, so the unguarded long columns read in updateFromValues must be present and non-null
     * in the projection.
     */
    public void loadFromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();

        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "entity_uri");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "mime_type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "server_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "account_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "subject");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "state");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "participants");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "summary");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "last_message_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "last_message_entity_uri");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "last_message_timestamp");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "last_message_state");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "last_inbound_message_state");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "unread_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "draft_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "sent_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "error_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "filed_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "inbound_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "flagged_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "high_importance_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "low_importance_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "meeting_invite_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "total_message_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "total_attachment_count");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "system_extras_text");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "priority_state");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "categories");
        updateFromValues(values);
    }

    /**
     * Null URIs are left out; every other field is put, even when null. Categories are joined with
     * commas, so ["a","b"] becomes "a,b" and an empty list becomes "", which updateFromValues
     * reads back as an empty list.
     */
    public ContentValues toContentValues(boolean excludeId) {
        ContentValues cv = new ContentValues();

        if (!excludeId) {
            cv.put("_id", id);
        }

        if (null != entityUri) {
            cv.put("entity_uri", entityUri.toString());
        }

        if (null != lastMessageEntityUri) {
            cv.put("last_message_entity_uri",
                    lastMessageEntityUri.toString());
        }

        cv.put("mime_type", mimeType);
        cv.put("server_id", serverId);
        cv.put("account_id", accountId);
        cv.put("name", name);
        cv.put("subject", subject);
        cv.put("state", state);
        cv.put("participants", participants);
        cv.put("summary", summary);
        cv.put("last_message_id", lastMessageId);
        cv.put("last_message_timestamp", lastMessageTimestamp);
        cv.put("last_message_state", lastMessageState);
        cv.put("last_inbound_message_state",
                lastInboundMessageState);
        cv.put("unread_count", unreadCount);
        cv.put("draft_count", draftCount);
        cv.put("sent_count", sentCount);
        cv.put("error_count", errorCount);
        cv.put("filed_count", filedCount);
        cv.put("sent_count", sentCount);
        cv.put("inbound_count", inboundCount);
        cv.put("flagged_count", flaggedCount);
        cv.put("high_importance_count", highImportanceCount);
        cv.put("low_importance_count", lowImportanceCount);
        cv.put("meeting_invite_count", meetingInviteCount);
        cv.put("total_message_count", totalMessageCount);
        cv.put("total_attachment_count", totalAttachmentCount);
        cv.put("system_extras_text", systemExtrasText);
        cv.put("priority_state", priorityState);
        cv.put("categories",
                TextUtils.join(",", categories));

        return cv;
    }

    /**
     * Reloads only when the sizes differ or when some current name is missing from the new list.
     * For example, with current [a,b], the new list [b,c] has the same size, but the copy keeps
     * only [b], so retainAll returns true and the reload runs. With [b,a] nothing is removed, so
     * nothing is reloaded or written. The caller's list object itself is stored.
     */
    public void setCategories(Context aContext, List<String> aCategoryList) {
        boolean reloadCategories;

        // Only reload and persist when the category list has changed
        if (categories.size() != aCategoryList.size()) {
            reloadCategories = true;

        } else {
            reloadCategories = new ArrayList<>(categories).retainAll(aCategoryList);
        }

        if (reloadCategories) {
            categories = aCategoryList;

            // Runs after categories is replaced so that categoryValues is resolved from the new
            // names.
            loadCategories(aContext);

            ContentValues values = new ContentValues();
            values.put("categories",
                    TextUtils.join(",", categories));

            ContentResolver resolver = aContext.getContentResolver();

            // Writes only the categories column of the row at entityUri; the other in-memory
            // fields are not persisted here.
            resolver.update(entityUri, values, null, null);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        // For serverId "s1", id 5 and accountId 2 this gives "[s1 5,2]".
        result.append("[").append(serverId).append(" ").append(id).append(",").append(accountId)
                .append("]");

        return result.toString();
    }

    /**
     * The cursor must be non-null and already on a row, because loadFromCursor uses it directly.
     */
    public ConversationValue(Cursor cursor) {
        loadFromCursor(cursor);
    }

    /**
     * Reads the ContentValues that writeToParcel wrote and loads it by the same path as a cursor
     * row. categoryValues is not part of the parcel, so it stays the empty list from its
     * initializer until loadCategories runs.
     */
    public ConversationValue(Parcel in) {
        updateFromValues(ContentValues.CREATOR.createFromParcel(in));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses toContentValues(false) so the id travels too. Every unguarded key that
        // updateFromValues reads is put here, so the Parcel constructor can unbox them.
        toContentValues(false).writeToParcel(dest, flags);
    }

    /**
     * Required by Parcelable: createFromParcel delegates to the Parcel constructor, and newArray
     * returns an array of nulls of the given size.
     */
    public static final Parcelable.Creator<ConversationValue> CREATOR =
            new Parcelable.Creator<ConversationValue>() {
                @Override
                public ConversationValue createFromParcel(Parcel in) {
                    return new ConversationValue(in);
                }

                @Override
                public ConversationValue[] newArray(int size) {
                    return new ConversationValue[size];
                }
            };
}
