package com.garrobex.account.registry;

import android.content.ContentValues;
import android.content.Context;

/**
 * styleBits keeps flags 1, 2 and 4 in the low 8 bits and the style value in bits 8 and up. -1
 * means nothing has been set yet.
 */
public final class TextStyleBuilder extends StyleBuilder {
    /**
     * Value defining the style being defined
     */
    private int styleBits;

    /**
     * Used to get a reference to a text style builder
     *
     * @param context   The application {@link Context}
     * @param accountId The account id to whom the style is associated.
     * @param appId     The application Id to whom the style applies
     * @param mimetype  The mime type the style is definded for
     * @param template  The Id of the template associated with the style
     */
    TextStyleBuilder(Context context, long accountId, String appId, String mimetype, int template) {
        super(context, accountId, mimetype, StyleType.TextStyle, template);
        this.packageName = appId;
        itemState = -1L;
        descriptionResourceId = -1;
        styleBits = -1;
    }

    /**
     * Checks to see if the value passed to the setValue is one of the accepted values (1, 2 or 4)
     *
     * @param flag The value determining the text style's attribute
     */
    private void checkStyleValue(int flag) {
        // Only a single flag is accepted, so a combination such as 3 must be added as 1 and 2
        // separately.
        if (!(flag == 1 ||
              flag == 4 ||
              flag == 2)) {
            throw new IllegalArgumentException("Wrong value");
        }
    }

    /**
     * Fill out the {@link ContentValues} object with what needs to be set in the data base
     *
     * @param values The values to be entered into the data base for the style being defined
     */
    @Override
    protected void fillValues(final ContentValues values) {
        // A builder on which neither addFlag nor setStyleValue was called cannot be stored.
        if (styleBits == -1) {
            throw new IllegalArgumentException("invalid style");
        }

        values.put("element_style", styleBits);
    }

    /**
     * Adds a style value to be set. Multiple attributes can be set. Once set subsequent attribute
     * can only be added but not removed.
     *
     * @param flag The value to be set for the text style being defined
     *
     * @return {@link TextStyleBuilder}
     */
    public TextStyleBuilder addFlag(int flag) {
        // The -1 sentinel becomes 0 first; otherwise every bit would already be set by the OR.
        if (styleBits == -1) {
            styleBits = 0;
        }

        checkStyleValue(flag);
        // This is the same as styleBits |= flag, since the masked bits are already present. For
        // example, addFlag(1) then addFlag(4) gives 5.
        styleBits |= ((styleBits & 0xFF) | flag);

        return this;
    }

    /**
     * Sets the value of the style being defined. Values outside 0..0xFFFFFF are ignored.
     * Multiple attributes can be set for the same style. Once set subsequent attributes
     * can only be added but not removed.
     *
     * @param styleValue The value of the style to be set
     *
     * @return {@link TextStyleBuilder}
     */
    public TextStyleBuilder setStyleValue(int styleValue) {
        if (styleBits == -1) {
            styleBits = 0;
        }

        if ((styleValue >= 0) && (styleValue <= 0x00FFFFFF)) {
            // Values are ORed, so a second call merges with the first rather than replacing it.
            // For example, setStyleValue(3) then addFlag(2) gives 0x302 = 770. The top value
            // 0xFFFFFF becomes 0xFFFFFF00, a negative int that still differs from -1.
            styleBits |= (styleValue << 8);
        }

        return this;
    }

    @Override
    public TextStyleBuilder setTemplateId(int templateId) {
        super.setTemplateId(templateId);
        return this;
    }

    @Override
    public TextStyleBuilder setMimeType(String mimeType) {
        super.setMimeType(mimeType);
        return this;
    }

    public TextStyleBuilder setElementPosition(int elementPosition) {
        super.applyElementPosition(elementPosition);
        return this;
    }

    public TextStyleBuilder setAccountId(long accountId) {
        super.applyAccountId(accountId);
        return this;
    }
}
