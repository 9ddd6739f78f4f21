package sync.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;

import com.garrobex.dav.provider.contract.ProviderRecord;

import crypto.SecretStore;

/**
 * Encrypts DAV account passwords for storage in the account manager.
 */
public final class PasswordCrypto {

    /**
     * Returns the password in SecretStore's encrypted form.
     */
    public static String encrypt(Context context, String password) {
        return new SecretStore(context).encryptValue(password);
    }

    /**
     * Returns the password the account manager keeps for the account, decrypted when its
     * "encrypted_password" user data says it was stored encrypted.
     */
    public static String getPassword(Context context, Account account) {
        AccountManager accountManager = AccountManager.get(context);
        String password = accountManager.getPassword(account);
        if (password != null && Boolean.parseBoolean(accountManager.getUserData(account, "encrypted_password"))) {
            return new SecretStore(context).readValue(password);
        }
        return password;
    }

    /**
     * Returns the DAV account row of the Android account (same address and type), or null.
     */
    public static com.garrobex.dav.provider.contract.Account findDavAccount(Account account, Context context) {
        try (Cursor cursor = context.getContentResolver().query(
                com.garrobex.dav.provider.contract.Account.ACCOUNT_URI,
                com.garrobex.dav.provider.contract.Account.PROJECTION, "emailAddress=? AND type=?",
                new String[] {account.name, account.type}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ProviderRecord.fromCursor(cursor, com.garrobex.dav.provider.contract.Account.class);
            }
        }
        return null;
    }
}
