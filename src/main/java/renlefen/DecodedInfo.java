package renlefen;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import app.common.Logger2;

import java.nio.ByteBuffer;

/**
 * A transfer object for the decoded_info table.
 */
public class DecodedInfo {

    /**
     * -1 stands until a row supplies "_id". readContentValues changes it only when that key is
     * present.
     */
    public long id = -1;
    public long accountId;
    public long messageId;

    /**
     * The type of encoding
     */
    public int  encoding;

    /**
     * The error code for any errors
     */
    public int  decodeError;

    /**
     * If there is a decoding error, the error description
     */
    public String decodeErrorDescription;

    /**
     * The type of compression algorithm if the message is compressed
     */
    public int  compressionAlg;

    /**
     * The type of signature algorithm
     */
    public int  signatureAlg;

    /**
     * The type of hash algorithm
     */
    public int  hashAlg;

    /**
     * The type of encryption used for content
     */
    public int  contentCipher;

    /**
     * The key exchange algorithm used for encrypted content
     */
    public int  keyExchangeAlg;

    /**
     * The signature status for the message
     */
    public int  signatureStatus;

    /**
     * The certificate chain status for the signing certificate
     */
    public int  chainStatus;

    /**
     * The certificate details status for the signing certificate
     */
    public int  certificateDetailsStatus;

    /**
     * The overall certificate status
     */
    public int  certificateStatus;

    /**
     * The files that contain the certificates used in verification
     */
    public String certificateChainFiles;

    /**
     * The file that contains leaf certificate used in verification
     */
    public String signingCertFileName;

    /**
     * The packed raw leaf and chain certificates
     */
    public byte [] rawCertificateData;

    /**
     * A string to identify the signer of the message
     */
    public String signedBy;

    /**
     * Filled lazily from rawCertificateData by getLeafCertificate.
     */
    private byte [] leafCertificate;
    private byte [] chainCertificate;

    /**
     * Copy from a cursor
     * @param cursor the cursor to copy from
     */
    public DecodedInfo (Cursor cursor){
        readCursor(cursor);
    }

    public DecodedInfo() {
    }

    // Helper routine for readCursor(...)
    private void putBlobIfPresent(Cursor c, ContentValues cv, String columnName) {
        // The blob is copied only when the column exists and is not NULL. Otherwise
        // readContentValues leaves rawCertificateData unchanged.
        int idx = c.getColumnIndex(columnName);
        if ((idx != -1) && !c.isNull(idx)) {
            cv.put(columnName, c.getBlob(idx));
        }
    }

    // Layout: leaf length, leaf bytes, chain length, chain bytes
    private byte[] packRawCertificates(byte[] leaf, byte[] chain) {
        try {
            int leafLength = leaf == null ? 0 : leaf.length;
            int chainLength = chain == null ? 0 : chain.length;
            // Null arrays are stored as length 0. A 3-byte leaf and a 2-byte chain give 4+3+4+2 =
            // 13 bytes, with the ints in ByteBuffer's default big-endian order.
            ByteBuffer buf = ByteBuffer.allocate(4 + leafLength + 4 + chainLength);
            buf.putInt(leafLength);
            if (leafLength > 0) {
                buf.put(leaf, 0, leafLength);
            }
            buf.putInt(chainLength);
            if (chainLength > 0) {
                buf.put(chain, 0, chainLength);
            }
            return buf.array();
        } catch (RuntimeException e) {
            Logger2.errorWithCause("DecodedInfoValue", e, "Error packing raw certificates");
            // Null here leaves rawCertificateData null after setRawCertificates.
            return null;
        }
    }

    private void unpackRawCertificates() {
        // Null or empty raw data leaves both fields null, and the unpack is tried again on the
        // next getLeafCertificate call.
        if ((rawCertificateData != null) && (rawCertificateData.length > 0)) {
            try {
                // room is the byte count after the two 4-byte length fields. For 13 bytes it is 5,
                // so a 3-byte leaf leaves at most 2 bytes for the chain.
                int room = rawCertificateData.length - 4 - 4;
                ByteBuffer buf = ByteBuffer.wrap(rawCertificateData);
                int leafLength = buf.getInt();
                // The bounds checks stop a corrupt length from causing a huge allocation. Data
                // shorter than 8 bytes makes room negative or underflows the buffer; both end in
                // the catch.
                if ((leafLength < 0) || (leafLength > room)) throw new RuntimeException("Overflow");
                leafCertificate = new byte[leafLength];
                buf.get(leafCertificate, 0, leafLength);
                int chainLength = buf.getInt();
                if ((chainLength < 0) || (chainLength > (room - leafLength))) throw new RuntimeException("Overflow");
                chainCertificate = new byte[chainLength];
                buf.get(chainCertificate, 0, chainLength);
            } catch (RuntimeException e) {
                Logger2.warn("DecodedInfoValue", "Fallback to use mRawCertificateData");
                // On malformed data both fields point at the raw array itself, so callers get
                // bytes instead of null.
                leafCertificate = rawCertificateData;
                chainCertificate = rawCertificateData;
            }
        }
    }

    public byte[] getLeafCertificate() {
        if (leafCertificate == null) {
            unpackRawCertificates();
        }
        return leafCertificate;
    }

