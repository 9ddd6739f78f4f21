package app.attributes;

import android.content.Context;

import com.garrobex.message.service.AccountAttributeValue;

import java.util.HashMap;

/**
 * Reads and writes the attributes stored for an account in the attribute table, one namespace
 * (pim type) at a time.
 */
public class AccountAttributeStore {
    private static AccountAttributeStore instance;

    private final Context context;

    private AccountAttributeStore(final Context context) {
        this.context = context;
    }

    public static synchronized AccountAttributeStore getInstance(final Context context) {
        if (instance == null) {
            instance = new AccountAttributeStore(context.getApplicationContext());
        }
        return instance;
    }

    /** The account's attributes of the namespace, by name. */
    public HashMap<String, AccountAttributeValue> getAttributes(final String namespace, final long accountId) {
        final HashMap<String, AccountAttributeValue> attributes = new HashMap<String, AccountAttributeValue>();
        for (final AccountAttributeValue value : AccountAttributeValue.findAllByAccountKey(this.context, accountId, namespace)) {
            attributes.put(value.name, value);
        }
        return attributes;
    }

    /** Updates a stored attribute, or stores a new one under the account. */
    public static void saveAttribute(final Context context, final long accountId, final AccountAttributeValue value) {
        value.accountKey = accountId;
        if (value.rowId > 0) {
            value.update(context);
        } else {
            value.insert(context);
        }
    }
}
