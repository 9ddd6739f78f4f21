package account;

import android.content.Context;

import attributes.AccountAttributes;

import com.garrobex.message.service.AccountAttributeValue;

import java.util.List;

/** Saves an account's attributes to the account provider. */
public final class AccountAttributeHelper {
    private AccountAttributeHelper() {
    }

    /** Stored attributes are updated in place; new ones are inserted for the account. */
    public static void saveAttributes(Context context, long accountKey, List<AccountAttributeValue> attributes) {
        for (AccountAttributeValue attribute : attributes) {
            if (attribute.rowId > 0) {
                AccountAttributes.update(context, accountKey, attribute);
            } else {
                attribute.accountKey = accountKey;
                attribute.insert(context);
            }
        }
    }
}
