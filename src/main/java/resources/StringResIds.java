package resources;

import com.garrobex.infrastructure.R;

/**
 * Texts and preference keys of the secure-email settings screens.
 */
public final class StringResIds {
    public static final int settingsTitle = R.string.secure_email_settings_title;
    public static final int cameraPermissionDenied = R.string.secure_email_camera_permission_denied;
    public static final int keySelectionFailed = R.string.secure_email_key_selection_failed;
    public static final int noCertificateSelected = R.string.secure_email_no_certificate_selected;
    public static final int certificateNotFound = R.string.secure_email_certificate_not_found;
    public static final int scanProgress = R.string.secure_email_scan_progress;
    public static final int installCertificateKey = R.string.secure_email_key_install_certificate;
    public static final int scanCertificateKey = R.string.secure_email_key_scan_certificate;
    public static final int selectCertificateKey = R.string.secure_email_key_select_certificate;
    public static final int signingCertificateKey = R.string.secure_email_key_show_signing_certificate;
    public static final int encryptionCertificateKey = R.string.secure_email_key_show_encryption_certificate;

    private StringResIds() {
    }
}
