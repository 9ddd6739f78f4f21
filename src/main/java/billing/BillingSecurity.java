package billing;

import android.util.Base64;

import com.android.billingclient.api.BillingResult;

import licensing.StringDecoder;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Handles cryptographic operations to verify purchase status.
 */
public class BillingSecurity {

    /**
     * Both algorithm names are decoded once, when the class loads, and are then shared by
     * parsePublicKey and verifyPurchase.
     */
    final static String keyAlgorithm = StringDecoder.decode("#$p");
    final static String signatureAlgorithm = StringDecoder.decode("$wp`H:E9#$p");

    // Play subscribed product
    final static String subscriptionSku = StringDecoder.decode("9F30A=FD0>@?E9=J");

    /**
     * Parse the public key into a java key object.
     * @param key The base-64 encoded public key
     * @return The parsed key object, or {@code null} if the decoding failed.
     */
    static PublicKey parsePublicKey(final String key) {
        try {
            // Invalid Base64 makes Base64.decode throw IllegalArgumentException. That exception is
            // not caught here and reaches the caller; the same holds for the signature in
            // verifyPurchase.
            byte[] decodedKey = Base64.decode(key, Base64.DEFAULT);
            KeyFactory factory = KeyFactory.getInstance(keyAlgorithm);
            return factory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Check if the result was successful
     * @param result The Play response code
     * @return true if an OK response was returned
     */
    static boolean isResultOk(final BillingResult result) {
        return result.getResponseCode() == 0;
    }

    /**
     * Verify that an extended purchase status is unchanged.
     * @param key The decoded public key
     * @param purchase The purchase data (JSON)
     * @param signature The Base64 encoded information required to check for tampering
     * @return {@code true} if the purchase validates, {@code false} otherwise
     */
    static boolean verifyPurchase(final PublicKey key,
                                  final String purchase,
                                  final String signature) {
        try {
            byte[] decodedSignature = Base64.decode(signature, Base64.DEFAULT);
            Signature sig = Signature.getInstance(signatureAlgorithm);
            sig.initVerify(key);
            // The signature covers the exact bytes of the purchase JSON. getBytes uses the
            // platform default charset, so the string must be passed exactly as received.
            sig.update(purchase.getBytes());
            return sig.verify(decodedSignature);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            e.printStackTrace();
            return false;
        }
    }
}
