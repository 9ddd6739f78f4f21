package com.garrobex.account.registry;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;

import app.common.Logger2;

/**
 * Deletes every style matching the account, mime type, template and package in one operation. It
 * can run alone through commit or as the first step of a StyleBatch.
 */
public final class DeleteStyleCommand {
    /**
     * The application context
     */
    private Context context;

    /**
     * The account id where this style applies.
     */
    private long accountId;

    /**
     * The package name of the application to whom the style applies.
     */
    private String packageName;

    /**
     * The mime type of the style definition
     */
    private String mimeType;

    /**
     * The template Id to which the style would be displayed
     */
    private int templateId;

    /**
     * Default constructor. Used to establish the context
     *
     * @param context    The Android application {@link Context}
     * @param accountId  The account id.
     * @param pkgName    The package name of the application the style is associated with
     * @param mimeType   The mime type of the style definition
     * @param templateId The template id that the style is associated with
     */
    DeleteStyleCommand(Context context, long accountId, String pkgName, String mimeType, int templateId) {
        this.context = context;
        this.accountId = accountId;
        this.packageName = pkgName;
        this.mimeType = mimeType;
        this.templateId = templateId;
    }

    /**
     * Builds the {@link ContentProviderOperation} for the delete
     *
     * @return the delete operation
     */
    final ContentProviderOperation buildOperation() {
        // Delete all styles with the specified template for the account id and
        // package name.
        final String[] selectionArgs = {String.valueOf(this.accountId), this.mimeType, String.valueOf(this.templateId), String.valueOf(this.packageName)};

        // String.valueOf turns a null package name into the text "null", which then matches only
        // rows holding that text, never NULL rows. Ids are bound as text, and the integer column
        // affinity converts them back for the comparison.
        return ContentProviderOperation.newDelete(RegistryContract.StyleUris.CONTENT_URI)
                .withSelection("account_id = ? AND mime_type = ? AND "
                        + "template_id = ? AND package_name = ?", selectionArgs)
                .build();
    }

    /**
     * Creates a delete command configured with the account id, package name, mime type and
     * template id of the style
     *
     * @param context    The application {@link Context}
     * @param accountId  The account id where the style is defined
     * @param pkgName    The application package name to whom the style applies
     * @param mimeType   The mime type of the style definition
     * @param templateId The template id that the style is associated with
     * @return the new command
     */
    public static DeleteStyleCommand create(Context context, long accountId, String pkgName, String mimeType, int templateId) {
        return new DeleteStyleCommand(context, accountId, pkgName, mimeType, templateId);
    }

    /**
     * Delete the styles associated with a specified mimetype, template and source account.
     *
     * @return the result of the delete, or null if it was not applied. The result also includes
     * the number of rows deleted from the content provider
     */
    public ContentProviderResult commit() {
        // Apply the delete operation
        final ContentResolver resolver = context.getContentResolver();

        // The client is released in finally whatever happens below.
        final ContentProviderClient client = resolver.acquireContentProviderClient(RegistryContract.StyleUris.CONTENT_URI);
        final ContentProviderOperation operation = buildOperation();
        ContentProviderResult result = null;

        try {
            if (operation != null && client != null) {
                try {
                    // getLocalContentProvider is non-null only when the provider runs in this
                    // process. Otherwise nothing is applied and null is returned.
                    final ContentProvider provider = client.getLocalContentProvider();

                    if (provider != null) {
                        // Back-references are null and the index is 0 because a lone operation has
                        // no earlier results to refer to.
                        result = operation.apply(provider, null, 0);
                    }
                } catch (OperationApplicationException e) {
                    // Only OperationApplicationException is caught here; the result stays null.
                    Logger2.error("LID_Reg", e, e.getMessage());
                }
            } else {
                Logger2.warn("LID_Reg", "commit did not occur");
            }
        } finally {
            if (client != null) {
                client.release();
            }
        }

        return result;
    }
}
