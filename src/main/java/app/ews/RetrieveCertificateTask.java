package app.ews;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.email.mail.EmailAddressParser;
import com.garrobex.email.provider.contract.Account;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.galsarel.provider.CertificateContract;
import app.common.Logger2;
import app.job.TaskResult;
import exchange.ews.BasePropertySet2;
import exchange.ews.ContactSearchScope;
import exchange.ews.Contact;
import exchange.ews.EmailAddress;
import exchange.ews.ResolutionEntry;
import exchange.ews.ResolveNamesResponse;
import exchange.ews.ServiceException;

/**
 * This command will retrieve a user's certificate for the giving Email address
 */
public class RetrieveCertificateTask extends ServiceCommand {
    /**
     * Appended as a path segment to the notification URIs, so observers can tell which query
     * finished.
     */
    private final String queryId;

    public RetrieveCertificateTask(final Context context, final Account account, final Bundle arguments) {
        super(context, account, arguments);
        this.queryId = arguments.getString("QueryID");
    }

    /**
     * Check if the given address matches the local email, as plain text, RFC822 address or smtp URI
     * 
     * @param localEmail the email of interest
     * @param emailAddress the address to compare
     * @return true on a match
     */
    static boolean matchesEmail(final String localEmail, final String emailAddress) {
        // localEmail must be non-null. The caller passes an email already checked to be non-empty.
        if (TextUtils.isEmpty(emailAddress)) {
            return false;
        }
        // Check for a simple match
        String simpleEmail = emailAddress.trim();
        if (localEmail.equalsIgnoreCase(simpleEmail)) {
            return true;
        } else {
            // Check for RFC822 Address
            EmailAddressParser[] address = EmailAddressParser.parse(simpleEmail);
            // Only the first parsed address is compared. With "A <a@x>, B <b@x>" only a@x can
            // match.
            if (address.length > 0 && localEmail.equalsIgnoreCase(address[0].getAddress())) {
                return true;
            } else {
                // We can try an smtp URI as the final option
                try {
                    // Built from the untrimmed string. Leading or trailing spaces make the URI
                    // invalid, and the method returns no match.
                    URI u = new URI(emailAddress);
                    if ("smtp".equalsIgnoreCase(u.getScheme())) {
                        // For "smtp:a@x" the scheme-specific part is "a@x", which is compared
                        // ignoring case.
                        if (localEmail.equalsIgnoreCase(u.getSchemeSpecificPart())) {
                            return true;
                        }
                    }
                } catch (URISyntaxException e1) {
                }
            }
        }
        return false;
    }

    /**
     * Notifies observers of the given uri with the query ID appended
     * 
     * @param uri the base uri
     */
    private void notifyChange(final Uri uri) {
        Uri queryUri = uri.buildUpon().appendPath(this.queryId).build();
        this.context.getContentResolver().notifyChange(queryUri, null, false);
    }

    /**
     * Each certificate returned should be stored in our database
     * 
     * @param email the email the certificate belongs to
     * @param certData the certificate
     */
    private void saveCertificate(final String email, final byte[] certData) {
        Logger2.info("EWS", "Saving certificate for account:%d query:%s certSize:%d", account.id, queryId,
                certData == null ? 0 : certData.length);
        // bulkInsert with a single row, so one call per certificate.
        ContentValues[] saveCerts = new ContentValues[1];
        saveCerts[0] = buildCertificateValues(email, certData);
        this.context.getContentResolver().bulkInsert(CertificateContract.ImportContract.importUri, saveCerts);
    }

    @Override
    public TaskResult perform() {
        boolean foundCertificate = false;
        try {
            List<String> emails = getEmailList();
            Logger2.info("EWS", "Retrieve certificate for account:%d query:%s emails:%d", account.id, queryId, emails.size());
            for (String email : emails) {
                // The non-short-circuit |= makes sure every email is still tried after one
                // succeeds.
                foundCertificate |= retrieveForEmail(email);
            }
        } catch (Exception e) {
            // Any exception marks the whole run as failed, even if some certificates were already
            // stored.
            Logger2.infoWithCause("EWS", e, "Error retrieving certificates");
            foundCertificate = false;
        }
        if (foundCertificate) {
            notifyChange(CertificateContract.syncUri);
        } else {
            notifyChange(CertificateContract.syncErrorUri);
        }
        Logger2.info("EWS", "Retrieve certificate finished for account:%d success:%b query:%s", account.id, foundCertificate, queryId);
        // The result is always success. The outcome reaches observers only through the sync or
        // syncError notification.
        return new TaskResult();
    }

