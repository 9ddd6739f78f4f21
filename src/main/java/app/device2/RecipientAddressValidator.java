/*
 * Normalizes typed recipient text into comma-separated RFC 822 tokens for an AutoCompleteTextView.
 * fixText tokenizes the input and strips disallowed characters from each address. It appends the
 * default domain where an address lacks one and drops tokens whose local part is empty after
 * cleaning. isValid accepts exactly one token whose address matches EMAIL_PATTERN.
 */
package app.device2;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.widget.AutoCompleteTextView;

import java.util.regex.Pattern;

// Validator for AutoCompleteTextView.setValidator() that checks recipient
// addresses and fixes them where possible.
@Deprecated
public class RecipientAddressValidator implements AutoCompleteTextView.Validator {
    private String defaultDomain;
    /**
     * Set to false by the constructor and not changed in this class, so fixText skips its isValid
     * filter.
     */
    private boolean requireValidAddress;

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
        "[^@]+@([^\\s@\\.]+\\.)+[a-zA-Z][a-zA-Z][a-zA-Z]*");

    public RecipientAddressValidator(String defaultDomain) {
        this.requireValidAddress = false;
        this.defaultDomain = defaultDomain;
    }

    /**
     * Keeps only printable ASCII from '!' to '~', minus the listed specials, so spaces, control
     * characters and non-ASCII characters are dropped. Example: Jo (x)<y> becomes Joxy.
     */
    private String stripInvalidChars(String email) {
        StringBuilder cleanEmail = new StringBuilder();
        int length = email.length();
        for (int i=0; i<length; i++) {
            char c = email.charAt(i);
            if ((c > 32) && (c <= 126) &&
                // Exclude special characters that may not appear in an address
                (c != '(') && (c != ')') && (c != '<') && (c != '>') &&
                (c != '@') && (c != ',') && (c != ';') &&
                (c != ':') && (c != 92/*\*/) && (c != '"') &&
                (c != '[') && (c != ']')) {
                cleanEmail.append(c);
            }
        }
        return cleanEmail.toString();
    }

    @Override
    public CharSequence fixText(CharSequence invalidText) {
        // Treat null or all-spaces as empty and return an empty string.
        if (TextUtils.getTrimmedLength(invalidText) == 0) {
            return "";
        }
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(invalidText);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tokens.length; i++) {
            String address = tokens[i].getAddress();
            if (requireValidAddress && !isValid(address)) {
                continue;
            }
            int index = address.indexOf('@');
            // With no @ and a default domain set, the cleaned text becomes local@default. Example:
            // bob smith with default domain D becomes bobsmith@D. With no default domain, the
            // token is kept unchanged.
            if (index < 0) {
                if (defaultDomain != null) {
                    String cleanAddress = stripInvalidChars(address);
                    tokens[i].setAddress(cleanAddress + "@" + defaultDomain);
                }
            } else {
                // Splits at the first @, so any later @ ends up in the domain part and is stripped
                // there.
                String localPart = address.substring(0, index);
                String domain = address.substring(index+1);

                String cleanLocalPart = stripInvalidChars(localPart);
                if (TextUtils.isEmpty(cleanLocalPart)) {
                    // no local part so this token cannot be fixed... drop it.
                    continue;
                }
                String cleanDomain = stripInvalidChars(domain);
                boolean domainEmpty = (cleanDomain.length() == 0);

                // An empty domain is replaced by the default domain, if there is one
                if (!domainEmpty || defaultDomain != null) {
                    tokens[i].setAddress(cleanLocalPart + "@" + (domainEmpty ? defaultDomain : cleanDomain));
                }
            }
            sb.append(tokens[i].toString());
            if (i+1 < tokens.length) {
                sb.append(", ");
            }
        }
        return sb;
    }

    @Override
    public boolean isValid(CharSequence text) {
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text);
        // A string holding several recipients is never valid, because exactly one token is
        // required.
        return (tokens.length == 1 &&
                RecipientAddressValidator.EMAIL_PATTERN.matcher(tokens[0].getAddress()).matches());
    }
}
