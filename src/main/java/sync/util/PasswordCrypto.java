package sync.util;

import android.content.Context;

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
}
