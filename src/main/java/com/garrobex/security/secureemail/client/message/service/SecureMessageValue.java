package com.garrobex.security.secureemail.client.message.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;

import java.util.ArrayList;
import java.util.List;

import renlefen.SecureAttachmentValue;

/**
 * The value class for encoded messages.
 */
public class SecureMessageValue extends MessageValue {

    /**
     * The message encoding
     */
    public int encoding;

    /**
     * The list of certificates associated with this message.
     */
    public ArrayList<SecureMessageEmailCertificateValue> certificates;

    /**
     * The senders signing certificate status.
     */
    private int senderSignCertStatus;

    /**
     * The senders encryption certificate status.
     */
    private int senderEncryptCertStatus;

    /**
     * Reads from the parcel.
     * @param parcel The parcel from which we get our data.
     */
    public SecureMessageValue(final Parcel parcel) {
        // Reads must follow writeToParcel exactly: the MessageValue data first, then the encoding
        // and status ContentValues, the certificate list, and last the two status ints.
        super(parcel);
        ContentValues contentValues = ContentValues.CREATOR.createFromParcel(parcel);
        readCertStatusFrom(contentValues);
        certificates = new ArrayList<SecureMessageEmailCertificateValue>();
        // The class loader of SecureMessageEmailCertificateValue lets readList find that class's
        // CREATOR.
        parcel.readList(certificates, SecureMessageEmailCertificateValue.class.getClassLoader());
        // These replace the statuses just taken from the ContentValues. writeToParcel puts the
        // same two fields in both places, so the results agree.
        senderSignCertStatus = parcel.readInt();
        senderEncryptCertStatus = parcel.readInt();
    }

    /**
     * Writes the value's encoding and certificate statuses to content values.
     * @return The content values that represent the value's attributes
     */
    private ContentValues toCertStatusValues() {
        ContentValues result = new ContentValues();
        result.put("encoding", encoding);
        result.put("senders_sign_cert_status", senderSignCertStatus);
        result.put("senders_encrypt_cert_status", senderEncryptCertStatus);
        return result;
    }

    /**
     * Get the value of senderEncryptCertStatus.
     * @return The value of senderEncryptCertStatus.
     */
    public int getSenderEncryptCertStatus() {
        return senderEncryptCertStatus;
    }

    /**
     * Get the value of senderSignCertStatus.
     * @return The value of senderSignCertStatus.
     */
    public int getSenderSignCertStatus() {
        return senderSignCertStatus;
    }

    /**
     * Reads the encoding and certificate statuses that are present in the values.
     * @param values The values from which we read our values.
     */
    public void readCertStatusFrom(final android.content.ContentValues values) {
        // Only keys that are present are applied, so a partial ContentValues leaves the other
        // fields as they were. A key mapped to null would fail when unboxed into the int field.
        if (values.containsKey("encoding")) {
            encoding = values.getAsInteger("encoding");
        }
        if (values.containsKey("senders_sign_cert_status")) {
            senderSignCertStatus = values.getAsInteger("senders_sign_cert_status");
        }
        if (values.containsKey("senders_encrypt_cert_status")) {
            senderEncryptCertStatus = values.getAsInteger("senders_encrypt_cert_status");
        }
    }

    /**
     * Loads the attachments that are associated with the message.
     * @param context The context to use to load attachments
     * @return The attachments related to this message
     */
    @Override
    protected List<MessageAttachmentValue> loadAttachments(final Context context) {
        // Attachments come from SecureAttachmentValue, keyed by the inherited id.
        return SecureAttachmentValue.getForMessage(context, id);
    }

    /**
     * Write the value to a parcel.
     * @param parcel The parcel to which we are writing.
     * @param i Flags about the parcel.
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        super.writeToParcel(parcel, i);
        // Written after the base class data so the Parcel constructor can call super(parcel) first
        // and read these next.
        toCertStatusValues().writeToParcel(parcel, i);
        parcel.writeList(certificates);
        parcel.writeInt(senderSignCertStatus);
        parcel.writeInt(senderEncryptCertStatus);
    }

    public static final Creator<SecureMessageValue> CREATOR = new Creator<SecureMessageValue>() {
        public SecureMessageValue createFromParcel(final Parcel parcel) {
            return new SecureMessageValue(parcel);
        }

        public SecureMessageValue[] newArray(final int i) {
            return new SecureMessageValue[i];
        }
    };
}
