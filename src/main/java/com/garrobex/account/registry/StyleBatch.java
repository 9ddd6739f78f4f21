package com.garrobex.account.registry;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteException;
import android.os.RemoteException;

import app.common.Logger2;

import java.util.ArrayList;

/**
 * Collects an optional delete and any number of icon and text style inserts for one account,
 * package, mime type and template. All of them are sent in a single applyBatch call.
 */
public final class StyleBatch {
    /**
     * The application's context
     */
    private Context context;

    /**
     * The account's Id where the style is applicable.
     */
    private long accountId;

    /**
     * The package name of the application to whom the style applies
     */
    private String packageName;

    /**
     * The mime type the style pertains to
     */
    private String mimeType;

    /**
     * An Id the styles pertains to
     */
    private int templateId;

    /**
     * A list of the style values associated with the operation to be batch applied
     */
    private ArrayList<IconStyleBuilder> iconStyles;

    /**
     * A list of the text styles associated with the operation to be batched
     */
    private ArrayList<TextStyleBuilder> textStyles;

    /**
     * Delete style command
     */
    private DeleteStyleCommand deleteCommand;

    /**
     * Default constructor. Used to establish the context
     *
     * @param context         The Android application {@link Context}
     * @param accountid       The account id.
     * @param packageName     The package name of the application the style is associated with
     * @param mimeType        The mime type of the style definition
     * @param templateId      The template id that the style is associated with
     * @param createDeleteCmd <code>true</code> if {@link DeleteStyleCommand} instance should be
     *                        created
     */
    StyleBatch(Context context, long accountid, String packageName, String mimeType, int templateId, boolean createDeleteCmd) {
        this.context = context;
        this.accountId = accountid;
        this.packageName = packageName;
        this.mimeType = mimeType;
        this.templateId = templateId;
        this.iconStyles = new ArrayList<>();
        this.textStyles = new ArrayList<>();

        // Without the delete, existing styles stay and the new ones are added beside them.
        if (createDeleteCmd) {
            // Create delete command
            deleteCommand = DeleteStyleCommand.create(context, accountid, packageName, mimeType, templateId);
        }
    }

    /**
     * To get a reference to a style batch that can be used to add, modify and commit a specified
     * style.
     *
     * @param context    The application's {@link Context}
     * @param accountId  The access account id.
     * @param packageName The package name to whom the style applies
     * @param mimeType   The mime type the style pertains to
     * @param templateId An Id the styles pertains to
     *
     * @return a batch without a delete command
     */
    public static StyleBatch createDefault(Context context, long accountId, String packageName, String mimeType, int templateId) {
        // No delete command, so styles already registered for this combination are kept.
        return StyleBatch.create(context, accountId, packageName, mimeType, templateId, false);
    }

    /**
     * To get a reference to a style batch that can be used to delete, add and commit a specified
     * style.
     *
     * @param context    The application's {@link Context}
     * @param accountId  The access account id.
     * @param packageName The package name to whom the style applies
     * @param mimeType   The mime type the style pertains to
     * @param templateId An Id the styles pertains to
     *
     * @return the new batch
     */
    public static StyleBatch create(Context context, long accountId, String packageName, String mimeType, int templateId, boolean createDeleteCmd) {
        return new StyleBatch(context, accountId, packageName, mimeType, templateId, createDeleteCmd);
    }

    /**
     * Adds an instance of icon style to the list of those to be batched.
     *
     * @return An {@link IconStyleBuilder} reference used to define attributes of this style
     */
    public IconStyleBuilder addIconStyle() {
        // The builder is kept in the list and only built in apply, so setters called after adding
        // still take effect.
        IconStyleBuilder iconStyle = new IconStyleBuilder(context, accountId, packageName, mimeType, templateId);
        iconStyles.add(iconStyle);

        return iconStyle;
    }

    /**
     * Adds an instance of text style to the list of those to be batched
     *
     * @return An {@link TextStyleBuilder} reference used to define attributes of this style
     */
    public TextStyleBuilder addTextStyle() {
        TextStyleBuilder textStyle = new TextStyleBuilder(context, accountId, packageName, mimeType, templateId);
        textStyles.add(textStyle);

        return textStyle;
    }

    /**
     * Applies the operations specified in this batch. There are three operations that could
     * potentially occur:
     * <ul>
     * <li>Delete existing styles that are defined for this source and template combination
     * <li>Create new icon styles that have been defined using {@link #addIconStyle()}
     * <li>Add the text styles defined from {@link #addTextStyle()}
     * </ul>
     *
     * @return An array of {@link ContentProviderResult} containing the results of applying the
     * specified changes
     */
    public ContentProviderResult[] apply() {
        // Apply the batch of operations
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(countOperations());
        ContentProviderResult[] result = null;

        // The delete goes first because it matches the same account, mime type, template and
        // package as the new rows; run later, it would remove them too. Results follow this order:
        // the delete at index 0 when present, then icons, then texts.
        if (deleteCommand != null) {
            operations.add(deleteCommand.buildOperation());
        }

        for (IconStyleBuilder iconStyle : iconStyles) {
            operations.add(iconStyle.build());
        }

        for (TextStyleBuilder textStyle : textStyles) {
            operations.add(textStyle.build());
        }

        try {
            // Every operation goes to the registry authority as one batch.
            result = context.getContentResolver().applyBatch(RegistryContract.AUTHORITY, operations);
        } catch (RemoteException | SQLiteException | OperationApplicationException e) {
            // There was a problem applying the batch insert, log the error.
            Logger2.error("LID_Reg", e, "applyBatch for icon and text styles failed: " + e.toString());
        }

        // On any caught failure the error is logged and null is returned, so callers must check
        // for null.
        return result;
    }

    /**
     * Returns the number of operations contained within this batch in order to know how many result
     * objects to expect
     *
     * @return The numbber of results from this batch
     */
    public int countOperations() {
        // For example, a delete, two icon styles and one text style give 1 + 2 + 1 = 4 results.
        return (deleteCommand != null ? 1 : 0) + (iconStyles != null ? iconStyles.size() : 0) + (textStyles != null ? textStyles.size() : 0);
    }
}
