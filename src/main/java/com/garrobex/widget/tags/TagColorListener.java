/*
 * Callback that receives int color values for the primary, secondary, background, text and icon
 * roles.
 */
package com.garrobex.widget.tags;

public interface TagColorListener {
    void onPrimaryColor(int primary);

    void onSecondaryColor(int secondary);

    void onBackgroundColor(int background);

    void onTextColor(int textColor);

    void onIconColor(int iconColor);
}