    public void setRawCertificates(byte[] leafCertificate, byte[] chainCertificate) {
        rawCertificateData = packRawCertificates(leafCertificate, chainCertificate);
        this.leafCertificate = null;
        this.chainCertificate = null;
    }

    /**
     * Initialize the attributes from the supplied {@link ContentValues}.
     * @param values supplies the columns to initialize member attributes.
     */
    public void readContentValues(ContentValues values) {
        if (values.containsKey("_id")) {
            // A key present with a null value throws when unboxed into the primitive field, so
            // present values must be non-null.
            id = values.getAsLong("_id");
        }
        if (values.containsKey("account_id")) {
            accountId = values.getAsLong("account_id");
        }
        if (values.containsKey("message_id")) {
            messageId = values.getAsLong("message_id");
        }
        if (values.containsKey("encoding")) {
            encoding = values.getAsInteger("encoding");
        }
        if (values.containsKey("decode_error")) {
            decodeError = values.getAsInteger("decode_error");
        }
        if (values.containsKey("decode_error_description")) {
            decodeErrorDescription = values.getAsString("decode_error_description");
        }
        if (values.containsKey("compression_alg")) {
            compressionAlg = values.getAsInteger("compression_alg");
        }
        if (values.containsKey("signature_alg")) {
            signatureAlg = values.getAsInteger("signature_alg");
        }
        if (values.containsKey("hash_alg")) {
            hashAlg = values.getAsInteger("hash_alg");
        }
        if (values.containsKey("content_cipher")) {
            contentCipher = values.getAsInteger("content_cipher");
        }
        if (values.containsKey("key_exchange_alg")) {
            keyExchangeAlg = values.getAsInteger("key_exchange_alg");
        }
        if (values.containsKey("signature_status")) {
            signatureStatus = values.getAsInteger("signature_status");
        }
        if (values.containsKey("chain_status")) {
            chainStatus = values.getAsInteger("chain_status");
        }
        if (values.containsKey("certificate_details_status")) {
            certificateDetailsStatus = values.getAsInteger("certificate_details_status");
        }
        if (values.containsKey("certificate_status")) {
            certificateStatus = values.getAsInteger("certificate_status");
        }
        if (values.containsKey("certificate_chain_files")) {
            certificateChainFiles = values.getAsString("certificate_chain_files");
        }
        if (values.containsKey("signing_cert_file_name")) {
            signingCertFileName = values.getAsString("signing_cert_file_name");
        }
        if (values.containsKey("raw_certificate_data")) {
            rawCertificateData = values.getAsByteArray("raw_certificate_data");
            leafCertificate = null;
            chainCertificate = null;
        }
        if (values.containsKey("signed_by")) {
            signedBy = values.getAsString("signed_by");
        }
    }

    /**
     * Initializes the data from the supplied cursor.
     * @param c Cursor that should be advanced to the next row before calling.
     */
    public void readCursor(Cursor c) {
        // Only columns in the cursor's projection are copied, so a partial projection leaves the
        // other fields as they were.
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorLongToContentValuesIfPresent(c, values, "_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(c, values, "account_id");
        // Read as a string; getAsLong in readContentValues converts it back to a long.
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "message_id");
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, values, "encoding");
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, values, "decode_error");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "decode_error_description");
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, values, "compression_alg");
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, values, "signature_alg");
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, values, "hash_alg");
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, values, "content_cipher");
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, values, "key_exchange_alg");
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, values, "signature_status");
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, values, "chain_status");
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, values, "certificate_details_status");
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, values, "certificate_status");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "certificate_chain_files");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "signing_cert_file_name");
        putBlobIfPresent(c, values, "raw_certificate_data");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "signed_by");
        readContentValues(values);
    }

    /**
     * Convert the object into a set of ContentValues for persisting in the database
     * @param withoutId true to exclude the id
     * @return the content values for this object
     */
    public ContentValues toContentValues(boolean withoutId) {
        ContentValues cv = new ContentValues();
        if (!withoutId) {
            // When withoutId is true, "_id" is left out of the values.
            cv.put("_id", this.id);
        }
        cv.put("account_id", this.accountId);
        cv.put("message_id", this.messageId);
        cv.put("encoding", this.encoding);
        cv.put("decode_error", this.decodeError);
        cv.put("decode_error_description", this.decodeErrorDescription);
        cv.put("compression_alg", this.compressionAlg);
        cv.put("signature_alg", this.signatureAlg);
        cv.put("hash_alg", this.hashAlg);
        cv.put("content_cipher", this.contentCipher);
        cv.put("key_exchange_alg", this.keyExchangeAlg);
        cv.put("signature_status", this.signatureStatus);
        cv.put("chain_status", this.chainStatus);
        cv.put("certificate_details_status", this.certificateDetailsStatus);
        cv.put("certificate_status", this.certificateStatus);
        cv.put("certificate_chain_files", this.certificateChainFiles);
        cv.put("signing_cert_file_name", this.signingCertFileName);
        // Only the packed form is persisted; the unpacked leaf and chain fields are never written.
        cv.put("raw_certificate_data", this.rawCertificateData);
        cv.put("signed_by", this.signedBy);
        return cv;
    }
}
