/*
 * Loads an account's secure email settings row into public fields and writes them back as
 * ContentValues. The cursor's first row is copied into ContentValues and applied in a fixed order.
 * S/MIME forcing and the default encoding are applied before the allowed encodings are parsed,
 * because parsing drops signing encodings when no signing key is selected and may reset the
 * default. The S/MIME part lives in a SmimeSettings built from the same cursor, and toValues
 * merges its values with the account-level ones.
 */
package app.securesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.garrobex.security.secureemail.constants.Encoding;
import com.garrobex.security.secureemail.constants.HashAlgorithm;

import java.util.HashMap;

import kb.MailStringIds;

import org.json.JSONArray;
import org.json.JSONException;

public class SecureEmailSettings {
    public long accountId;
    /**
     * Maps Encoding.value() to a display label; the constructor fills it once with four entries.
     */
    public final HashMap<Integer, String> encodingNames = new HashMap<Integer, String>();
    public long accountRowId;
    /**
     * allowedEncodingNames and allowedEncodingValues are parallel to this array and are rebuilt
     * together by parseAllowedEncodings.
     */
    public Encoding[] allowedEncodings;
    public HashAlgorithm[] allowedHashAlgorithms;
    public CharSequence[] allowedEncodingNames;
    public CharSequence[] allowedEncodingValues;
    public HashAlgorithm chosenHashAlgorithm;
    public Encoding defaultEncoding;
    public boolean suggestDefaultEncoding;
    private Context context;
    /**
     * True once a cursor with at least one row has been read; an empty or null cursor leaves it
     * false.
     */
    public boolean loaded;
    public boolean smimeForced;
    public HashAlgorithm userHashAlgorithm;
    /**
     * Parallel arrays: value "0" pairs with the no label and "1" with the yes label.
     */
    public CharSequence[] yesNoLabels;
    public CharSequence[] yesNoValues;
    public SmimeSettings smime;

