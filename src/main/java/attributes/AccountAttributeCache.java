package attributes;

import android.content.Context;

import com.garrobex.message.service.AccountAttributeValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the attributes of an account in one namespace (such as "tracking") from the account
 * provider, by name.
 */
public final class AccountAttributeCache {
    private static AccountAttributeCache instance;

    private final Context context;

    private AccountAttributeCache(Context context) {
        this.context = context;
    }

    public static synchronized AccountAttributeCache getInstance(Context context) {
        if (instance == null) {
            instance = new AccountAttributeCache(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public Map<String, AccountAttributeValue> getAttributes(String namespace, long accountId) {
        Map<String, AccountAttributeValue> attributes = new HashMap<>();
        for (AccountAttributeValue value
                : AccountAttributeValue.findAllByAccountKey(context, accountId, namespace)) {
            attributes.put(value.name, value);
        }
        return attributes;
    }
}
