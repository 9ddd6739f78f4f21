/*
 * Adds S/MIME clear-signing flags to the certificate list base, and loads and stores the S/MIME
 * columns of the settings row. The cursor constructor runs initDefaults, which sets both
 * clear-sign flags to true. It then runs loadFromCursor, which copies the present columns from the
 * first row and applies them. toValues writes five of those columns back.
 */
package app.securesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.garrobex.security.secureemail.constants.EncodingType;

public class SmimeSettings extends CertificateListBase {
    public boolean clearSignPossible;
    public boolean sendClearSigned;

    @Override
    protected void initDefaults() {
        super.initDefaults();
        this.sendClearSigned = true;
        this.clearSignPossible = true;
    }

    @Override
    void loadFromCursor(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        if (cursor != null && cursor.moveToFirst()) {
            DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "smime_enabled");
            DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "smime_forced");
            DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "smime_send_clear_sign");
            DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "smime_clear_sign_possible");
            DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "smime_warn_key_problems");
            DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "smime_signing_key");
            DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "smime_encryption_key");
        }
        applyValues(contentValues);
    }

    public EncodingType getEncodingType() {
        return EncodingType.SMIME;
    }

    /**
     * Applies only present keys. The enabled, forced and warn-key columns go to the base class's
     * loading, loaded and enabled fields.
     */
    void applyValues(ContentValues contentValues) {
        if (contentValues.containsKey("smime_enabled")) {
            this.loading = contentValues.getAsBoolean("smime_enabled").booleanValue();
        }
        if (contentValues.containsKey("smime_forced")) {
            this.loaded = contentValues.getAsBoolean("smime_forced").booleanValue();
        }
        if (contentValues.containsKey("smime_send_clear_sign")) {
            this.sendClearSigned = contentValues.getAsBoolean("smime_send_clear_sign").booleanValue();
        }
        if (contentValues.containsKey("smime_clear_sign_possible")) {
            this.clearSignPossible = contentValues.getAsBoolean("smime_clear_sign_possible").booleanValue();
        }
        if (contentValues.containsKey("smime_warn_key_problems")) {
            this.enabled = contentValues.getAsBoolean("smime_warn_key_problems").booleanValue();
        }
        if (contentValues.containsKey("smime_signing_key")) {
            this.selectedSigningId = contentValues.getAsString("smime_signing_key");
        }
        if (contentValues.containsKey("smime_encryption_key")) {
            this.selectedEncryptionId = contentValues.getAsString("smime_encryption_key");
        }
    }

    /**
     * Writes the enabled, clear-send and warn-key flags and both key ids; smime_forced and
     * smime_clear_sign_possible are not written.
     */
    protected ContentValues toValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("smime_enabled", Boolean.valueOf(this.loading));
        contentValues.put("smime_send_clear_sign", Boolean.valueOf(this.sendClearSigned));
        contentValues.put("smime_warn_key_problems", Boolean.valueOf(this.enabled));
        contentValues.put("smime_signing_key", this.selectedSigningId);
        contentValues.put("smime_encryption_key", this.selectedEncryptionId);
        return contentValues;
    }

    public SmimeSettings(Cursor cursor, Context context) {
        super(cursor, context);
    }
}
