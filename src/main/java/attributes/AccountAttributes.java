package attributes;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.garrobex.message.service.AccountAttributeValue;

import java.util.HashMap;
import java.util.List;

/**
 * Reads and writes the attributes (name, value) that an account keeps per PIM type in the
 * account provider.
 */
public final class AccountAttributes {
    private final Context context;

    private AccountAttributes(Context context) {
        this.context = context;
    }

    public static AccountAttributes getInstance(Context context) {
        return new AccountAttributes(context.getApplicationContext());
    }

    /** The account's attributes of one PIM type, by name. */
    public HashMap<String, AccountAttributeValue> getAttributes(String pimType, long accountKey) {
        HashMap<String, AccountAttributeValue> byName = new HashMap<>();
        for (AccountAttributeValue value : AccountAttributeValue.findAllByAccountKey(context, accountKey, pimType)) {
            byName.put(value.name, value);
        }
        return byName;
    }

    public static void update(Context context, long accountKey, AccountAttributeValue value) {
        value.accountKey = accountKey;
        value.update(context);
    }

    /** Writes each of the values back under the account. */
    public static void save(Context context, long accountKey, List<AccountAttributeValue> values) {
        for (AccountAttributeValue value : values) {
            update(context, accountKey, value);
        }
    }

    /** The device owner's name from the contacts profile (as the setup names screen reads it), or null. */
    public String getUserName() {
        try (Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                new String[] {ContactsContract.Profile.DISPLAY_NAME}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
