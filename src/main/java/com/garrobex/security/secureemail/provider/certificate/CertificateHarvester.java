/*
 * Looks up S/MIME recipient certificates for a list of addresses and records a status row for each
 * address that other code can query. The constructor inserts status-0 rows. run() then makes a
 * first pass over the local key store. Addresses without a good certificate are fetched from the
 * configured source (LDAP or an Exchange sync), the next pass tries the other source, and a third
 * pass writes final statuses. Each completed fetch re-enters harvest() on the AsyncTask thread
 * pool, and the stage field decides which branch that pass takes. Two process-wide trackers stop
 * an address from being refetched within ten minutes.
 */
package com.garrobex.security.secureemail.provider.certificate;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import app.common.AccountSettings;
import app.common.Logger2;
import app.calllog.SyncUtils;
import app.certificate.CertificateStatus;
import app.galsarel.provider.CertificateContract;
import app.galsarel.provider.UnifiedCertContract;
import org.apache.commons.lang3.StringUtils;
import ldap.client.CertificateResult;
import ldap.client.LdapCertFetcher;
import contract.CertificateColumns;

import com.garrobex.security.secureemail.client.message.service.SecureMessageEmailCertificateValue;
import com.garrobex.security.secureemail.constants.Certificate;
import com.garrobex.security.secureemail.constants.EncodingType;
import com.garrobex.security.secureemail.processors.KeyStoreProcessor;
import com.garrobex.security.secureemail.provider.EmailRestrictions;
import com.garrobex.security.tp.TpX509Certificate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one batch of addresses, and its stage counter and cached records carry over
 * across every pass for that batch.
 */
public class CertificateHarvester implements Runnable {

    private static final String TAG = "SecureEmail";

    /**
     * Don't refetch the same email address again within this many millis.
     */
    private static final long LDAP_REFETCH_LOCKOUT = 10 * 60 * 1000;
    /**
     * Same ten-minute window as LDAP_REFETCH_LOCKOUT, applied to Exchange syncs. Both are in
     * milliseconds and are multiplied by 1000*1000 before comparison with System.nanoTime(), so
     * 600,000 ms becomes 600,000,000,000 ns.
     */
    private static final long EXCHANGE_REFETCH_LOCKOUT = 10 * 60 * 1000;

    // status values stored with each address
    private static final int UI_CERTIFICATE_STATUS_NO_VALUE = 2;
    private static final int UI_CERTIFICATE_STATUS_WARNING = 3;
    private static final int UI_CERTIFICATE_STATUS_GOOD = 4;
    /**
     * ERROR is written only by markInvalid. applyStatus maps evaluated statuses to NO_VALUE,
     * WARNING or GOOD, and placeholder rows start at 0.
     */
    private static final int UI_CERTIFICATE_STATUS_ERROR = 5;

    private final Context context;
    private final String account;
    private final String[] emails;
    /**
     * Holds one record per address, created by insertPlaceholders and later changed and written
     * back whole by updateCertificateRecord. Lookups assume the address came from the
     * constructor's list.
     */
    private final HashMap<String, SecureMessageEmailCertificateValue> certificateValues = new HashMap<>();

    /**
     * Read once in the constructor. LDAP means LDAP is tried first and Exchange second; any other
     * value reverses that order.
     */
    private EmailRestrictions.CertFetchProtocol lookupType;

    /**
     * Counts fetch rounds started: 0 before any fetch, 1 after the first source is asked, 2 after
     * the second. A harvest pass with stage above 1 is final and starts no further fetch.
     */
    private int stage = 0;

    /**
     * Runs provider work on the calling thread, inserting placeholder rows before any harvest pass
     * so that later updates by email have a row to hit.
     */
    public CertificateHarvester(Context context, String account, ArrayList<String> emails) {
        this.context = context;
        this.account = account;
        this.emails = toStringArray(emails);
        insertPlaceholders(this.emails);

        lookupType = new EmailRestrictions(context).getFetchProtocol();
    }

    /**
     * An enum singleton, so one fetch-time map is shared by every harvester in the process. The
     * synchronized map lets worker threads mark and clear entries at the same time.
     */
    private static enum LdapFetchTracker {
        LDAP;

