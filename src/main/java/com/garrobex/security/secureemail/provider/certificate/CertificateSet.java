/*
 * Builds a small map of certificates keyed by each certificate's mName, either from the personal
 * key store or by looking up the sender and recipient certificates that an encoding action needs.
 * Callers read entries with get. updateKeys blanks the account's stored S/MIME signing or
 * encryption key column when the address that action needs has no entry in the map.
 */
package com.garrobex.security.secureemail.provider.certificate;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.garrobex.security.secureemail.constants.Certificate;
import com.garrobex.security.secureemail.constants.EncodingAction;
import com.garrobex.security.secureemail.constants.EncodingType;
import com.garrobex.security.secureemail.constants.EntityIdentifierType;
import com.garrobex.security.secureemail.processors.KeyStoreProcessor;
import com.garrobex.security.secureemail.processors.TpKeyChainStore;
import com.garrobex.security.tp.TpStore;
import com.garrobex.security.tp.TpStoredObject;

import java.util.ArrayList;
import java.util.HashMap;

import provider.AccountContract;

public final class CertificateSet {

    private final HashMap<String, Certificate> certificatesByEmail;

    /**
     * Private, so instances come only from forActions or fromPersonal. size is just the map's
     * initial capacity.
     */
    private CertificateSet(int size) {
        certificatesByEmail = new HashMap<>(size);
    }

    /**
     * Null lookups are ignored, and a later certificate with the same mName replaces the earlier
     * one.
     */
    private void add(Certificate certificate) {
        if (certificate != null) {
            certificatesByEmail.put(certificate.mName, certificate);
        }
    }

    /**
     * Writes empty strings to the chosen key columns of the account row. It returns false without
     * a provider call when neither column is chosen, and otherwise true if at least one row
     * changed.
     */
    private static boolean clearKeys(Context context, long accountId, boolean clearSigning, boolean clearEncryption) {
        if (!clearEncryption && !clearSigning) {
            return false;
        }

        final ContentValues values = new ContentValues(2);

        if (clearEncryption) {
            values.put("smime_encryption_key", "");
        }
        if (clearSigning) {
            values.put("smime_signing_key", "");
        }

        final String where = "account_id=?";
        final String[] args = new String[]{String.valueOf(accountId)};

        return context.getContentResolver().update(AccountContract.CONTENT_URI, values, where, args) != 0;
    }

    public static CertificateSet forActions(
            Context context,
            EncodingAction messageEncodingAction,
            final String senderEmail,
            final String recipientEmail
    ) {
        final CertificateSet certificateSet = new CertificateSet(2);
        final TpKeyChainStore store = new TpKeyChainStore(context);
        // Any action other than these three leaves the set empty.
        switch (messageEncodingAction) {
            case SIGN:
                certificateSet.add(findCertificate(store, senderEmail, EncodingAction.SIGN));
                break;
            case ENCRYPT:
                certificateSet.add(findCertificate(store, recipientEmail, EncodingAction.ENCRYPT));
                break;
            case SIGN_ENCRYPT:
                // When sender and recipient are the same address, one certificate serves both
                // purposes, so a single lookup tagged SIGN_ENCRYPT is made. Otherwise there are
                // two lookups.
                if (senderEmail != null && senderEmail.equals(recipientEmail)) {
                    certificateSet.add(findCertificate(store, senderEmail, EncodingAction.SIGN_ENCRYPT));
                } else {
                    certificateSet.add(findCertificate(store, senderEmail, EncodingAction.SIGN));
                    certificateSet.add(findCertificate(store, recipientEmail, EncodingAction.ENCRYPT));
                }
                break;
        }
        return certificateSet;
    }

    public static CertificateSet fromPersonal(Context context, EncodingType encodingType) {
        final ArrayList<Certificate> personalCertificates = new ArrayList<>();
        try (KeyStoreProcessor keyStoreProcessor = new KeyStoreProcessor(encodingType, context)) {
            keyStoreProcessor.getPersonalCertificates(personalCertificates);
        }

        final CertificateSet certificateSet = new CertificateSet(personalCertificates.size());

        for (Certificate certificate : personalCertificates) {
            certificateSet.add(certificate);
        }

        return certificateSet;
    }

    /**
     * Empty or null addresses return null. Only the first object the store's search returns is
     * used, and a hit without encoded certificate data also counts as not found.
     */
    private static Certificate findCertificate(TpStore store, String email, EncodingAction encodingAction) {
        if (TextUtils.isEmpty(email)) {
            return null;
        }

        // The address is turned into bytes with the platform default charset.
        TpStoredObject storedObject = store.findBegin(10, 1, email.getBytes()).next();

        if (storedObject != null) {
            byte[] certData = storedObject.getCertificateEncoded();

            if (certData != null) {
                return new Certificate(EntityIdentifierType.ALIAS, null, encodingAction, email, certData);
            }
        }
        return null;
    }

    /**
     * True only for a non-empty address with no entry, so an empty address never triggers
     * clearing.
     */
    private boolean isMissing(String email) {
        return !TextUtils.isEmpty(email) && !certificatesByEmail.containsKey(email);
    }

    /**
     * For example, SIGN_ENCRYPT from a to b with only a in the set clears just the encryption key.
     * Returns whether the account row was updated.
     */
    public boolean updateKeys(Context context, long accountId, final String from, final String to, EncodingAction action) {
        if (certificatesByEmail == null) {
            return false;
        }

        boolean clearSigningKey = false;
        boolean clearEncryptKey = false;

        switch (action) {
            case SIGN:
                clearSigningKey = isMissing(from);
                break;
            case ENCRYPT:
                clearEncryptKey = isMissing(to);
                break;
            case SIGN_ENCRYPT:
                clearSigningKey = isMissing(from);
                clearEncryptKey = isMissing(to);
                break;
        }

        return clearKeys(context, accountId, clearSigningKey, clearEncryptKey);
    }

    /**
     * Returns null for an empty set or an empty address; otherwise it is a plain map lookup that
     * gives null when the address is absent.
     */
    public Certificate get(final String email) {
        return certificatesByEmail.isEmpty() || TextUtils.isEmpty(email) ? null : certificatesByEmail.get(email);
    }
}
