/*
 * Exposes Android KeyChain certificates and keys through the TpStore interface. Aliases the user
 * grants in the chooser are recorded in a one-table SQLite database. findBegin filters those
 * granted aliases by a search mode and returns an iterator of StoredCertificate objects, and each
 * of these fetches its certificate or keys from KeyChain when asked. Certificate bytes are cached
 * per alias for the life of the instance. A granted alias whose certificate can no longer be
 * fetched is deleted from the table.
 */
package com.garrobex.security.secureemail.processors;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import com.garrobex.security.tp.TpStore;
import com.garrobex.security.tp.TpStoredObject;
import com.garrobex.security.tp.TpStoredObjectIterator;
import com.garrobex.security.tp.TpX509Certificate;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public final class TpKeyChainStore implements TpStore {
    /**
     * Used for the alias database and for every KeyChain call.
     */
    private final Context mContext;
    /**
     * Maps an alias to the DER bytes of the first certificate in its chain. Only non-null values
     * are stored, so a failed fetch is tried again on the next lookup.
     */
    private final Map<String, byte[]> mCertCache;
    /**
     * Loaded from the database on the first findBegin and never reloaded. Aliases granted later,
     * and rows that getCertificateEncoded deletes later, do not change this list. The
     * null-certificate check keeps those deleted aliases out of results.
     */
    private ArrayList<String> mGrantedAliases;

    /**
     * Each method opens the writable database and closes it through try-with-resources, so no
     * connection is held between calls.
     */
    private static class GrantedKeysDbHelper extends SQLiteOpenHelper {
        public GrantedKeysDbHelper(Context context) {
            super(context, "KeyChainGrantedKeys.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // The alias column is not unique; insertAlias keeps one row per alias by checking
            // before it inserts.
            database.execSQL("create table KeyChainGrantedKeys("
                    + "id integer primary key autoincrement, alias text not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        }

        /**
         * Reads the current aliases on the same connection and inserts only when the alias is
         * absent, so granting the same key twice leaves one row.
         */
        void insertAlias(final String alias) {
            try (final SQLiteDatabase db = this.getWritableDatabase()) {
                ArrayList<String> aliases = queryAliases(db);

                if (!aliases.contains(alias)) {
                    ContentValues values = new ContentValues(1);
                    values.put("alias", alias);
                    db.insert("KeyChainGrantedKeys", null, values);
                }
            }

        }

        void deleteAlias(final String alias) {
            try (final SQLiteDatabase db = this.getWritableDatabase()) {
                db.delete("KeyChainGrantedKeys", "alias=?", new String[]{alias});
            }
        }

        ArrayList<String> getAllAliases() {
            try (final SQLiteDatabase db = this.getWritableDatabase()) {
                return queryAliases(db);
            }
        }

        /**
         * Uses the caller's connection and leaves closing it to the caller. Results are sorted by
         * alias, and an empty table gives an empty list.
         */
        ArrayList<String> queryAliases(final SQLiteDatabase db) {
            try (Cursor cursor = db.query("KeyChainGrantedKeys", new String[]{"alias"}, null, null, null, null,
                    "alias ASC", null)) {
                final ArrayList<String> aliases = new ArrayList<>(cursor.getCount());

                while (cursor.moveToNext()) {
                    aliases.add(cursor.getString(0));
                }

                return aliases;
            }
        }
    }

    public TpKeyChainStore(Context appContext) {
        mCertCache = new HashMap<>();
        mContext = appContext;
    }

    private void deleteFromGrantedKeys(final String alias) {
        try (final GrantedKeysDbHelper dbHelper = new GrantedKeysDbHelper(mContext)) {
            dbHelper.deleteAlias(alias);
        }
    }

    /**
     * Static, so grants can be listed without a store instance. The array is empty when nothing
     * has been granted.
     */
    public static String[] getAllGrantedKeys(Context context) {
        final List<String> list = getAllGrantedKeysAsList(context);
        return list.toArray(new String[list.size()]);
    }

    private static ArrayList<String> getAllGrantedKeysAsList(Context context) {
        try (final GrantedKeysDbHelper dbHelper = new GrantedKeysDbHelper(context)) {
            return dbHelper.getAllAliases();
        }
    }

    /**
     * Checks the cache first, then asks KeyChain through a temporary StoredCertificate. If an
     * alias's chain is missing or empty, this returns null and the alias's row is deleted, so
     * findBegin never lists that alias.
     */
    private byte[] getCertificateEncoded(final String alias) {
        byte[] encoded;

        if ((encoded = mCertCache.get(alias)) != null) {
            return encoded;
        } else {
            encoded = new StoredCertificate(alias).getCertificateEncoded();
            if (encoded == null) {
                deleteFromGrantedKeys(alias);
                mCertCache.remove(alias);
            } else {
                mCertCache.put(alias, encoded);
            }
        }

        return encoded;
    }

    private ArrayList<String> getGrantedAliases() {
        if (mGrantedAliases == null) {
            mGrantedAliases = getAllGrantedKeysAsList(mContext);
        }
        return mGrantedAliases;
    }

    /**
     * Blocking form: starts the KeyChain chooser, then waits on the holder's monitor until the
     * callback marks it done. Returns the chosen alias, or null when none was picked.
     */
    @Deprecated
    public static String requestNewKey(Activity activity) {
        final AliasHolder holder = new AliasHolder();
        // The null and zero arguments leave key types, issuers, host, port and the preselected
        // alias unset.
        KeyChain.choosePrivateKeyAlias(activity, new KeyChainAliasCallback() {
                    @Override
                    public void alias(String alias) {
                        // A null alias means no key was chosen. Nothing is stored, but the waiting
                        // thread is still released.
                        if (alias != null) {
                            try (final GrantedKeysDbHelper dbHelper = new GrantedKeysDbHelper(activity
                                            .getApplicationContext())) {
                                dbHelper.insertAlias(alias);
                            }
                        }
                        // Setting done under the lock the waiter holds lets the loop below see the
                        // result even if the callback runs before the wait starts.
                        synchronized (holder) {
                            holder.alias = alias;
                            holder.done = true;
                            holder.notify();
                        }
                    }
                }, null, null, null, 0, null
        );

        synchronized (holder) {
            try {
                while (!holder.done) {
                    holder.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return holder.alias;
    }

    /**
     * Asynchronous form: records a chosen alias, then passes the result, including null, to
     * aliasCallback when one is given.
     */
    public static void requestNewKey(Activity activity, final KeyChainAliasCallback aliasCallback) {
        KeyChain.choosePrivateKeyAlias(activity, new KeyChainAliasCallback() {
                    @Override
                    public void alias(String alias) {
                        if (alias != null) {
                            try (final GrantedKeysDbHelper dbHelper = new GrantedKeysDbHelper(activity
                                            .getApplicationContext())) {
                                dbHelper.insertAlias(alias);
                            }
                        }
                        if (aliasCallback != null) {
                            aliasCallback.alias(alias);
                        }
                    }
                }, null, null, null, 0, null
        );
    }

    public static boolean unlockApi(Long pw) {
        return false;
    }

    @Override
    public void destroy() {
    }

    @Override
    public TpStoredObject findOne(int mode, int oidType, byte[] id) {
        return null;
    }

    /**
     * The mode picks the match rule, and any other mode gives an empty iterator. Every mode keeps
     * only aliases whose certificate can be fetched. That lookup can also delete dead aliases from
     * the table.
     */
    @Override
    public TpStoredObjectIterator findBegin(int mode, int oidType, byte[] id) {
        final ArrayList<String> keys = this.getGrantedAliases();
        final ArrayList<String> results = new ArrayList<>(keys.size());

        switch (mode) {
            // all granted aliases
            case 0: {
                for (String key : keys) {
                    if (getCertificateEncoded(key) != null) {
                        results.add(key);
                    }
                }
                break;
            }
            // by alias
            case 10: {
                // Mode 10 needs oidType 1 and a non-empty id. The id bytes are read back as the
                // alias, so "work".getBytes() finds the granted alias "work".
                if (oidType != 1 || id == null || id.length <= 0) {
                    break;
                }

                final String key = new String(id);
                if (keys.contains(key) && getCertificateEncoded(key) != null) {
                    results.add(key);
                }
                break;
            }
            // by subject email address
            case 2: {
                if (id != null) {
                    // The email comparison ignores case, and a null id gives no results.
                    final String email = new String(id);
                    for (String key : keys) {
                        TpX509Certificate cert;
                        byte[] certEn = getCertificateEncoded(key);
                        if (certEn != null && (cert = new TpX509Certificate(certEn)) != null) {
                            try (final TpX509Certificate tmp = cert) {
                                if (email.equalsIgnoreCase(tmp.getEmailAddress())) {
                                    results.add(key);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // by subject key identifier extension
            case 4: {
                for (String key : keys) {
                    final byte[] certEn = getCertificateEncoded(key);
                    if (certEn != null) {
                        try (final TpX509Certificate cert = new TpX509Certificate(certEn)) {
                            // Compares the subject key identifier extension with id byte for byte;
                            // Arrays.equals also counts two nulls as equal.
                            if (Arrays.equals(cert.getExtensionByOid(TpX509Certificate.TP_OID_PKIX_CE_SUBJECT_KEY_ID),
                                    id)) {
                                results.add(key);
                            }
                        }
                    }
                }
                break;
            }
            // by issuer and serial number
            case 3: {
                for (String key : keys) {
                    final byte[] certEn = getCertificateEncoded(key);
                    if (certEn != null) {
                        try (final TpX509Certificate cert = new TpX509Certificate(certEn)) {
                            // Same rule, applied to the certificate's issuer-and-serial encoding.
                            if (Arrays.equals(cert.getIssuerAndSerialNumber(), id)) {
                                results.add(key);
                            }
                        }
                    }
                }
                break;
            }
        }

        // Iterates over a snapshot of the matched aliases and creates a StoredCertificate on each
        // call to next.
        return new AliasIterator(results.listIterator());
    }

    private static class AliasHolder {
        String alias;
        boolean done;
    }

    /**
     * Holds only an alias. The certificate and keys are read from KeyChain on each call, except
     * that getCertificateEncoded checks the store's cache first.
     */
    private class StoredCertificate implements TpStoredObject {

        private final String alias;

        StoredCertificate(final String alias) {
            this.alias = alias;
        }

        @Override
        public void destroy() {
        }

        @Override
        public byte[] getAttributeById(int type) {
            // Type 1 returns the alias as bytes, the same form that findBegin mode 10 reads back.
            if (type != 1) {
                return null;
            } else {
                return alias.getBytes();
            }
        }

        /**
         * Index 0 is the chain's end-entity certificate. Any exception is printed and turned into
         * null.
         */
        private byte[] fetchEncodedCertificate() {
            try {
                final X509Certificate[] certs = KeyChain.getCertificateChain(mContext, alias);
                if (certs != null && certs.length > 0) {
                    return certs[0].getEncoded();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public byte[] getCertificateEncoded() {
            byte[] encoded;

            if ((encoded = mCertCache.get(alias)) != null) {
                return encoded;
            } else {
                return fetchEncodedCertificate();
            }
        }

        @Override
        public PrivateKey getPrivateKey() {
            try {
                return KeyChain.getPrivateKey(mContext, alias);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Takes the key from the chain's first certificate, fetched fresh rather than from the
         * cache.
         */
        @Override
        public PublicKey getPublicKey() {
            try {
                final X509Certificate[] certs = KeyChain.getCertificateChain(mContext, alias);
                if (certs != null && certs.length > 0) {
                    return certs[0].getPublicKey();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private class AliasIterator implements TpStoredObjectIterator {

        private final ListIterator<String> iterator;

        AliasIterator(ListIterator<String> innerIterator) {
            iterator = innerIterator;
        }

        @Override
        public void destroy() {
        }

        @Override
        public TpStoredObject next() {
            // Returns null, not an exception, to mark the end of the results.
            if (iterator.hasNext()) {
                return new StoredCertificate(iterator.next());
            } else {
                return null;
            }
        }
    }
}
