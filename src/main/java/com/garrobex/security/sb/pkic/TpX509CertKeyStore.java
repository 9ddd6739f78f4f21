/*
 * Serves certificates held in a Java KeyStore to the subject and issuer-serial lookups of
 * TpX509CertStore. The constructor keeps an optional trusted identity only when the store has an
 * alias for it. It then chooses how subjects map to aliases: MD5 for a default store, or SHA1 or
 * MD5 inferred from alias names otherwise. With an algorithm set, subject lookups search by hashed
 * alias; with none, the base class scans every certificate through CertIterator.
 */
package com.garrobex.security.sb.pkic;

import android.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class TpX509CertKeyStore extends TpX509CertStore {
    private static final String LOG_TAG = "certmgr:libSbPkic:TpX509CertKeyStore";

    /**
     * Constructor.
     *
     * @param store A valid Java key store.
     */
    public TpX509CertKeyStore(KeyStore store) {
        // With no trusted identity, getCertByIssuerSerial returns null, and the aliases are
        // inspected for hash indexing.
        this(store, null, false);
    }

    public TpX509CertKeyStore(KeyStore store, X509Certificate trustedIdentity, boolean defaultStore) {
        if (store == null) throw new IllegalArgumentException("key store is null");
        mKeyStore = store;
        if (trustedIdentity != null) {
            try {
                // A KeyStoreException here is printed and leaves the identity null.
                if (mKeyStore.getCertificateAlias(trustedIdentity) != null) {
                    mtrustedIdentity = trustedIdentity;
                }
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }
        mDefaultStore = defaultStore;
        if (defaultStore) {
            // No alias scan is done; lookups use system: and user: aliases built from an MD5
            // subject hash.
            mAliasHashAlgorithm = "MD5";
        } else {
            // When indexing fails, mAliasHashAlgorithm stays null and subject lookups fall back to
            // a full scan.
            setAliasIndexing(store);
        }
    }

    @Override
    public byte[] getCertificateByAlias(byte[] subject) {
        try {
            byte[] cert;
            // A null hash, which comes from an unavailable algorithm, skips both searches and
            // yields null.
            String hash = getSubjectNameHash(subject, mAliasHashAlgorithm);
            if (hash != null) {
                if (mDefaultStore) { // search system folder
                    // Only the .0 entry is tried, first under system: and then under user:.
                    String alias = "system:" + hash + ".0";
                    Certificate result = mKeyStore.getCertificate(alias);
                    if (result != null) {
                        cert = result.getEncoded();
                        return cert;
                    }
                    alias = "user:" + hash + ".0"; // otherwise check the user folder
                    result = mKeyStore.getCertificate(alias);
                    if (result != null) {
                        cert = result.getEncoded();
                        return cert;
                    }
                } else { // otherwise search key store with alias indexes
                    // Matching is by substring, so the first alias in snapshot order whose text
                    // contains the hash is used.
                    for (Iterator<String> it = mKeyStoreAliases.iterator(); it.hasNext(); ) {
                        String alias = it.next();
                        if (alias.contains(hash)) {
                            Certificate result = mKeyStore.getCertificate(alias);
                            if (result != null) {
                                cert = result.getEncoded();
                                return cert;
                            }
                        }
                    }
                }
            }
        } catch (KeyStoreException | CertificateEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected Iterable<X509Certificate> getCertificates() {
        // A new iterator is created on each request so it reflects the current key store contents.
        return new Iterable<X509Certificate>() {
            @Override
            public Iterator<X509Certificate> iterator() {
                // If the aliases cannot be listed, iteration is empty rather than throwing.
                try {
                    return new CertIterator();
                } catch (KeyStoreException e) {
                    Log.d(LOG_TAG, "Failed to initialize certificate iterator", e);
                    return Collections.emptyIterator();
                }
            }
        };
    }

    /**
     * Returns true only when every alias has exactly one ':' and one '.', with only hex digits
     * from the ':' to a later '.', and the first alias contains its certificate's subject hash
     * under SHA1 or else MD5; an empty store returns false.
     */
    private boolean setAliasIndexing(KeyStore store) {
        boolean rval = false;
        try {
            mKeyStoreAliases = Collections.list(store.aliases());
            // Cleared first so that any early return leaves the full-scan fallback in place.
            mAliasHashAlgorithm = null;
            for (Iterator<String> it = mKeyStoreAliases.iterator(); it.hasNext(); ) {
                String alias = it.next();

                // alias pattern is <owner>:<hash>.<index>
                // check ':'
                int colon = alias.indexOf(":");
                // One alias that breaks the pattern ends indexing for the whole store.
                if (colon == -1) return rval;
                if (colon != alias.lastIndexOf(":")) return rval;

                // check '.'
                int dot = alias.indexOf(".");
                if (dot == -1) return rval;
                if (dot != alias.lastIndexOf(".")) return rval;

                int d;
                // Checks that each character after ':' up to '.' is hex: in system:9d8f1c2a.0 the
                // eight characters 9d8f1c2a all pass.
                colon++;
                while (colon < dot) {
                    d = Character.digit(alias.charAt(colon++), 16);
                    if (d == -1) return false;
                }
            }
            // determine alias hash
            if (mKeyStoreAliases.size() > 0) {
                // Only the first alias is sampled, and the algorithm found for it is then applied
                // to every lookup.
                String hashAlias = mKeyStoreAliases.get(0);
                X509Certificate cert = (X509Certificate)mKeyStore.getCertificate(hashAlias);
                byte[] certSubject = cert.getSubjectX500Principal().getEncoded();

                // SHA1 is tried first, so it wins if both hashes happen to appear in the alias.
                if (determineHash(hashAlias, certSubject, "SHA1")) {
                    rval = true;
                } else if (determineHash(hashAlias, certSubject, "MD5")) {
                    rval = true;
                } else {
                    Log.d(LOG_TAG, "Unrecognized hash digest for certificate alias");
                }
            }
        } catch (KeyStoreException e) {
            rval = false;
        }
        return rval;
    }

    /**
     * Sets mAliasHashAlgorithm only on a match, leaving it unchanged after a failed try.
     */
    private boolean determineHash(String alias, byte[] certSubject, String hashAlgorithm) {
        String certSubjectHash = getSubjectNameHash(certSubject, hashAlgorithm);
        if (certSubjectHash != null && alias.contains(certSubjectHash)) {
            mAliasHashAlgorithm = hashAlgorithm;
            return true;
        }
        return false;
    }

    private String getSubjectNameHash(byte[] subject, String hashAlgorithm) {
        String subjectNameHash = null;
        try {
            MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
            byte[] digest = md.digest(subject);

            // The first four digest bytes are read little-endian: 12 34 56 78 give 0x78563412,
            // printed as 78563412. %08x prints a negative int as its eight unsigned hex digits, so
            // the result has eight lowercase characters.
            int val = (digest[0]&0xff) |
                    ((digest[1] & 0xff) << 8) |
                    ((digest[2] & 0xff) << 16) |
                    ((digest[3] & 0xff) << 24);

            subjectNameHash = String.format("%08x", val);

        } catch (NoSuchAlgorithmException e) {
            // Returning null makes callers treat the subject as unmatched.
            Log.e(LOG_TAG, "Exception, hash " + hashAlgorithm + " not supported", e);
        }
        return subjectNameHash;
    }

    /**
     * Lazily walks the store's aliases, yielding only X509Certificate entries and keeping the next
     * one prefetched so that hasNext is a null check.
     */
    private class CertIterator implements Iterator<X509Certificate> {
        private final Enumeration<String> mAliasEnum;
        private X509Certificate mNextCert;

        CertIterator() throws KeyStoreException {
            mAliasEnum = mKeyStore.aliases();
            // Prefetching here makes hasNext correct before the first call to next.
            advanceCursor();
        }

        @Override
        public boolean hasNext() {
            return mNextCert != null;
        }

        @Override
        public X509Certificate next() {
            final X509Certificate nextCert = mNextCert;
            if (nextCert == null) throw new NoSuchElementException();
            advanceCursor();
            return nextCert;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Advance to the next X509Certificate entry.
         *
         * Member field mNextCert will be set to null if no more certificate entries can be found.
         */
        private void advanceCursor() {
            // Cleared first so that running out of aliases leaves hasNext false.
            mNextCert = null;
            // search for next certificate
            while (mAliasEnum.hasMoreElements()) {
                final Certificate cert;
                try {
                    cert = mKeyStore.getCertificate(mAliasEnum.nextElement());
                } catch (KeyStoreException e) {
                    // A failing alias is skipped instead of ending the iteration.
                    Log.d(LOG_TAG, "Failed to retrieve certificate from key store", e);
                    // try next certificate
                    continue;
                }

                // null means the entry holds no certificate
                if (cert != null && cert instanceof X509Certificate) {
                    mNextCert = (X509Certificate) cert;
                    break;
                }
            }
        }
    }

    private final KeyStore mKeyStore;
    private boolean mDefaultStore = false;
    /**
     * Alias snapshot taken once by setAliasIndexing for non-default stores, and null for default
     * ones; indexed lookups do not see aliases added later.
     */
    private List<String> mKeyStoreAliases;
}
