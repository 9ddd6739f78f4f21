/*
 * Encrypts secret strings with an AES-256/GCM key kept in the AndroidKeyStore, and decrypts them
 * again. encrypt pads the UTF-8 bytes to at least 64 bytes and authenticates the format version
 * byte as additional data. It then joins version, IV and ciphertext into "$version$iv$data".
 * decrypt splits that string, checks the version, decrypts and strips the trailing NUL padding.
 * KeyStoreHelper loads the keystore once per helper, fetches the key under one alias and generates
 * a fresh key when none can be read, and plaintext byte buffers are zero-filled once used.
 */
package crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.common.Logger2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import lombok.SneakyThrows;

public class PasswordCipher
{
	/**
	 * Format of encrypted values: $version$iv$data
	 * version - the format version as a decimal number.
	 * iv, data - Base64 (no padding, no wrap) encoded IV and AES/GCM ciphertext.
	 *     The secret key used for the value is stored in the AndroidKeyStore.
	 *
	 * Sensitive values shorter than 64 bytes are NUL-padded at the end
	 */
	private static final String TAG = "PIMCrypt";
	/**
	 * Every value shares this one keystore alias, so once the key under it is replaced, earlier
	 * ciphertexts fail decrypt's tag check.
	 */
	private static final String KEY_ALIAS = "com.garrobex.pimbase.provider.utilities.PIMCrypt2";
	/**
	 * Written into each value and bound to it as GCM additional data; parseVersion accepts no
	 * other number.
	 */
	private static final int VERSION = 2;
	private static final String ENCRYPTED_FORMAT = "$%d$%s$%s";
	/**
	 * Any plaintext of at most 64 bytes is padded to exactly 64, so all such values give
	 * ciphertexts of the same length.
	 */
	private static final int MIN_ENCRYPTION_LENGTH = 64;
	private final KeyStoreHelper keyStore;

	public PasswordCipher() {
		this(new KeyStoreHelper());
	}

	PasswordCipher(KeyStoreHelper keyStore) {
		this.keyStore = keyStore;
	}

	private void wipe(byte[] array) {
		if (array != null) {
			Arrays.fill(array, (byte)0);
		}
	}
	/**
	 * Example: a 3-byte value becomes 64 bytes whose last 61 are zero, and the original array is
	 * wiped because the copy replaces it. Values of 64 bytes or more are returned unchanged.
	 */
	private byte[] padTo64(byte[] value) {
		if (value.length < MIN_ENCRYPTION_LENGTH) {
			byte[] newValue = Arrays.copyOf(value, MIN_ENCRYPTION_LENGTH);
			wipe(value);
			return newValue;
		}
		return value;
	}

	/**
	 * Undoes padTo64 by cutting all trailing zero bytes. For 64 bytes with 3 leading non-zero
	 * bytes, the scan stops at i = 2, and i++ gives a 3-byte copy. Sixty-four zero bytes end at i
	 * = -1 and give an empty array.
	 */
	private byte[] trimZeros(byte[] value) {
		if (value[value.length - 1] == 0) {
			int i;
			for (i = value.length - 1; i >= 0 && value[i] == 0; i--);
			// i now points to the index of the last non-zero byte or -1.
			// Let's set i to be the last byte part of our value.
			i++;
			byte[] newValue = Arrays.copyOf(value, i);
			wipe(value);
			return newValue;
		}
		return value;
	}

	@SneakyThrows
	public String decrypt(String password) {
		// Limit 4 keeps any further '$' inside the data part; "$2$iv$data" splits into "", "2",
		// "iv" and "data", the empty first part coming from the leading '$'.
		String[] parts = password.split("\\$", 4);
		if (parts.length != 4) {
			Logger2.warn(TAG, "Unrecoverable password: invalid format");
			throw new SecretStore.CryptoException("invalid format");
		}
		final byte version = parseVersion(parts[1]);
		byte[] iv, codeText;
		try {
			iv = Base64.decode(parts[2], Base64.NO_PADDING | Base64.NO_WRAP);
			codeText = Base64.decode(parts[3], Base64.NO_PADDING | Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			Logger2.warn(TAG, "Unrecoverable password: invalid Base64");
			throw new SecretStore.CryptoException("invalid base64");
		}

		// false: a keystore error while reading the key propagates instead of causing key
		// replacement, but a missing key still makes getOrCreateKey generate one.
		SecretKey secret = keyStore.getOrCreateKey(KEY_ALIAS, false);
		Cipher aes = Cipher
			.getInstance("AES/GCM/NoPadding");
		// The tag length is 128 bits, and the IV is the one stored in the value itself.
		aes.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, iv));
		// The version byte must be fed as AAD exactly as encrypt did, otherwise doFinal fails the
		// tag check.
		aes.updateAAD(new byte[] {version});

