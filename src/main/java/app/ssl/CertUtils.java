package app.ssl;

import android.content.Context;

import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.security.trustmgr.jca.CertificateValidationException;

import javax.net.ssl.KeyManager;

/**
 * Class containing functions useful for establishing SSL/TLS connections.
 */
public final class CertUtils {

    /**
     * Encodes an identifier ({@code serverEntity} or {@code alias}) into a
     * restricted character set, retaining a certain degree of readability.
     * <p/>
     * Implementation details: the function first lowercases the input, then
     * outputs {@code a-z}, {@code 0-9}, as is, {@code +} as {@code ++},
     * {@code -.} as is, and outputs all other characters as {@code +[0-9]+}
     * (the {@code [0-9]+} is the character code, e.g. in ASCII for '@' this
     * would be the codepoint {@code +64}).
     *
     * @param serverEntityOrAlias input to encode
     * @return encoded string
     */
    public static String encodeIdentifier(String serverEntityOrAlias) {
        String lowercase = serverEntityOrAlias.toLowerCase();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lowercase.length(); ++i) {
            final char c = lowercase.charAt(i);
            if (isAsciiLetter(c) || isAsciiDigit(c) || '-' == c || '.' == c) {
                sb.append(c);
            } else if ('+' == c) {
                sb.append("++");
            } else {
                sb.append('+').append((int) c);
            }
        }
        return sb.toString();
    }

    /**
     * Creates a new {@link HostnameVerifyingSocketFactory} over the SSL context
     * loaded for the given host auth and key manager.
     *
     * @param context       context MUST be provided.
     * @param hostAuth      contains information about the certificate
     *                      validation.
     * @param keyManager    key manager to use, may be null.
     * @param hasAuthToLoad not used.
     * @return new {@link HostnameVerifyingSocketFactory} instance.
     */
    public static HostnameVerifyingSocketFactory createSession(Context context, HostAuth hostAuth,
                                                               KeyManager keyManager,
                                                               boolean hasAuthToLoad) {

        BaseSslSocketFactory sslSocketFactory =
                BaseSslSocketFactory.createWithKeyManagers(context,
                        hostAuth, keyManager == null ? null : new KeyManager[]{keyManager});

        HostnameVerifyingSocketFactory socketFactory =
                new HostnameVerifyingSocketFactory(sslSocketFactory);
        socketFactory.setHostnameVerifier(HostnameVerifyingSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

        return socketFactory;
    }

    private static boolean isAsciiLetter(char c) {
        return 'a' <= c && c <= 'z' || 'A' <= c && c <= 'Z';
    }

    private static boolean isAsciiDigit(char c) {
        return '0' <= c && c <= '9';
    }

    /**
     * Walks the chain of causes in a given {@link Throwable} and
     * identifies a {@link CertificateValidationException} cause, if
     * one exists. Returns boolean.
     *
     * @param t - a throwable
     * @return a boolean to indicate the existence of a {@link CertificateValidationException}
     */
    public static boolean hasValidationCause(Throwable t) {
        boolean result = false;

        while (t != null) {
            if (t instanceof CertificateValidationException) {
                result = true;
                break;
            }

            final Throwable nextCause = t.getCause();
            if (nextCause == t) { // Unlikely but check it anyway
                break;
            }

            t = nextCause;
        }

        return result;
    }
}
