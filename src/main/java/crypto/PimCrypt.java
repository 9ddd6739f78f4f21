/*
 * Decrypts Base64 strings laid out as a 16-byte IV, a 32-byte HMAC-SHA256 mac, a separator, then
 * AES/CBC ciphertext, using one 256-bit AES key kept in the app-private file "sk". The constructor
 * loads that key, or generates and stores one when the file is missing or empty, so an instance
 * either holds its key before decrypt runs or was never built. decrypt splits the payload with
 * splitPayload, checks the mac against the ciphertext, and only then decrypts. The same key bytes
 * serve as both the AES key and the HMAC key.
 */
package crypto;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import app.common.Logger2;

import io.util.IOUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PimCrypt {
    private Context context;
    private SecretKeySpec secretKey;

    /**
     * The default-charset bytes of the decimal text "255"; splitPayload skips separator.length
     * bytes, so the layout follows whatever length this encodes to.
     */
    final static byte[] separator = Integer.toString(255).getBytes();

    public PimCrypt(final Context context) throws GeneralSecurityException {
        this.context = context;
        loadKey();
    }

    /**
     * Keys the HMAC with the AES key bytes; a missing algorithm or rejected key is logged and
     * rethrown as GeneralSecurityException.
     */
    private static byte[] computeMac(SecretKeySpec secretKey, byte[] data) throws GeneralSecurityException {
        try {
            final String ALGORITHM_HMACSHA256 = "HmacSHA256";

            Mac mac = Mac.getInstance(ALGORITHM_HMACSHA256);
            mac.init(secretKey);
            return mac.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            Logger2.error("PIMCrypt", "computeMac: Caught NoSuchAlgorithmException! " + e.toString());
            throw new GeneralSecurityException(String.format("Unable to compute mac: %s", e.getMessage()));
        } catch (InvalidKeyException e) {
            Logger2.error("PIMCrypt", "computeMac: Caught InvalidKeyException! " + e.toString());
            throw new GeneralSecurityException(String.format("Unable to compute mac: %s", e.getMessage()));
        }
    }

    /**
     * Uses a single read of at most 32 bytes; a result of 0 or -1 (an empty file) or a missing
     * file leads to createKey, and any other IOException becomes GeneralSecurityException.
     */
    private void loadKey() throws GeneralSecurityException {
        final byte[] key = new byte[32]; //(256/8)
        FileInputStream fis = null;

        try {
            fis = context.openFileInput("sk");
            int bytesRead = fis.read(key, 0, key.length);
            if (bytesRead <= 0) {
                // Closed and nulled before createKey rewrites the file, so the finally block does
                // not close it a second time.
                fis.close();
                fis = null;
                createKey();
            } else {
                secretKey = new SecretKeySpec(key, "AES");
            }
        } catch (FileNotFoundException e) {
            createKey();
        } catch (IOException e) {
            throw new GeneralSecurityException("Failed to read secret key: " + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Writes the raw key to "sk" in private mode, replacing earlier content, and sets secretKey
     * only after the write, so a failed write throws and leaves secretKey unset.
     */
    private void createKey() throws GeneralSecurityException {
        SecureRandom random = new SecureRandom();

        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(256, random);
        byte[] keyBytes = keyGen.generateKey().getEncoded();

        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("sk", Context.MODE_PRIVATE);
            fos.write(keyBytes, 0, keyBytes.length);
        } catch (IOException e) {
            throw new GeneralSecurityException("Failed to init secretKey: " + e.getMessage());
        } finally {
            IOUtils.closeQuietly(fos);
        }

        secretKey = new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Returns false as soon as the match would run past the end of toMatch. Example: a 3-byte arr,
     * a 50-byte toMatch and startIndex 48 reach index 50 on the third byte and fail.
     */
    static boolean matchesAt(byte[] arr, byte[] toMatch, int startIndex) {
        for (int ix = 0; ix < arr.length; ++ix) {
            if (startIndex + ix == toMatch.length) {
                return false;
            }
            if (arr[ix] != toMatch[startIndex + ix]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null mac fails; otherwise the mac is recomputed over data and compared with
     * MessageDigest.isEqual.
     */
    private static boolean verifyMac(SecretKeySpec secretKey, byte[] data, byte[] mac) throws GeneralSecurityException {
        return (mac != null && MessageDigest.isEqual(computeMac(secretKey, data), mac));
    }

    /**
     * Null or empty input returns an empty string without using the key; a missing separator or
     * mismatched mac throws before any decryption.
     */
    public String decrypt(String encrypted) throws GeneralSecurityException {
        String passwordStr = "";

        if (encrypted != null && !encrypted.equals("")) {
            byte[] iv = new byte[16];
            byte[] encryptedData = Base64.decode(encrypted, Base64.DEFAULT);

            // A decoded payload shorter than 16 bytes makes this copy throw
            // IndexOutOfBoundsException.
            System.arraycopy(encryptedData, 0, iv, 0, 16);

            Pair<byte[], byte[]> message = splitPayload(encryptedData);
            if (message == null) {
                throw new GeneralSecurityException("Mac is null");
            }
            // The mac is recomputed over message.second, the bytes after the separator, and must
            // match message.first.
            if (!verifyMac(secretKey, message.second, message.first)) {
                throw new GeneralSecurityException("Mac validation failed");
            }

            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            byte[] decryptedBytes = cipher.doFinal(message.second);
            passwordStr = new String(decryptedBytes, Charset.forName("UTF-8"));
        } else {
            Logger2.info("PIMCrypt", "password was null or empty.");
        }

        return passwordStr;
    }
    
    /**
     * Example with a 3-byte separator and a 67-byte payload: bytes 16..47 become the mac, bytes
     * 48..50 must equal the separator, and the 16 bytes from offset 51 become the ciphertext; a
     * payload of exactly 48 bytes fails the match.
     */
    protected Pair<byte[], byte[]> splitPayload(byte[] payload) {
        // The separator sits right after the 16-byte IV and the 32-byte HMAC-SHA256 mac
        Pair<byte[], byte[]> result = null;
        // Returns null when the separator does not occur at that position.
        int ix = 16 + 32;
        if (payload.length >= ix && matchesAt(separator, payload, ix)) {
            // ix - 16 is 32, the HMAC-SHA256 length; bytes 0..15 hold the IV that decrypt reads
            // itself.
            byte[] mac = new byte[ix - 16];  //Start at 16 for android to remove iv
            byte[] enc = new byte[payload.length - (separator.length + ix)];

            System.arraycopy(payload, 16, mac, 0, ix - 16);
            System.arraycopy(payload, (separator.length + ix), enc, 0, (payload.length - (separator.length + ix)));

            result = new Pair<byte[], byte[]>(mac, enc);
        }

        return result;
    }
}
