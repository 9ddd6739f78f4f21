package com.garrobex.account.registry;

import android.net.Uri;

/**
 * The contract of the mime type registry, served by {@link MimetypeRegistryProvider}: its authority and the uris of
 * its three tables (template, decor and query mode mapping).
 */
public final class RegistryContract {

    /**
     * The per-profile authority; UnifiedMimeTypeRegistryProvider answers for it under
     * "com.garrobex.unified.account.registry".
     */
    public static final String AUTHORITY = "com.garrobex.account.registry";

    public static final String authority = AUTHORITY;

    /**
     * Rows of (account_id, mime_type, template_id) that register a mime type for an account.
     */
    private static final Uri templateMappingUri = Uri.parse("content://" + AUTHORITY + "/templatemapping");

    /**
     * Style rows (icons and text styles) of a mime type and template.
     */
    private static final Uri decorMappingUri = Uri.parse("content://" + AUTHORITY + "/decormapping");

    /**
     * Rows of (account_id, mime_type, query_mode).
     */
    private static final Uri queryModeMappingUri = Uri.parse("content://" + AUTHORITY + "/querymodemapping");

    public static final class MimeTypeTable {
        public static final Uri CONTENT_URI = templateMappingUri;
        public static final Uri contentUri = templateMappingUri;
    }

    public static final class MimeTypeRegistry {
        public static final Uri CONTENT_URI = templateMappingUri;
    }

    public static final class SyncSettings {
        public static final Uri CONTENT_URI = templateMappingUri;
    }

    /**
     * Its callers insert (account_id, mime_type, template_id) rows, the columns of the template mapping.
     */
    public static final class StyleTable {
        public static final Uri contentUri = templateMappingUri;
    }

    public static final class StyleUris {
        public static final Uri CONTENT_URI = decorMappingUri;
    }

    public static final class QueryModeTable {
        public static final Uri CONTENT_URI = queryModeMappingUri;
        public static final Uri contentUri = queryModeMappingUri;
    }

    public static final class QueryModeRegistry {
        public static final Uri CONTENT_URI = queryModeMappingUri;
    }

    public static final class QueryModes {
        public static final Uri uri = queryModeMappingUri;

        /**
         * Read by index: 2 is query_mode.
         */
        public static final String[] projection = {"account_id", "mime_type", "query_mode"};
    }
}
