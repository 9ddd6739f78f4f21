package com.garrobex.account.registry;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import app.common.Logger2;

/**
 * Base of the builders of one DecorMapping row: the account, mime type and template the style
 * belongs to, the type and position of its element, and what the subclass fills in.
 */
public abstract class StyleBuilder {

    protected final Context context;
    protected long accountId;
    protected String mimeType;
    protected final StyleType styleType;
    protected int templateId;

    protected String packageName;
    protected long itemState;
    protected int elementPosition;
    protected int resourceId;
    protected String resourceName;
    protected int descriptionResourceId;

    StyleBuilder(Context context, long accountId, String mimeType, StyleType styleType, int templateId) {
        this.context = context;
        this.accountId = accountId;
        this.mimeType = mimeType;
        this.styleType = styleType;
        this.templateId = templateId;
    }

    /**
     * Puts the columns of the subclass.
     */
    protected abstract void fillValues(ContentValues values);

    public StyleBuilder setTemplateId(int templateId) {
        this.templateId = templateId;
        return this;
    }

    public StyleBuilder setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    protected void applyElementPosition(int elementPosition) {
        this.elementPosition = elementPosition;
    }

    protected void applyAccountId(long accountId) {
        this.accountId = accountId;
    }

    protected void applyPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Keeps the resource id with its name in packageName, so the style can be found again after
     * the ids of the package change.
     */
    protected void applyStyleResourceId(int styleResourceId) {
        resourceId = styleResourceId;
        try {
            final Resources resources = packageName == null || packageName.equals(context.getPackageName())
                    ? context.getResources()
                    : context.getPackageManager().getResourcesForApplication(packageName);
            resourceName = resources.getResourceName(styleResourceId);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            Logger2.warn("LID_Reg", "No resource %d in %s", styleResourceId, packageName);
            resourceName = null;
        }
    }

    /**
     * @return the insert of the style row into the registry
     */
    ContentProviderOperation build() {
        final ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("mime_type", mimeType);
        values.put("template_id", templateId);
        values.put("element_type", styleType.getIndex());
        values.put("element_position", elementPosition);
        values.put("item_state", itemState);
        values.put("element_description_resource_id", descriptionResourceId);
        fillValues(values);
        return ContentProviderOperation.newInsert(RegistryContract.StyleUris.CONTENT_URI).withValues(values).build();
    }
}