    /**
     * Resolve a single name and store any certificates found for it
     * 
     * @param email the email to resolve
     * @return true if a certificate was stored
     */
    boolean retrieveForEmail(String email) {
        // Empty entries come from getEmailList, for example the trailing one in "a;b;".
        if (TextUtils.isEmpty(email)) {
            Logger2.info("EWS", "Unable to retrieve certificate for account:%d query:%s error:no email", account.id, queryId);
            return false;
        }
        ResolveNamesResponse response;
        try {
            response = this.service.searchItemsWith(email, true, ContactSearchScope.ACTIVE_DIRECTORY, BasePropertySet2.ALL_PROPERTIES);
        } catch (ServiceException e) {
            Logger2.info("EWS", "Unable to retrieve certificate for account:%d query:%s error:%s", account.id, queryId, e.getErrorCode());
            return false;
        }
        boolean foundCertificate = false;
        // A response that is null, unsuccessful or empty stores nothing and counts as no
        // certificate.
        if (response != null && response.isSuccess() && !response.getResolutions().isEmpty()) {
            for (final ResolutionEntry resolution : response.getResolutions()) {
                // Every resolution is checked, so each matching entry stores its certificates.
                foundCertificate |= storeCertificates(resolution, email);
            }
        } else {
            Logger2.info("EWS", "No response for retrieve certificate for account:%d query:%s error:%s",
                    account.id, queryId, response != null ? response.getErrorCode() : null);
        }
        return foundCertificate;
    }

    /**
     * Build the database values for the cert we have just recieved
     * 
     * @param email the email the certificate belongs to
     * @param certificate the certificate, empty or null if none
     * @return the values to insert
     */
    ContentValues buildCertificateValues(String email, byte[] certificate) {
        ContentValues values = new ContentValues();
        values.put("origin", CertificateContract.CertificatesContract.CertificateSource.EXCHANGE.getValue());
        values.put("email", email);
        // A null or empty certificate still produces a row: response_status 7 and no certificate
        // columns. Data is stored with status 1.
        if (certificate == null || certificate.length <= 0) {
            values.put("response_status", 7);
        } else {
            values.put("response_status", 1);
            values.put("cert_status", 1);
            values.put("certificate", certificate);
        }
        return values;
    }

    /**
     * A missing key yields an empty list, so perform reports the error notification without any
     * lookup.
     */
    List<String> getEmailList() {
        if (!arguments.containsKey("ResolveRecipientsCertificatesEmailList")) {
            return new ArrayList<String>();
        }
        String posEmails = arguments.getString("ResolveRecipientsCertificatesEmailList");
        // Split on ";" keeps empty segments, so "a;;b" gives "a", "", "b".
        return new ArrayList<String>(Arrays.asList(TextUtils.split(posEmails, ";")));
    }

    /**
     * Are we the correct user for this certificate?
     * 
     * @param resolution the resolved entry
     * @param email the email of interest
     * @return true if the resolution matches the email
     */
    boolean matchesUser(final ResolutionEntry resolution, final String email) {
        // The directory can return other users for a name, so a resolution is accepted only if one
        // of its addresses matches.
        EmailAddress address = resolution.getEmailAddress();
        // check for resolution entry
        if (address != null && matchesEmail(email, address.getAddress())) {
            return true;
        }
        // fallback to contact address
        Contact contact = resolution.getContact();
        if (contact != null) {
            if (matchesEmail(email, contact.getEmail1Address()) || matchesEmail(email, contact.getEmail2Address()) || matchesEmail(email, contact.getEmail3Address())) {
                return true;
            }
        }
        // We did not find a match
        Logger2.info("EWS", "Retrieve certificate returned the wrong user for account:%d query:%s", account.id, queryId);
        return false;
    }

    /**
     * Save the certificates of the resolved contact if it matches the email
     * 
     * @param resolution the resolved entry
     * @param email the email of interest
     * @return true if a certificate was saved
     */
    boolean storeCertificates(final ResolutionEntry resolution, final String email) {
        // Certificates of a resolution for a different user are never stored.
        if (!matchesUser(resolution, email)) {
            return false;
        }
        boolean foundCertificate = false;
        Contact contact = resolution.getContact();
        if (contact != null) {
            // Every entry in both lists counts as found, even an empty one, which is then stored
            // as status 7.
            for (byte[] certificate : contact.getCertificates()) {
                saveCertificate(email, certificate);
                foundCertificate = true;
            }
            for (byte[] certificate : contact.getOtherCertificates()) {
                saveCertificate(email, certificate);
                foundCertificate = true;
            }
        }
        if (!foundCertificate) {
            Logger2.info("EWS", "Retrieve certificate returned no certificate for account:%d query:%s", account.id, queryId);
        }
        return foundCertificate;
    }

    @Override
    public String getName() {
        return "Retrieve Certificate";
    }
}
