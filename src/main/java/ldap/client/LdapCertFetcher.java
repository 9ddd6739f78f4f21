/*
 * Looks up user certificates over LDAP for a list of email addresses. Each email becomes a filter
 * that matches entries with that mail and any userCertificate value. fetchCertificates runs all
 * filters at once and requests only the binary certificate attribute. Results come back keyed by
 * filter and are mapped back to their email. For each email, the results are merged into one
 * CertificateResult that holds every result's code and message plus all certificate byte arrays.
 */
package ldap.client;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.unboundid.ldap.sdk.SearchResultEntry;

/**
 * The constructor passes the context and configs to LdapCertFetcher2, which also supplies
 * fetchCertificates.
 */
public class LdapCertFetcher extends LdapCertFetcher2{
    /**
     * The plain name is used in the presence filter. The ";binary" name is the attribute requested
     * from the server and read back from entries.
     */
    enum CertAttribute {
        USERCERT("userCertificate"), USERCERTBIN("userCertificate;binary");
        private final String ldapName;

        CertAttribute (final String str) {
            ldapName = str;
        }

        public String toString () {
            return ldapName;
        }
    }

    public LdapCertFetcher(Context appContext, LdapConfig... configs) {
        super(appContext,configs);
    }

    private String buildCertFilter(String email, String certAttribute){
        // Only the email is escaped. The attribute name is a fixed enum value and is inserted as
        // is.
        String emailFl = "(" + "mail=" + escapeFilterValue(email) + ")";
        String certAttrFl = "(" + certAttribute + "=*" + ")";
        return "&" + emailFl +certAttrFl;
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP filter value.
     */
    private static String escapeFilterValue(String value) {
        // A null email becomes the text "null" here rather than throwing.
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            // Each filter metacharacter becomes a backslash and two hex digits, so "*" becomes
            // "\2a" and cannot act as a wildcard. The backslash itself is escaped too, so input
            // text cannot form its own escape.
            switch (ch) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Build a list for X.509 certificate byte arrays from a search result object.
     * @param searchResult the search result which is expected to contain user certificates.
     * @return List of X509 certificates (will be empty if no certificates were found)
     */
    private List<byte[]> extractCertificates(LdapSearchResult searchResult) {
        byte[][] certs;
        List<byte[]> certsList = new ArrayList<>();
        // A null certificate result or one with zero entries gives an empty list.
        if (searchResult.getCertificate() != null && searchResult.getCertificate().getEntryCount() != 0) {
            for (SearchResultEntry s : searchResult.getCertificate().getSearchEntries()) {
                certs = s.getAttributeValueByteArrays(CertAttribute.USERCERTBIN.toString());
                // An entry without the binary attribute is skipped, and the other entries are
                // still collected.
                if (certs == null) {
                    Log.d("LDAPCERTFETCHER-EXTRACT", "certs == null! This should never happen because we explicitly requested, " +
                            "via the filter, that userCertificate attribute must have value.");
                    continue;
                }
                // Each value is one certificate's bytes. Values from all entries are flattened
                // into one list.
                Collections.addAll(certsList, certs);
            }
        }
        return certsList;
    }

    public Map<String, CertificateResult> fetchUserCertificates(final List<String> emails) {

        // Duplicate emails produce the same filter, so both maps keep a single entry for them,
        // while inputs holds one pair per email.
        Map<String, CertificateResult> emailResultMap = new HashMap<>(emails.size());
        Map<String, String> filterEmailMap = new HashMap<>(emails.size());
        List<Pair<String,String>> inputs = new ArrayList<>();
        for(String email : emails) {
            String filter = buildCertFilter(email, CertAttribute.USERCERT.toString());
            filterEmailMap.put(filter, email);
            inputs.add(new Pair(email, filter));
        }
        List<String> certAttributeList = new ArrayList<>(1);
        certAttributeList.add(CertAttribute.USERCERTBIN.toString());

        // Only filters that appear as keys in the returned map show up in the result.
        // filterEmailMap turns each key back into its email.
        Map<String,List<LdapSearchResult>> filterResultMap = fetchCertificates(inputs,certAttributeList);
        for(Map.Entry<String, List<LdapSearchResult>> e : filterResultMap.entrySet()){
            CertificateResult aggregatedResults = new CertificateResult();
            for(LdapSearchResult r : e.getValue()) {
                // An error entry is added for every search result, whatever its code, including
                // results that carry certificates.
                aggregatedResults.addError(r.getErrorCode(), r.getErrorMessage());
                aggregatedResults.addCertificates(extractCertificates(r));
            }
            String email = filterEmailMap.get(e.getKey());
            emailResultMap.put(email, aggregatedResults);
        }
        return emailResultMap;
    }
}
