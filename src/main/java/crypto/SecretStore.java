/*
 * Reads stored values by picking a decoder from their form, encrypts new values, and keeps a
 * shared retry counter for each key. Values starting with '$' go to PasswordCipher and all others
 * to PimCrypt, while encryption always uses PasswordCipher. Both helpers are created on first use.
 * The counts sit in a static map, so every instance sees the same numbers.
 */
package crypto;

import android.content.Context;

import app.common.Logger2;

import java.security.GeneralSecurityException;
import java.util.HashMap;

import lombok.SneakyThrows;

/**
 * Converts stored values from and to their encrypted form and keeps retry counts per key.
 */
public class SecretStore
{
	private PimCrypt plainStore = null;
	private PasswordCipher cipher = null;
	private final Context context;
	/**
	 * Guarded by the synchronized static methods; an absent key counts as zero retries.
	 */
	private static HashMap<String,Integer> retryCounts = new HashMap<>(5);

	public SecretStore(Context context) {
		this.context = context;
	}

	@SneakyThrows
	private PimCrypt getPlainStore() {
		if (plainStore == null) {
			plainStore = new PimCrypt(context);
		}
		return plainStore;
	}

	private PasswordCipher getCipher() {
		if (cipher == null) {
			cipher = new PasswordCipher();
		}
		return cipher;
	}

	public static synchronized int getRetries(String key)
	{
		if (retryCounts.containsKey(key))
		{
			return retryCounts.get(key);
		}
		return 0;
	}

	public static synchronized void incrementRetries(String key)
	{
		if (retryCounts.containsKey(key))
		{
			int count = retryCounts.get(key) + 1;
			Logger2.verbose(Logger2.TAG, "incrementRetries[%s]=%d", key, count);
			retryCounts.put(key, count);
		} else {
			Logger2.verbose(Logger2.TAG, "incrementRetries[%s]=%d", key, 1);
			// The first increment for a key starts it at 1, and after resetRetries removes the
			// entry, counting starts again at 1.
			retryCounts.put(key, 1);
		}
	}

	public static synchronized void resetRetries(String key)
	{
		if (retryCounts.containsKey(key)) {
			Logger2.verbose(Logger2.TAG, "resetRetries[%s]", key);
			retryCounts.remove(key);
		}
	}

	@SneakyThrows
	public String readValue(String value) {
		// PasswordCipher's "$version$iv$data" format opens with '$'; any other string is handed to
		// PimCrypt.
		if (!value.startsWith("$")) {
			return getPlainStore().decrypt(value);
		}
		return getCipher().decrypt(value);
	}

	public String encryptValue(String value) {
		return getCipher().encrypt(value);
	}

	static class CryptoException extends GeneralSecurityException
	{
		CryptoException(String msg, Throwable inner) {
			super(msg, inner);
		}

		CryptoException(String msg) {
			super(msg);
		}
	}
}