		byte[] decoded = null;
		try {
			decoded = aes.doFinal(codeText);
			decoded = trimZeros(decoded);
			return new String(decoded, StandardCharsets.UTF_8);
		} catch (AEADBadTagException e) {
			Logger2.warn(TAG, "Unrecoverable password: invalid tag");
			throw new SecretStore.CryptoException("invalid tag", e);
		} finally {
			// Runs on success and failure alike; the returned String is already built before the
			// buffer is zero-filled.
			wipe(decoded);
		}
	}

	/**
	 * Encrypts a value into the "$version$iv$data" format.
	 */
	@SneakyThrows
	public String encrypt(String rawPassword) {
		// true: a key that cannot be read is logged and replaced by a new one instead of failing
		// the encryption.
		SecretKey secret = keyStore.getOrCreateKey(KEY_ALIAS, true);
		Cipher aes = Cipher
			.getInstance("AES/GCM/NoPadding");
		// No IV is passed, so the cipher picks one; getIV reads it back for the output string.
		aes.init(Cipher.ENCRYPT_MODE, secret);
		aes.updateAAD(new byte[] {VERSION});


		// A null input is encrypted as an empty string; padding makes that 64 zero bytes, which
		// decrypt trims back to "".
		if (rawPassword == null) {
			Logger2.debug(TAG, "Unexpected null for encryption.");
			rawPassword = "";
		}

		byte[] withPadding = padTo64(rawPassword.getBytes(StandardCharsets.UTF_8));
		byte[] encodedData;
		try {
			encodedData = aes.doFinal(withPadding);
		} finally {
			// Wipe the padded (but raw) password.
			wipe(withPadding);
		}
		return String.format(Locale.US, ENCRYPTED_FORMAT,
			VERSION,
			Base64.encodeToString(aes.getIV(), Base64.NO_PADDING | Base64.NO_WRAP),
			Base64.encodeToString(encodedData, Base64.NO_PADDING | Base64.NO_WRAP));
	}

	@SneakyThrows
	private byte parseVersion(String version)
	{
		try
		{
			// A non-numeric or out-of-range version such as "300" throws NumberFormatException and
			// ends in the same CryptoException as a wrong number.
			byte versionValue = Byte.parseByte(version);
			if (versionValue == VERSION)
			{
				return versionValue;
			}
		} catch (NumberFormatException e)
		{
			Logger2.error(TAG, e, "Can't parse version info");
		}
		Logger2.warn(TAG, "Unrecoverable password: invalid version");
		throw new SecretStore.CryptoException("invalid version");
	}



	static class KeyStoreHelper {
		/**
		 * Static, so the check-delete-generate sequence is serialized across all helper instances.
		 */
		private final static Object lock = new Object();
		private KeyStore store = null;

		@SneakyThrows
		SecretKey generateKey(String keyName) {
			KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.setKeySize(256)
				.build();
			KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			keyGen.init(spec);
			return keyGen.generateKey();
		}

		@SneakyThrows
		KeyStore getKeyStore() {
			// Loaded once and then cached in this helper; load(null) opens the AndroidKeyStore,
			// which needs no stream or password.
			if (store == null) {
				KeyStore ks = KeyStore.getInstance("AndroidKeyStore");

				try
				{
					ks.load(null);
				} catch (IOException e)
				{
					throw new GeneralSecurityException("Unable to load the AndroidKeyStore", e);
				}
				store = ks;
			}
			return store;
		}

		@SneakyThrows
		public SecretKey getOrCreateKey(String alias, boolean checkBeforeDelete) {
			final KeyStore keyStore = getKeyStore();
			SecretKey secretKey = fetchKey(keyStore, alias, checkBeforeDelete);
			if (secretKey != null) {
				Logger2.debug(TAG, "Returning existing crypto key");
				return secretKey;
			}
			Logger2.warn(TAG, "No crypto key generated yet, or the wrong type.");
			// The first fetch ran outside the lock, so the alias is checked again inside it, and a
			// key stored meanwhile by another thread is returned rather than replaced.
			synchronized (lock) {
				if (keyStore.containsAlias(alias)) {
					// A key exists under the alias: try to read it once more, otherwise delete it.
					secretKey = fetchKey(keyStore, alias, checkBeforeDelete);
					if (secretKey != null) {
						return secretKey;
					}
					// Reached only when the entry exists but cannot be read or is not a SecretKey.
					keyStore.deleteEntry(alias);
				}
				generateKey(alias);
				// false: a key that was just generated but still cannot be read is an error, not a
				// reason to replace it again.
				secretKey = fetchKey(keyStore, alias, false);
				if (secretKey == null) {
					throw new GeneralSecurityException("Couldn't generate and get key back");
				}
			}
			return secretKey;
		}

		@SneakyThrows
		SecretKey fetchKey(KeyStore keyStore, String alias, boolean checkBeforeDelete)
		{
			Key k;
			try
			{
				// AndroidKeyStore entries take no password, hence null; getKey returns null for an
				// unknown alias.
				k = keyStore.getKey(alias, null);
			} catch (GeneralSecurityException e) {
				if (!checkBeforeDelete) {
					throw e;
				}
				Logger2.warn(TAG, e, "Unable to recover key while encrypting.");
				// Return null so that the caller replaces the key.
				return null;
			}
			if (k == null) {
				return null;
			}
			if (!(k instanceof SecretKey))
			{
				Logger2.warn(TAG, "Stored key was of unexpected class %s", k.getClass());
				return null;
			}
			return (SecretKey) k;
		}
	}
}