        private final Map<String, Long> fetchTimes = Collections.synchronizedMap(new HashMap<String, Long>());

        void markFetching(Collection<String> emails) {
            long fetchTime = System.nanoTime();
            for (String email : emails) {
                fetchTimes.put(email, fetchTime);
            }
        }

        /**
         * An address is stale when it was never marked or its mark is older than the lockout. For
         * example, marked at nanoTime T, a check at T plus 5 minutes skips it, while a check at T
         * plus 11 minutes returns it. Input order is kept.
         */
        List<String> filterStale(Collection<String> emails) {
            List<String> stale = new ArrayList<>(emails.size());

            long threshold = System.nanoTime() - (LDAP_REFETCH_LOCKOUT * 1000 * 1000);

            for (String email : emails) {
                Long fetchTime = fetchTimes.get(email);

                if (fetchTime == null || fetchTime < threshold) {
                    stale.add(email);
                }
            }

            return stale;
        }

        /**
         * Removing the entry makes the address eligible again at once, so finishing a fetch lifts
         * the lockout.
         */
        void clearFetching(Collection<String> emails) {
            for (String email : emails) {
                fetchTimes.remove(email);
            }
        }
    }

    /**
     * Exchange counterpart of LdapFetchTracker with its own map, so an address locked out for one
     * source can still be fetched from the other.
     */
    private static enum ExchangeFetchTracker {
        EXCHANGE;

        private final Map<String, Long> fetchTimes = Collections.synchronizedMap(new HashMap<String, Long>());

        void markFetching(Collection<String> emails) {
            long fetchTime = System.nanoTime();
            for (String email : emails) {
                fetchTimes.put(email, fetchTime);
            }
        }

        List<String> filterStale(Collection<String> emails) {
            List<String> stale = new ArrayList<>(emails.size());

            long threshold = System.nanoTime() - (EXCHANGE_REFETCH_LOCKOUT * 1000 * 1000);

            for (String email : emails) {
                Long fetchTime = fetchTimes.get(email);
                if (fetchTime == null || fetchTime < threshold) {
                    stale.add(email);
                }
            }

            return stale;
        }

        void clearFetching(Collection<String> emails) {
            for (String email : emails) {
                fetchTimes.remove(email);
            }
        }
    }

    /**
     * Prunes the list in place, dropping certificates that cannot encrypt or whose own email
     * differs from the address. It walks backwards so removals don't shift unvisited indexes. The
     * result starts at UNKNOWN and is replaced only by a status with a smaller code, so it ends as
     * the lowest-coded status among the remaining certificates, or UNKNOWN if none remain or none
     * is lower.
     */
    private CertificateStatus getCertificateStatus(String email, ArrayList<Certificate> certificates) {
        CertificateStatus status = CertificateStatus.CERTIFICATE_STATUS_UNKNOWN;

        for (int i = certificates.size() - 1; i >= 0; --i) {
            Certificate certificate = certificates.get(i);
            byte[] certData = certificate.mCertificateData;
            if (!certificate.isEncryptionCapable() || !certificateMatchesEmail(certData, email)) {
                certificates.remove(i);
                continue;
            }
            CertificateStatus iStatus = evaluateStatus(certData, email);
            if (status.getCode() > iStatus.getCode()) {
                status = iStatus;
            }
        }

        return status;
    }

