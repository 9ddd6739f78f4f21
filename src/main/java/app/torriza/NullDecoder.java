/*
 * Stands in as the decoder when secure content cannot be processed: it decodes nothing and only
 * records why. It stores a result code and an encoding chosen from the message type, marks
 * certificate and signature status as unknown, and saves the DecodedInfo row. For clear-signed
 * types it first fetches the full MIME source.
 */
package app.torriza;

import android.content.Context;
import android.net.Uri;

import app.certificate.CertificateStatus;

import app.common.Logger2;

import com.garrobex.message.service.MessageValue;
import com.garrobex.security.secureemail.constants.Encoding;
import com.garrobex.security.secureemail.constants.EncodingAction;
import com.garrobex.security.secureemail.constants.EncodingType;
import com.garrobex.security.secureemail.constants.SignatureStatus;

import app.renlefen.SecureEmailHelper;

import renlefen.SecureEmailResultCode;

import contract.SignatureType;

public class NullDecoder extends BaseSecureDecoder
{
    public NullDecoder(MessageValue msg, Context context, SignatureType pbMessageType)
    {
        super(msg, context, EncodingType.SMIME, pbMessageType);
    }

    /**
     * Chooses the stored result code from the message type and sets the matching encoding.
     * Receipts keep the encoding already held in decodedInfo.
     */
    private int resolveResultCode()
    {
        int rc;
        switch(messageType)
        {
            case PGP_CLEAR_SIGNED:
                rc = SecureEmailResultCode.PGP_NOT_SUPPORTED.getCode();
                decodedInfo.encoding = Encoding.valueOf(EncodingType.PGP, EncodingAction.SIGN).value();
                break;
            case SMIME_CLEAR_SIGNED:
                rc = SecureEmailResultCode.SECURE_EMAIL_NOT_AVAILABLE_SIG.getCode();
                decodedInfo.encoding = Encoding.valueOf(EncodingType.SMIME, EncodingAction.SIGN).value();
                break;
            case SMIME_ENCRYPTED:
                rc = SecureEmailResultCode.SECURE_EMAIL_NOT_AVAILABLE.getCode();
                decodedInfo.encoding = Encoding.valueOf(EncodingType.SMIME, EncodingAction.ENCRYPT).value();
                break;
            case SMIME_OPAQUE_SIGNED:
                rc = SecureEmailResultCode.SECURE_EMAIL_NOT_AVAILABLE.getCode();
                decodedInfo.encoding = Encoding.valueOf(EncodingType.SMIME, EncodingAction.SIGN).value();
                break;
            case SMIME_RECEIPT:
                rc = SecureEmailResultCode.RECEIPT_NOT_SUPPORTED.getCode();
                break;
            default:
                String msg = "NullDecoder: unexpected message type %d";
                Logger2.warn("SecureEmail", msg, messageType.getValue());
                rc = SecureEmailResultCode.GENERAL_FAILURE.getCode();
                break;
        }

        // On a non-ARM device the code is always PROCESSOR_NOT_SUPPORTED, but the encoding chosen
        // above is still kept.
        if(!SecureEmailHelper.isArmDevice())
        {
            // Secure email is not supported on this processor
            rc = SecureEmailResultCode.PROCESSOR_NOT_SUPPORTED.getCode();
        }
        return rc;
    }

    @Override
    protected Uri decodeContent()
    {
        // Only the clear-signed types trigger a full MIME download before saving.
        if(messageType == SignatureType.SMIME_CLEAR_SIGNED || messageType == SignatureType.PGP_CLEAR_SIGNED)
        {
            downloadFullMime();
        }

        decodedInfo.certificateStatus = CertificateStatus.CERTIFICATE_STATUS_UNKNOWN.getCode();
        decodedInfo.signatureStatus = SignatureStatus.UNKNOWN.value();
        // Certificate and signature status are reset to unknown before saving, so values from an
        // earlier stored row are overwritten.
        return saveDecodedInfo(resolveResultCode());
    }
}
