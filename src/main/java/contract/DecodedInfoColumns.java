package contract;

import android.net.Uri;

/**
 * The decoding results of secure messages in the secure message provider (path "decodedinfo"), one row per account and message.
 */
public final class DecodedInfoColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/decodedinfo");
    public static final Uri NOTIFY_URI = CONTENT_URI;

    public static final String[] PROJECTION = {"_id", "message_id", "account_id", "encoding", "decode_error", "decode_error_description", "compression_alg", "signature_alg", "hash_alg", "content_cipher", "key_exchange_alg", "signature_status", "chain_status", "certificate_status", "certificate_details_status", "certificate_chain_files", "signing_cert_file_name", "signed_by", "raw_certificate_data"};

    private DecodedInfoColumns() {
    }
}
