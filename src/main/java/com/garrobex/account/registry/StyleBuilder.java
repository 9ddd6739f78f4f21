package com.garrobex.account.registry;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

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

    /**
     * The name of the resource in package_name, as "type/name" (for example
     * "drawable/social_ic_attachment"), so the style can be found again after the ids of the
     * package change.
     */
    protected void applyPackageName(String resourceName) {
        this.resourceName = resourceName;
    }

    protected void applyStyleResourceId(int styleResourceId) {
        resourceId = styleResourceId;
    }

    /**
     * @return the insert of the style row into the registry
     */
    ContentProviderOperation build() {
        final ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("mime_type", mimeType);
        values.put("template_id", templateId);
        values.put("package_name", packageName);
        values.put("element_type", styleType.getIndex());
        values.put("element_position", elementPosition);
        values.put("item_state", itemState);
        values.put("element_description_resource_id", descriptionResourceId);
        fillValues(values);
        return ContentProviderOperation.newInsert(RegistryContract.StyleUris.CONTENT_URI).withValues(values).build();
    }
}
