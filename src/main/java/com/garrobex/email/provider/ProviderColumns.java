/*
 * Declares the column names and value types for account and quick-response cursors. accountColumns
 * and accountCapabilityColumns are built from the key sets of the type maps. Because Guava's
 * ImmutableMap keeps insertion order, the array order follows the order of the put calls.
 */
package com.garrobex.email.provider;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Projections for use with the ContentProviders for accounts and quick responses.
 */
public class ProviderColumns
{
    /**
     * Each value is the Java type of the column's values. The order of the put calls sets the
     * positions in accountColumns.
     */
    public static final Map<String, Class<?>> accountColumnTypes = new ImmutableMap.Builder<String, Class<?>>().put("_id", Integer.class)
            .put("name", String.class).put("senderName", String.class).put("accountManagerName", String.class).put("type", String.class)
            .put("providerVersion", Integer.class).put("accountUri", String.class).put("folderListUri", String.class)
            .put("fullFolderListUri", String.class).put("allFolderListUri", String.class).put("searchUri", String.class)
            .put("accountFromAddresses", String.class).put("expungeMessageUri", String.class).put("undoUri", String.class)
            .put("accountSettingsIntentUri", String.class).put("syncStatus", Integer.class).put("helpIntentUri", String.class)
            .put("reauthenticationUri", String.class).put("composeUri", String.class).put("mimeType", String.class)
            .put("recentFolderListUri", String.class).put("color", Integer.class).put("defaultRecentFolderListUri", String.class)
            .put("manualSyncUri", String.class).put("viewProxyUri", String.class).put("accountCookieUri", String.class)
            .put("signature", String.class).put("hardware_signature", Boolean.class).put("carrier_signature", Boolean.class)
            .put("auto_advance", Integer.class).put("message_text_size", Integer.class).put("snap_headers", Integer.class)
            .put("reply_behavior", Integer.class).put("conversation_list_icon", Integer.class)
            .put("conversation_list_attachment_previews", Integer.class).put("confirm_delete", Integer.class).put("confirm_archive", Integer.class)
            .put("confirm_send", Integer.class).put("default_inbox", String.class).put("default_inbox_name", String.class)
            .put("force_reply_from_default", Integer.class).put("max_attachment_size", Integer.class).put("swipe", Integer.class)
            .put("priority_inbox_arrows_enabled", Integer.class).put("setup_intent_uri", String.class)
            .put("conversation_view_mode", Integer.class).put("veiled_address_pattern", String.class)
            .put("updateSettingsUri", String.class).put("enableMessageTransforms", Integer.class).put("syncAuthority", String.class)
            .put("quickResponseUri", String.class).put("move_to_inbox", String.class).build();

    /**
     * Repeats every account column in the same order and appends capabilities last. A repeated key
     * would make build() throw.
     */
    public static final Map<String, Class<?>> accountCapabilityColumnTypes = new ImmutableMap.Builder<String, Class<?>>().putAll(accountColumnTypes)
            .put("capabilities", Integer.class).build();

    /**
     * Holds the same names as accountColumns, plus capabilities at the final index.
     */
    public static final String[] accountCapabilityColumns = accountCapabilityColumnTypes.keySet().toArray(
            new String[accountCapabilityColumnTypes.size()]);

    /**
     * For example, "_id" is at index 0 because it is put first.
     */
    public static final String[] accountColumns = accountColumnTypes.keySet().toArray(new String[accountColumnTypes.size()]);

    public static final String[] quickResponseColumns = new String[] { "_id", "quickResponse", "uri", };

    public static final String[] cookieColumns = new String[] { "cookie", };

}