    // returns those of the given emails that have a default certificate
    private static List<String> queryDefaultEmails(Context context, String[] emails) {
        // Returns early because an empty array would produce "email IN ()", which is not valid
        // SQL.
        if (emails.length == 0) {
            return Collections.emptyList();
        }
        ArrayList<String> list = new ArrayList<>();
        Uri uri = UnifiedCertContract.toUnifiedCertUri(CertificateContract.CertificatesContract.certificatesUri);
        String[] projection = new String[]{"email"};
        String[] emailArgs = new String[emails.length];
        // One "?" per address, so three addresses give the selection "default2=1 AND email IN
        // (?,?,?)" bound to the emails array.
        Arrays.fill(emailArgs, "?");
        String selection = "default2=1 AND email IN (" + TextUtils.join(",", emailArgs) + ")";
        // Try-with-resources closes the cursor, and a null cursor from the provider yields an
        // empty list.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, emails, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(0));

                }
            }
        }
        return list;
    }

    /**
     * Returns null without touching the provider when any argument is null. Otherwise it inserts
     * one row for this certificate blob through the import URI and returns the Uri the provider
     * gives back.
     */
    private static Uri insertCertificate(ContentResolver resolver, String email, byte[] theCert,
            CertificateContract.CertificatesContract.CertificateSource certType) {

        if (resolver == null || email == null || theCert == null || certType == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put("email", email);
        values.put("origin", certType.getValue());
        values.put("certificate", theCert);

        return resolver.insert(CertificateContract.ImportContract.importUri, values);
    }

    private boolean isHarvestEnabled() {
        return AccountSettings.isHarvestAllowed(context);
    }

    private static boolean certificateMatchesEmail(byte[] certData, String email) {
        try (TpX509Certificate cert = new TpX509Certificate(certData)) {
            return email.equalsIgnoreCase(cert.getEmailAddress());
        }
    }

    /**
     * Narrows the list to certificates whose bytes equal a stored default certificate for this
     * address. If no default matches any candidate, the list is left unchanged rather than
     * emptied.
     */
    private void filterByDefaultCertificates(
            String email,
            ArrayList<Certificate> certificates
    ) {
        Uri uri = UnifiedCertContract.toUnifiedCertUri(CertificateContract.CertificatesContract.certificatesUri);
        String[] projection = new String[]{"certificate"};
        String[] args = new String[]{email};
        String where = "email=? AND default2=1";
        try (Cursor cursor = context.getContentResolver().query(uri, projection, where, args, null)) {
            if (cursor != null) {
                int certIdx = cursor.getColumnIndex("certificate");
                ArrayList<Certificate> matches = new ArrayList<>();
                while (cursor.moveToNext()) {
                    byte[] defCert = cursor.getBlob(certIdx);
                    for (Certificate certificate : certificates) {
                        // Byte-for-byte comparison, and only the first equal candidate is taken
                        // for each default row.
                        if (Arrays.equals(defCert, certificate.mCertificateData)) {
                            matches.add(certificate);
                            break;
                        }
                    }
                }
                if (matches.size() != 0) {
                    certificates.clear();
                    certificates.addAll(matches);
                }
            }
        }
    }

    /**
     * Only addresses outside the Exchange lockout are synced. They are marked before the request
     * so an overlapping harvester skips them until SyncCallback clears them.
     */
    private void fetchFromExchange(Collection<String> emails) {
        ExchangeFetchTracker tracker = ExchangeFetchTracker.EXCHANGE;

        final List<String> toFetch = tracker.filterStale(emails);

        Logger2.info(TAG, "CertificateHarvester stage %d, fetching %d of %d certs from Exchange account %s", stage, toFetch.size(), emails.size(), account);

        // Nothing is requested when every address is locked out or no account is set. In that case
        // no callback fires and no later pass runs for this batch.
        if (!toFetch.isEmpty() && !TextUtils.isEmpty(account)) {
            tracker.markFetching(toFetch);
            SyncUtils.requestSyncAndObserve(toFetch, account, context.getContentResolver(), new SyncCallback(toFetch), null);
        }
    }

    /**
     * Opens one S/MIME KeyStoreProcessor for all addresses and closes it afterwards. Every address
     * gets an entry, possibly an empty list. A repeated address maps only once, so the map can be
     * smaller than the array.
     */
    private Map<String, ArrayList<Certificate>> loadCertificates(String[] emails) {
        final Map<String, ArrayList<Certificate>> certificates = new HashMap<>(emails.length);
        try (KeyStoreProcessor keyStoreProcessor = new KeyStoreProcessor(EncodingType.SMIME, context)) {
            for (String email : emails) {
                ArrayList<Certificate> certs = new ArrayList<>();
                keyStoreProcessor.getRecipientCertificates(email, certs);
                certificates.put(email, certs);
            }
        }
        return certificates;
    }

    /**
     * Splits addresses by whether their local certificate list is empty. Order follows the
     * HashMap, not the input.
     */
    private static void partitionByPresence(
            Map<String, ArrayList<Certificate>> certificates,
            Collection<String> hasCerts,
            Collection<String> noCerts
    ) {
        for (Map.Entry<String, ArrayList<Certificate>> entry : certificates.entrySet()) {
            if (entry.getValue().isEmpty()) {
                noCerts.add(entry.getKey());
            } else {
                hasCerts.add(entry.getKey());
            }
        }
    }

    // placeholder records inserted for easy querying later
    private void insertPlaceholders(String[] emails) {
        // Each address gets status 0 and the same creation time. Both are cached in
        // certificateValues and bulk-inserted in one provider call.
        ContentValues[] values = new ContentValues[emails.length];
        Long now = System.currentTimeMillis();
        for (int i = 0; i < emails.length; i++) {
            SecureMessageEmailCertificateValue value = new SecureMessageEmailCertificateValue();
            value.email = emails[i];
            value.status = 0;
            value.createdAt = now;
            values[i] = value.toContentValues();
            certificateValues.put(emails[i], value);
        }

        ContentResolver resolver = context.getContentResolver();
        resolver.bulkInsert(CertificateColumns.CONTENT_URI, values);
    }

    /**
     * Skips all provider work when there is nothing to check.
     */
    private void checkStatuses(Collection<String> emails, Map<String, ArrayList<Certificate>> certificates) {
        if (emails.isEmpty() || certificates.isEmpty()) {
            return;
        }

        Logger2.info(TAG, "CertificateHarvester check %d of %d cert status.", emails.size(), certificates.size());

        // One query finds which addresses have default certificates, instead of one query per
        // address.
        List<String> defaultEmails = queryDefaultEmails(context, toStringArray(emails));

        for (String email : emails) {
            ArrayList<Certificate> list = certificates.get(email);
            // Default filtering runs before status evaluation, so only the chosen defaults are
            // judged and recorded.
            if (defaultEmails.contains(email)) {
                filterByDefaultCertificates(email, list);
            }
            CertificateStatus status = getCertificateStatus(email, list);
            applyStatus(email, status, list);
        }
    }

    private static String[] toStringArray(Collection<String> strings) {
        return strings.toArray(new String[strings.size()]);
    }

    /**
     * Overwrites the cached record's status and certificate list, then writes the whole record
     * back to the row for this email. Each certificate becomes {idType, identifier, checked:true},
     * with the identifier Base64-encoded using flag 0 (Base64.DEFAULT). A null list stores "[]".
     * If building the JSON throws, the entries added before the failure are kept.
     */
    private void updateCertificateRecord(final String email, final int status, final ArrayList<Certificate> certificates) {
        SecureMessageEmailCertificateValue certificateValue = certificateValues.get(email);
        certificateValue.status = status;

        JSONArray certs = new JSONArray();
        if (certificates != null) {
            try {
                for (Certificate cert : certificates) {
                    JSONObject certJSON = new JSONObject();
                    certJSON.put("idType", cert.mIdType.value());
                    certJSON.put("identifier", Base64.encodeToString(cert.mIdentifier, 0));
                    certJSON.put("checked", true);
                    certs.put(certJSON);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        certificateValue.certificates = certs.toString();

        context.getContentResolver().update(
                CertificateColumns.CONTENT_URI,
                certificateValue.toContentValues(),
                "email= ?",
                new String[]{email});
    }

    /**
     * Only WARNING and GOOD have their own UI codes. UNKNOWN and every other status are stored as
     * NO_VALUE, never as ERROR.
     */
    private void applyStatus(final String email, final CertificateStatus status, final ArrayList<Certificate> certificates) {
        int statusCode;
        switch (status) {
            case CERTIFICATE_STATUS_WARNING:
                statusCode = UI_CERTIFICATE_STATUS_WARNING;
                break;
            case CERTIFICATE_STATUS_GOOD:
                statusCode = UI_CERTIFICATE_STATUS_GOOD;
                break;
            default:
                statusCode = UI_CERTIFICATE_STATUS_NO_VALUE;
        }
        updateCertificateRecord(email, statusCode, certificates);
    }

    /**
     * Sets one status on many rows in a single update and refreshes created_at. The cached
     * records' status changes too, so a later updateCertificateRecord keeps it.
     */
    private void updateStatus(Collection<String> emails, int status) {
        if (emails.isEmpty()) {
            return;
        }

        for (String email : emails) {
            certificateValues.get(email).status = status;
        }

        String[] strings = toStringArray(emails);
        // Two addresses give "email IN (?,?)": the first placeholder is literal, and repeat adds
        // one ",?" for each further address.
        String predicate = "email IN (?" + StringUtils.repeat(",?", strings.length - 1) + ")";
        ContentValues values = new ContentValues(2);
        values.put("status", status);
        values.put("created_at", System.currentTimeMillis());
        context.getContentResolver().update(CertificateColumns.CONTENT_URI, values, predicate, strings);
    }

    /**
     * Mark a group of emails as having invalid certs for later UI querying.
     * Records already marked good or warning are not overwritten.
     *
     * @param emails addresses to mark
     */
    private void markInvalid(Collection<String> emails) {
        if (emails.isEmpty()) {
            return;
        }

        // The capacity is only a starting size, and the builder grows as needed.
        final StringBuilder selection = new StringBuilder(((2 * emails.size()) + 40));
        selection.append("status").append("!=? AND ");
        selection.append("status").append("!=? AND ");
        selection.append("email").append(" IN (?");
        // Adds one ",?" for each address after the first, so two addresses give "status!=? AND
        // status!=? AND email IN (?,?)".
        for (int i = 0, j = emails.size() - 1; i < j; ++i) {
            selection.append(",?");
        }
        selection.append(')');

        // The first two parameters bind the status exclusions, "4" and "3", and the addresses
        // follow from index 2 in iteration order.
        final String[] params = new String[emails.size() + 2];
        params[0] = String.valueOf(UI_CERTIFICATE_STATUS_GOOD);
        params[1] = String.valueOf(UI_CERTIFICATE_STATUS_WARNING);

        int i = 2;
        for (String email : emails) {
            params[i++] = email;
        }

        final ContentValues values = new ContentValues(2);
        values.put("status", UI_CERTIFICATE_STATUS_ERROR);
        values.put("created_at", System.currentTimeMillis());

        final ContentResolver resolver = context.getContentResolver();

        resolver.update(CertificateColumns.CONTENT_URI, values, selection.toString(), params);
    }

    /**
     * Called for each stage in the harvest process.
     *
     * @param emails array of all email addresses which require certificates.
     */
    private void harvest(final String[] emails) {

        // Each pass rereads the key store, so certificates inserted by a previous fetch are seen
        // here.
        Map<String, ArrayList<Certificate>> certificates = loadCertificates(emails);

        final int count = certificates.size();
        final ArrayList<String> hasCerts = new ArrayList<>(count);
        final ArrayList<String> noCerts = new ArrayList<>(count);

        partitionByPresence(certificates, hasCerts, noCerts);

        // Final pass, reached after both sources were asked. Addresses with no certificate get
        // NO_VALUE and the rest get their evaluated status, with no more fetching.
        if (stage > 1) {
            updateStatus(noCerts, UI_CERTIFICATE_STATUS_NO_VALUE);

            checkStatuses(hasCerts, certificates);

            return;
        }

        // The backwards walk lets entries be removed safely. Any address whose best status is not
        // GOOD is treated like one with no certificate and becomes a fetch candidate;
        // getCertificateStatus also prunes each list here.
        for (int i = hasCerts.size() - 1; i >= 0; --i) {
            String email = hasCerts.get(i);
            ArrayList<Certificate> certs = certificates.get(email);

            CertificateStatus status = getCertificateStatus(email, certs);

            if (status != CertificateStatus.CERTIFICATE_STATUS_GOOD) {
                noCerts.add(email);
                hasCerts.remove(i);
            }
        }

        if (!noCerts.isEmpty()) {
            if (isHarvestEnabled()) {
                // The pre-increment moves stage from 0 to 1 on the first pass, choosing the
                // configured protocol, and from 1 to 2 on the second, choosing the other. Trace
                // with LDAP configured: the first pass fetches from LDAP, the second from
                // Exchange, and the third is final.
                if (++stage == 1) {
                    if (lookupType == EmailRestrictions.CertFetchProtocol.LDAP) {
                        fetchFromLdap(noCerts);
                    } else {
                        fetchFromExchange(noCerts);
                    }
                } else {
                    if (lookupType == EmailRestrictions.CertFetchProtocol.LDAP) {
                        fetchFromExchange(noCerts);
                    } else {
                        fetchFromLdap(noCerts);
                    }
                }
            } else {
                // With harvesting disabled, the addresses lacking a good certificate are marked
                // ERROR at once, except rows already GOOD or WARNING.
                noCerts.removeAll(hasCerts);
                markInvalid(noCerts);
            }
        }

        // Every address left in hasCerts evaluated GOOD in this pass. Recording them now lets them
        // show before the fetches for the rest complete.
        checkStatuses(hasCerts, certificates);
    }


    /**
     * Lockout filtering runs on the calling thread, while marking, fetching and inserting run on
     * the AsyncTask thread pool.
     */
    private void fetchFromLdap(final ArrayList<String> emails) {
        final List<String> toFetch = LdapFetchTracker.LDAP.filterStale(emails);

        Logger2.info(TAG, "CertificateHarvester stage %d, fetching %d of %d certs from LDAP", stage, toFetch.size(), emails.size());

        if (!toFetch.isEmpty()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    LdapFetchTracker tracker = LdapFetchTracker.LDAP;
                    tracker.markFetching(toFetch);

                    LdapCertFetcher fetcher = new LdapCertFetcher(context);
                    fetcher.loadConfigurations(context);

                    Map<String, CertificateResult> certs = fetcher.fetchUserCertificates(toFetch);

                    // Cleared as soon as the fetch returns, so these addresses can be refetched
                    // without waiting out the lockout.
                    tracker.clearFetching(toFetch);

                    ContentResolver resolver = context.getContentResolver();
                    for (String email : toFetch) {
                        List<byte[]> data = certs.get(email).getCertificates();

                        Logger2.debug(TAG, "CertificateHarvester fetched %d certs for %s", data.size(), email);

                        // Each returned blob is inserted through the import URI tagged with the
                        // LDAP source, and the next pass picks it up from the key store.
                        for (byte[] certificate : data) {
                            CertificateHarvester.insertCertificate(resolver, email, certificate, CertificateContract.CertificatesContract.CertificateSource.LDAP);
                        }
                    }

                    // Re-runs harvest for the whole list passed in, not only the fetched subset,
                    // so locked-out addresses are re-evaluated too. The caller has already
                    // advanced stage.
                    harvest(toStringArray(emails));
                }
            });
        }
    }

    /**
     * Delegates to CertificateStatusChecker.create, which picks the checker type. A null result
     * counts as UNKNOWN.
     */
    private CertificateStatus evaluateStatus(byte[] certificate, String email) {
        CertificateStatusResult result = CertificateStatusChecker.create(context, certificate, email);
        if (result != null) {
            return result.getCertificateStatus();
        }
        return CertificateStatus.CERTIFICATE_STATUS_UNKNOWN;
    }

    /**
     * The first pass runs on whatever thread executes this Runnable, and later passes run on the
     * thread pool.
     */
    @Override
    public void run() {
        harvest(emails);
    }

    /**
     * Holds the addresses passed to one Exchange sync request, so completion can unlock and
     * re-evaluate exactly those.
     */
    private class SyncCallback implements SyncUtils.SyncCallback {

        private final Collection<String> emails;

        /* package access */ SyncCallback(Collection<String> emails) {
            this.emails = emails;
        }

        /**
         * Clears the Exchange lockout, then starts the next harvest pass off the callback thread.
         */
        @Override
        public void onSuccess() {
            Logger2.info(TAG, "onSyncComplete: " + emails.size());

            ExchangeFetchTracker.EXCHANGE.clearFetching(emails);

            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    outer().harvest(toStringArray(emails));
                }
            });
        }

        /**
         * On failure the addresses are first marked ERROR (rows already GOOD or WARNING stay),
         * then a harvest pass still runs so the other source or the final statuses are reached.
         */
        @Override
        public void onError() {
            Logger2.info(TAG, "onSyncError: " + emails.size());

            ExchangeFetchTracker.EXCHANGE.clearFetching(emails);

            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    outer().markInvalid(emails);
                    outer().harvest(toStringArray(emails));
                }
            });
        }

        /* package access */ CertificateHarvester outer() {
            return CertificateHarvester.this;
        }

    }
}
