package attributes;

import android.content.Context;

import com.garrobex.message.service.AccountAttributeValue;

import java.util.HashMap;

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
}
