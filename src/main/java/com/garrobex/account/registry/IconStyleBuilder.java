package com.garrobex.account.registry;

import android.content.ContentValues;
import android.content.Context;

/**
 * Builds an icon style row whose image is a resource id or name looked up inside package_name.
 */
public class IconStyleBuilder extends StyleBuilder {

    /**
     * Returns an instance of an icon style builder
     */
    IconStyleBuilder(Context context, long accountId, String appId, String mimetype, int template) {
        // The superclass takes no package, so appId is stored as the package name here.
        super(context, accountId, mimetype, StyleType.Icon, template);
        this.packageName = appId;
        itemState = -1L;
    }

    /**
     * Fill out content values
     */
    @Override
    protected void fillValues(final ContentValues values) {
        // Empty names are rejected as well, despite what the message says.
        if (packageName == null || packageName.isEmpty()) {
            throw new IllegalArgumentException("Package name cannot be null");
        }

        values.put("package_name", packageName);
        values.put("element_resource_id", resourceId);

        values.put("element_resource_name", resourceName);
    }

    /**
     * Overridden only to narrow the return type so calls can be chained.
     */
    @Override
    public IconStyleBuilder setTemplateId(int templateId) {
        super.setTemplateId(templateId);
        return this;
    }

    @Override
    public IconStyleBuilder setMimeType(String mimeType) {
        super.setMimeType(mimeType);
        return this;
    }

    public IconStyleBuilder setElementPosition(int elementPosition) {
        super.applyElementPosition(elementPosition);
        return this;
    }

    /**
     * Sets the item state flags the icon is shown for.
     */
    public IconStyleBuilder setFlags(long itemState) {
        this.itemState = itemState;
        return this;
    }

    public IconStyleBuilder setAccountId(long accountId) {
        super.applyAccountId(accountId);
        return this;
    }

    /**
     * Sets style resource Id that is defined in {@code packageName}
     *
     * @param styleResourceId the resource id of the style
     * @return {@link IconStyleBuilder}
     */
    public IconStyleBuilder setStyleResourceId(int styleResourceId) {
        super.applyStyleResourceId(styleResourceId);
        return this;
    }

    /**
     * Sets base package name that contains resource ids
     *
     * @param packageName the package that holds the resources
     *
     * @return {@link IconStyleBuilder}
     */
    public IconStyleBuilder setPackageName(String packageName) {
        super.applyPackageName(packageName);
        return this;
    }
}
