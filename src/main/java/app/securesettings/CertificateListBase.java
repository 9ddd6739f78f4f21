/*
 * Keeps the certificates available for signing and for encryption, the selected identifier of
 * each, and parallel label and value arrays for choosing them, with a none entry first. Subclasses
 * load their state through loadFromCursor, which the cursor constructor calls after initDefaults.
 * Callers then pass the full certificate list to setCertificates. That method splits the list by
 * capability, may adopt a pending selection by name, drops selections no certificate matches and
 * rebuilds the arrays.
 */
package app.securesettings;

import android.content.Context;
import android.database.Cursor;

import com.garrobex.security.secureemail.constants.Certificate;

import java.util.ArrayList;
import java.util.Iterator;

import kb.MailStringIds;

public abstract class CertificateListBase {
    /**
     * Parallel to encryptionValues: index 0 holds the none label and index i+1 holds the name of
     * encryptionCertificates[i].
     */
    public CharSequence[] encryptionEntries;
    public CharSequence[] encryptionValues;
    /**
     * SmimeSettings.applyValues fills loaded from smime_forced, loading from smime_enabled and
     * enabled from smime_warn_key_problems.
     */
    public boolean enabled;
    public ArrayList<Certificate> encryptionCertificates;
    private Context context;
    public boolean loaded;
    public boolean loading;
    /**
     * setCertificates compares this with certificate names, not identifiers, and clears it only
     * when its flag argument is true.
     */
    public String pendingIdentifier;
    /**
     * An empty string means no selection; otherwise it holds the identifier as produced by new
     * String(mIdentifier).
     */
    public String selectedEncryptionId;
    public String selectedSigningId;
    public CharSequence[] signingEntries;
    public CharSequence[] signingValues;
    public ArrayList<Certificate> signingCertificates;

    /**
     * Example: two signing certificates give three-element arrays. Index 0 holds the none label
     * with an empty value, and the certificates sit at indexes 1 and 2. The empty value at index 0
     * maps a none choice back to an empty selected id.
     */
    private void buildEntryLists() {
        int certificateCount = this.signingCertificates.size();
        this.signingEntries = new CharSequence[(certificateCount + 1)];
        this.signingValues = new CharSequence[(certificateCount + 1)];
        this.signingEntries[0] = this.context.getResources().getString(MailStringIds.NONE_LABEL);
        this.signingValues[0] = "";
        for (int i = 0; i < certificateCount; i++) {
            this.signingEntries[i + 1] = this.signingCertificates.get(i).mName;
            this.signingValues[i + 1] = new String(this.signingCertificates.get(i).mIdentifier);
        }
        certificateCount = this.encryptionCertificates.size();
        this.encryptionEntries = new CharSequence[(certificateCount + 1)];
        this.encryptionValues = new CharSequence[(certificateCount + 1)];
        this.encryptionEntries[0] = this.context.getResources().getString(MailStringIds.NONE_LABEL);
        this.encryptionValues[0] = "";
        for (int i = 0; i < certificateCount; i++) {
            this.encryptionEntries[i + 1] = this.encryptionCertificates.get(i).mName;
            this.encryptionValues[i + 1] = new String(this.encryptionCertificates.get(i).mIdentifier);
        }
    }

    /**
     * Empty input gives the none label. An identifier with no match gives an empty string, unlike
     * getSigningName. Null input throws NullPointerException.
     */
    public String getEncryptionName(String str) {
        if (str.equals("")) {
            return this.context.getResources().getString(MailStringIds.NONE_LABEL);
        }
        Iterator<Certificate> it = this.encryptionCertificates.iterator();
        while (it.hasNext()) {
            Certificate certificate = it.next();
            if (new String(certificate.mIdentifier).equals(str)) {
                return certificate.mName;
            }
        }
        return "";
    }

    /**
     * Any identifier with no match, including an empty one, gives the none label.
     */
    public String getSigningName(String str) {
        Iterator<Certificate> it = this.signingCertificates.iterator();
        while (it.hasNext()) {
            Certificate certificate = it.next();
            if (new String(certificate.mIdentifier).equals(str)) {
                return certificate.mName;
            }
        }
        return this.context.getResources().getString(MailStringIds.NONE_LABEL);
    }

    /**
     * Runs inside the base constructor. Subclass fields set in an initDefaults override are
     * already in place, but subclass field initializers run afterwards and would overwrite them.
     */
    abstract void loadFromCursor(Cursor cursor);

    protected void initDefaults() {
        this.loaded = false;
        this.loading = false;
        this.enabled = true;
        this.selectedSigningId = "";
        this.selectedEncryptionId = "";
        this.signingCertificates = new ArrayList<Certificate>();
        this.encryptionCertificates = new ArrayList<Certificate>();
    }

    /**
     * Clears both lists first, so each call reflects only the given list. When z is true and a
     * selection is empty, the first certificate of that capability whose name equals
     * pendingIdentifier is selected. Example: pendingIdentifier Work and a signing-capable
     * certificate named Work select that certificate's identifier. A certificate capable of both
     * can fill both selections.
     */
    public void setCertificates(ArrayList<Certificate> arrayList, boolean z) {
        this.signingCertificates.clear();
        this.encryptionCertificates.clear();
        Iterator<Certificate> it = arrayList.iterator();
        while (it.hasNext()) {
            Certificate nextCert = it.next();
            if (nextCert.isSigningCapable()) {
                this.signingCertificates.add(nextCert);
                if (this.selectedSigningId.length() == 0 && z && this.pendingIdentifier != null && nextCert.mName.equals(this.pendingIdentifier)) {
                    this.selectedSigningId = new String(nextCert.mIdentifier);
                }
            }
            if (nextCert.isEncryptionCapable()) {
                this.encryptionCertificates.add(nextCert);
                if (this.selectedEncryptionId.length() == 0 && z && this.pendingIdentifier != null && nextCert.mName.equals(this.pendingIdentifier)) {
                    this.selectedEncryptionId = new String(nextCert.mIdentifier);
                }
            }
        }
        // Checked against the whole input list, not the capability-filtered lists. A selection
        // therefore survives if any certificate has that identifier.
        boolean signingFound = false;
        boolean encryptionFound = false;
        for (Certificate v : arrayList) {
            if (new String(v.mIdentifier).equals(this.selectedSigningId)) {
                signingFound = true;
            }
            if (new String(v.mIdentifier).equals(this.selectedEncryptionId)) {
                encryptionFound = true;
            }
        }
        if (!signingFound) {
            this.selectedSigningId = "";
        }
        if (!encryptionFound) {
            this.selectedEncryptionId = "";
        }
        // With z false, pendingIdentifier survives for a later call.
        if (z) {
            this.pendingIdentifier = null;
        }
        // Runs last so the arrays match the new lists and cleared selections.
        buildEntryLists();
    }

    /**
     * Fields set by initDefaults are in place before loadFromCursor reads the cursor.
     */
    public CertificateListBase(Cursor secureEmailSettingsCursor, Context context) {
        this(context);
        loadFromCursor(secureEmailSettingsCursor);
    }

    public CertificateListBase(Context context) {
        this.context = context;
        initDefaults();
    }
}
