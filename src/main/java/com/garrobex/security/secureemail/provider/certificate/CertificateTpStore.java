/*
 * Serves certificates to the TpStore interface by querying a content provider for a single
 * certificate blob column. findCursor turns a numeric search type into a query for all rows, or by
 * email, issuer-and-serial or subject key id; an unsupported type or an empty value gives a null
 * cursor. findOne wraps the first row's blob and closes its cursor itself. findBegin hands the
 * open cursor to an iterator, and the caller must destroy that iterator to close the cursor.
 * Stored objects keep only the encoded bytes and re-parse them whenever a public key or the key
 * usage is needed.
 */
package com.garrobex.security.secureemail.provider.certificate;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.galsarel.provider.CertificateContract;
import app.galsarel.provider.UnifiedCertContract;
import common.AppLogger;

import com.garrobex.security.tp.TpStore;
import com.garrobex.security.tp.TpStoredObject;
import com.garrobex.security.tp.TpStoredObjectIterator;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import store.BodyFileStore;

public class CertificateTpStore implements TpStore {

    private static final Uri URI = UnifiedCertContract.toUnifiedCertUri(CertificateContract.CertificatesContract.certificatesUri);
    private static final String[] PROJECTION = { "certificate" };
    /**
     * Index into PROJECTION, whose only column is the certificate blob.
     */
    private static final int CERTIFICATE_COLUMN_INDEX = 0;

    private final Context mContext;

    public CertificateTpStore(final Context context) {

        mContext = context;
    }

    @Override
    public void destroy() {

        // We don't need to do anything here
    }

    /**
     * The iterator skips certificates without the key encipherment bit, whereas findOne returns
     * the first row regardless of key usage. A null cursor gives an iterator whose next always
     * returns null.
     */
    @Override
    public TpStoredObjectIterator findBegin(final int type, final int variant, final byte[] value) {

        return new CertificateCursorIterator(findCursor(type, variant, value));
    }

    @Override
    public TpStoredObject findOne(final int type, final int variant, final byte[] value) {

        TpStoredObject object = null;
        final Cursor cursor = findCursor(type, variant, value);

        if (cursor != null) {

            try {
                // Only the first row is read. A null blob there gives null instead of falling
                // through to a later row.
                if (cursor.moveToFirst()) {

                    final byte[] certificate = cursor.getBlob(CERTIFICATE_COLUMN_INDEX);
                    if (certificate != null) {

                        object = new CertificateStoredObject(certificate);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return object;
    }

    private Cursor findCursor(final int type, final int variant, final byte[] value) {

        // Types other than 0, 2, 3 and 4 reach the default case and produce a null cursor.
        switch (type) {

            case 0:

                return findAll();

            case 2:

                return findByEmailAddress(value);

            case 3:

                return findByIssuerSerial(value);

            case 4:

                return findBySubjectKeyId(value);

            default:

                // We don't support other types of search
                return null;
        }
    }

    private Cursor findAll() {

        return query(null, null);
    }

    private Cursor findByEmailAddress(final byte[] value) {

        if (isEmpty(value)) {

            return null;
        }

        // The bytes are decoded with the platform default charset and passed as a bound argument.
        return query("email=?", new String[] { new String(value) });
    }

    private Cursor findByIssuerSerial(final byte[] value) {

        if (isEmpty(value)) {

            return null;
        }

        // Binary columns are matched with an inline SQL hex blob literal, so no selection
        // arguments are passed.
        return query(createBlobSelection("issuer_and_serial_number", value), null);
    }

    private Cursor findBySubjectKeyId(final byte[] value) {

        if (isEmpty(value)) {

            return null;
        }

        return query(createBlobSelection("subject_key", value), null);
    }

    private static String createBlobSelection(final String column, final byte[] value) {

        // Capacity covers the column name, the four characters "= X'", the closing quote and two
        // characters per byte. For subject_key and a 20-byte id that is 11 + 5 + 40 = 56.
        final StringBuilder builder = new StringBuilder(column.length() + 5 + value.length * 2);

        builder.append(column);
        builder.append("= X'");
        BodyFileStore.appendHex(builder, value);
        builder.append('\'');

        return builder.toString();
    }

    private static boolean isEmpty(final byte[] value) {

        return value == null || value.length == 0;
    }

    private Cursor query(final String selection, final String[] selectionArgs) {

        return mContext.getContentResolver().query(URI, PROJECTION, selection, selectionArgs, null);
    }

    /**
     * Returns null for null bytes or unparsable data and logs the parse error. Callers read null
     * as no public key and no key usage.
     */
    private static X509Certificate createCertificate(final byte[] bytes) {

        X509Certificate certificate = null;

        if (bytes != null) {

            final ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            try {
                final CertificateFactory factory = CertificateFactory.getInstance("X.509");
                certificate = (X509Certificate) factory.generateCertificate(inputStream);
            } catch (final CertificateException exception) {

                AppLogger.error("SecureEmail", exception, "Error creating cert");
            }
        }

        return certificate;
    }

    private static final class CertificateStoredObject implements TpStoredObject {

        private final byte[] certificateBytes;

        private CertificateStoredObject(final byte[] bytes) {

            certificateBytes = bytes;
        }

        @Override
        public void destroy() {

        }

        @Override
        public byte[] getCertificateEncoded() {

            return certificateBytes;
        }

        /**
         * Only the encoded certificate is held, so there are no attributes and no private key to
         * return.
         */
        @Override
        public byte[] getAttributeById(final int id) {

            return null;
        }

        @Override
        public PrivateKey getPrivateKey() {

            return null;
        }

        @Override
        public PublicKey getPublicKey() {

            PublicKey publicKey = null;

            // The certificate is parsed again on every call.
            final X509Certificate certificate = createCertificate(certificateBytes);
            if (certificate != null) {

                publicKey = certificate.getPublicKey();
            }

            return publicKey;
        }

        private boolean hasKeyEncipherment() {

            boolean keyEncipherment = false;

            final X509Certificate cert = createCertificate(certificateBytes);
            if (cert != null) {

                final boolean[] keyUsage = cert.getKeyUsage();
                // KeyUsage bits follow the X.509 order, where index 2 is keyEncipherment. Without
                // the extension getKeyUsage returns null, and the certificate counts as lacking
                // the bit.
                if (keyUsage != null && keyUsage.length > 2) {

                    keyEncipherment = keyUsage[2];
                }
            }

            return keyEncipherment;
        }
    }

    private static final class CertificateCursorIterator implements TpStoredObjectIterator {

        private final Cursor cursor;

        private CertificateCursorIterator(final Cursor cursor) {

            this.cursor = cursor;
        }

        @Override
        public void destroy() {

            // The cursor is null when the type was unsupported or the value empty, and then there
            // is nothing to close.
            if (cursor != null) {

                cursor.close();
            }
        }

        @Override
        public TpStoredObject next() {

            // Rows with a null blob or without key encipherment are skipped, and null signals that
            // the cursor is exhausted.
            while (cursor != null && cursor.moveToNext()) {

                final byte[] certificate = cursor.getBlob(CERTIFICATE_COLUMN_INDEX);
                if (certificate != null) {

                    final CertificateStoredObject object = new CertificateStoredObject(certificate);
                    if (object.hasKeyEncipherment()) {
                        return object;
                    }
                }
            }

            return null;
        }
    }
}