    /**
     * Reads only the first row and copies each column only if present. Absent columns leave their
     * keys out, so applyValues keeps the current field values. A null or empty cursor returns
     * empty values.
     */
    private ContentValues cursorToValues(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        if (!(cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst())) {
            this.loaded = true;
            DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "_id");
            DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "account_id");
            DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "default_encoding");
            DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "allowed_encodings");
            DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "suggest_default_encoding");
            DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "suggest_default_encoding_forced");
            DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "smime_forced");
            DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "user_selected_hash_algorithm");
            DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "allowed_hash_algorithms");
            DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "chosen_hash_algorithm");
        }
        return contentValues;
    }

    private void initEncodingNames() {
        this.encodingNames.put(Integer.valueOf(Encoding.PLAIN.value()), this.context.getResources().getString(MailStringIds.PLAIN_LABEL));
        this.encodingNames.put(Integer.valueOf(Encoding.SMIME_SIGN.value()), this.context.getResources().getString(MailStringIds.SMIME_SIGN_LABEL));
        this.encodingNames.put(Integer.valueOf(Encoding.SMIME_ENCRYPT.value()), this.context.getResources().getString(MailStringIds.SMIME_ENCRYPT_LABEL));
        this.encodingNames.put(Integer.valueOf(Encoding.SMIME_SIGN_ENCRYPT.value()), this.context.getResources().getString(MailStringIds.SMIME_SIGN_ENCRYPT_LABEL));
    }

    /**
     * Expects a JSON array of Encoding integers. Unless S/MIME is forced, it walks from the end so
     * a removal does not shift elements not yet visited. It drops SMIME_SIGN and
     * SMIME_SIGN_ENCRYPT when no signing key is selected, and a dropped default falls back to
     * PLAIN. Example: PLAIN, SMIME_SIGN, SMIME_ENCRYPT becomes PLAIN, SMIME_ENCRYPT. Requires
     * smime and defaultEncoding to be non-null.
     */
    private void parseAllowedEncodings(String str) {
        try {
            JSONArray jSONArray = new JSONArray(str);
            if (!this.smimeForced) {
                for (int length = jSONArray.length() - 1; length >= 0; length--) {
                    Encoding forInteger = Encoding.valueOf(jSONArray.getInt(length));
                    if ((Encoding.SMIME_SIGN.equals(forInteger) || Encoding.SMIME_SIGN_ENCRYPT.equals(forInteger)) && this.smime.selectedSigningId.isEmpty()) {
                        jSONArray.remove(length);
                        if (this.defaultEncoding.equals(forInteger)) {
                            this.defaultEncoding = Encoding.PLAIN;
                        }
                    }
                }
            }
            // Names and values are built from the filtered array; each value is the decimal string
            // of the encoding's integer.
            this.allowedEncodings = new Encoding[jSONArray.length()];
            for (int i = 0; i < jSONArray.length(); i++) {
                this.allowedEncodings[i] = Encoding.valueOf(jSONArray.getInt(i));
            }
            this.allowedEncodingNames = new CharSequence[this.allowedEncodings.length];
            this.allowedEncodingValues = new CharSequence[this.allowedEncodings.length];
            int i = 0;
            while (true) {
                Encoding[] encodings = this.allowedEncodings;
                if (i < encodings.length) {
                    this.allowedEncodingNames[i] = getEncodingName(encodings[i].value());
                    this.allowedEncodingValues[i] = Integer.toString(this.allowedEncodings[i].value());
                    i++;
                } else {
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same JSON integer array format; a string that is not a JSON array leaves
     * allowedHashAlgorithms as it was.
     */
    private void parseHashAlgorithms(String str) {
        try {
            JSONArray jSONArray = new JSONArray(str);
            this.allowedHashAlgorithms = new HashAlgorithm[jSONArray.length()];
            for (int i = 0; i < jSONArray.length(); i++) {
                this.allowedHashAlgorithms[i] = HashAlgorithm.valueOf(jSONArray.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When encodingParsed is true, default_encoding, suggest_default_encoding and
     * user_selected_hash_algorithm are skipped, keeping their current values. Every other present
     * key is applied. smime_forced and default_encoding are handled before allowed_encodings
     * because parseAllowedEncodings reads both.
     */
    private void applyValues(ContentValues value, boolean encodingParsed) {
        if (value.containsKey("_id")) {
            this.accountRowId = value.getAsLong("_id").longValue();
        }
        if (value.containsKey("smime_forced")) {
            this.smimeForced = value.getAsInteger("smime_forced").intValue() != 0;
        }
        if (value.containsKey("account_id")) {
            this.accountId = value.getAsLong("account_id").longValue();
        }
        if (value.containsKey("default_encoding") && !encodingParsed) {
            this.defaultEncoding = Encoding.valueOf(value.getAsInteger("default_encoding").intValue());
        }
        if (value.containsKey("allowed_encodings")) {
            parseAllowedEncodings(value.getAsString("allowed_encodings"));
        }
        if (value.containsKey("suggest_default_encoding") && !encodingParsed) {
            this.suggestDefaultEncoding = value.getAsBoolean("suggest_default_encoding").booleanValue();
        }
        if (value.containsKey("user_selected_hash_algorithm") && !encodingParsed) {
            this.userHashAlgorithm = HashAlgorithm.valueOf(value.getAsInteger("user_selected_hash_algorithm").intValue());
        }
        if (value.containsKey("allowed_hash_algorithms")) {
            parseHashAlgorithms(value.getAsString("allowed_hash_algorithms"));
        }
        if (value.containsKey("chosen_hash_algorithm")) {
            this.chosenHashAlgorithm = HashAlgorithm.valueOf(value.getAsInteger("chosen_hash_algorithm").intValue());
        }
    }

    /**
     * Returns null for any encoding value outside the four mapped ones.
     */
    public String getEncodingName(int encoding) {
        return this.encodingNames.get(encoding);
    }

    public SmimeSettings getSmime() {
        return this.smime;
    }

    /**
     * Returns the S/MIME loading flag, which SmimeSettings.applyValues sets from the smime_enabled
     * column; smime must be non-null.
     */
    public boolean isSmimeEnabled() {
        return this.smime.loading;
    }

    /**
     * z is passed to applyValues as encodingParsed.
     */
    public void loadValues(Cursor cursor, boolean z) {
        applyValues(cursorToValues(cursor), z);
    }

    /**
     * Applies every present key.
     */
    public void updateValues(ContentValues contentValues) {
        applyValues(contentValues, false);
    }

    public void updateFromCursor(Cursor cursor) {
        updateValues(cursorToValues(cursor));
    }

    /**
     * With z true, _id is left out. The allowed lists, smime_forced and chosenHashAlgorithm are
     * not written. Requires defaultEncoding, userHashAlgorithm and smime to be non-null; the
     * Context-only constructor leaves the last two null.
     */
    public ContentValues toValues(boolean z) {
        ContentValues contentValues = new ContentValues();
        if (!z) {
            contentValues.put("_id", this.accountRowId);
        }
        contentValues.put("account_id", this.accountId);
        contentValues.put("default_encoding", this.defaultEncoding.value());
        contentValues.put("suggest_default_encoding", this.suggestDefaultEncoding);
        contentValues.put("user_selected_hash_algorithm", this.userHashAlgorithm.value());
        contentValues.putAll(this.smime.toValues());
        return contentValues;
    }

    /**
     * Sets defaults and labels but not smime, which callers of this constructor must set before
     * using any method that reads it.
     */
    public SecureEmailSettings(Context context) {
        this.context = context;
        this.defaultEncoding = Encoding.PLAIN;
        this.suggestDefaultEncoding = true;
        this.smimeForced = false;
        this.yesNoValues = new CharSequence[]{"0", "1"};
        this.allowedEncodings = new Encoding[0];
        this.allowedEncodingNames = new CharSequence[0];
        this.allowedEncodingValues = new CharSequence[0];
        this.loaded = false;
        this.yesNoLabels = new CharSequence[]{context.getResources().getString(MailStringIds.NO_LABEL), this.context.getResources().getString(MailStringIds.YES_LABEL)};
        initEncodingNames();
    }

    /**
     * smime must exist before updateFromCursor, because parsing the allowed encodings reads its
     * signing id.
     */
    public SecureEmailSettings(Cursor cursor, Context context) {
        this(context);
        this.smime = new SmimeSettings(cursor, context);
        updateFromCursor(cursor);
    }
}
