package app.galsarel.ui;

import com.garrobex.infrastructure.R;

/**
 * Aliases for the certificate screens' string ids, so other code refers to them through this class.
 */
@SuppressWarnings("javadoc")
public final class StringRes
	{
	// CHECKSTYLE:OFF
	public static final int allowedText = R.string.galsarel_allowedText;
	public static final int basic_constraints_ca = R.string.galsarel_basic_constraints_ca;
	public static final int basic_constraints_path_length = R.string.galsarel_basic_constraints_path_length;
	public static final int buttonRemove = R.string.galsarel_buttonRemove;
	public static final int buttonTrust = R.string.galsarel_buttonTrust;
	public static final int commonChainLabel = R.string.galsarel_commonChainLabel;
	public static final int criticalStatusTitle = R.string.galsarel_criticalStatusTitle;
	public static final int criticalSummary = R.string.galsarel_criticalSummary;
	public static final int dialogTitle = R.string.galsarel_dialogTitle;
	public static final int duplicateMessage = R.string.galsarel_duplicateMessage;
	public static final int eku_any = R.string.galsarel_eku_any;
	public static final int eku_client_auth = R.string.galsarel_eku_client_auth;
	public static final int eku_code_signing = R.string.galsarel_eku_code_signing;
	public static final int eku_email_protection = R.string.galsarel_eku_email_protection;
	public static final int eku_ocsp_signing = R.string.galsarel_eku_ocsp_signing;
	public static final int eku_server_auth = R.string.galsarel_eku_server_auth;
	public static final int eku_time_stamping = R.string.galsarel_eku_time_stamping;
	public static final int expiredDescription = R.string.galsarel_expiredDescription;
	public static final int expiredTitle = R.string.galsarel_expiredTitle;
	public static final int header_basic_constraints = R.string.galsarel_header_basic_constraints;
	public static final int header_extended_key_usage = R.string.galsarel_header_extended_key_usage;
	public static final int header_fingerprints = R.string.galsarel_header_fingerprints;
	public static final int header_issuer = R.string.galsarel_header_issuer;
	public static final int header_key_algorithm = R.string.galsarel_header_key_algorithm;
	public static final int header_key_usage = R.string.galsarel_header_key_usage;
	public static final int header_serial_number = R.string.galsarel_header_serial_number;
	public static final int header_signature_algorithm = R.string.galsarel_header_signature_algorithm;
	public static final int header_subject = R.string.galsarel_header_subject;
	public static final int header_subject_alt_names = R.string.galsarel_header_subject_alt_names;
	public static final int header_validity = R.string.galsarel_header_validity;
	public static final int ignore = R.string.galsarel_ignore;
	public static final int importFailed = R.string.galsarel_importFailed;
	public static final int importSucceeded = R.string.galsarel_importSucceeded;
	public static final int invalidCertificate = R.string.galsarel_invalidCertificate;
	public static final int invalidCertificateData = R.string.galsarel_invalidCertificateData;
	public static final int invalidNameDescription = R.string.galsarel_invalidNameDescription;
	public static final int invalidNameTitle = R.string.galsarel_invalidNameTitle;
	public static final int invalidSignatureDescription = R.string.galsarel_invalidSignatureDescription;
	public static final int invalidSignatureTitle = R.string.galsarel_invalidSignatureTitle;
	public static final int invalidUsageDescription = R.string.galsarel_invalidUsageDescription;
	public static final int invalidUsageTitle = R.string.galsarel_invalidUsageTitle;
	public static final int issuer_label = R.string.galsarel_issuer_label;
	public static final int key_size_bits = R.string.galsarel_key_size_bits;
	public static final int key_usage_crl_sign = R.string.galsarel_key_usage_crl_sign;
	public static final int key_usage_data_encipherment = R.string.galsarel_key_usage_data_encipherment;
	public static final int key_usage_decipher_only = R.string.galsarel_key_usage_decipher_only;
	public static final int key_usage_digital_signature = R.string.galsarel_key_usage_digital_signature;
	public static final int key_usage_encipher_only = R.string.galsarel_key_usage_encipher_only;
	public static final int key_usage_key_agreement = R.string.galsarel_key_usage_key_agreement;
	public static final int key_usage_key_cert_sign = R.string.galsarel_key_usage_key_cert_sign;
	public static final int key_usage_key_encipherment = R.string.galsarel_key_usage_key_encipherment;
	public static final int key_usage_non_repudiation = R.string.galsarel_key_usage_non_repudiation;
	public static final int label_common_name = R.string.galsarel_label_common_name;
	public static final int label_directory_name = R.string.galsarel_label_directory_name;
	public static final int label_dns_name = R.string.galsarel_label_dns_name;
	public static final int label_ip_address = R.string.galsarel_label_ip_address;
	public static final int label_not_valid_after = R.string.galsarel_label_not_valid_after;
	public static final int label_not_valid_before = R.string.galsarel_label_not_valid_before;
	public static final int label_organization = R.string.galsarel_label_organization;
	public static final int label_organization_unit = R.string.galsarel_label_organization_unit;
	public static final int label_other_name = R.string.galsarel_label_other_name;
	public static final int label_rfc822_name = R.string.galsarel_label_rfc822_name;
	public static final int label_sha1 = R.string.galsarel_label_sha1;
	public static final int label_sha256 = R.string.galsarel_label_sha256;
	public static final int label_uri = R.string.galsarel_label_uri;
	public static final int messageMultipleReplace = R.string.galsarel_messageMultipleReplace;
	public static final int messageReplace = R.string.galsarel_messageReplace;
	public static final int noWarningsDescription = R.string.galsarel_noWarningsDescription;
	public static final int noWarningsTitle = R.string.galsarel_noWarningsTitle;
	public static final int notYetValidDescription = R.string.galsarel_notYetValidDescription;
	public static final int notYetValidTitle = R.string.galsarel_notYetValidTitle;
	public static final int not_after_label = R.string.galsarel_not_after_label;
	public static final int notificationTitle = R.string.galsarel_notificationTitle;
	public static final int ok = R.string.galsarel_ok;
	public static final int promptText = R.string.galsarel_promptText;
	public static final int rejectedText = R.string.galsarel_rejectedText;
	public static final int revokedDescription = R.string.galsarel_revokedDescription;
	public static final int revokedTitle = R.string.galsarel_revokedTitle;
	public static final int serverUnavailableDescription = R.string.galsarel_serverUnavailableDescription;
	public static final int serverUnavailableTitle = R.string.galsarel_serverUnavailableTitle;
	public static final int statusCancelled = R.string.galsarel_statusCancelled;
	public static final int statusExempted = R.string.galsarel_statusExempted;
	public static final int statusPending = R.string.galsarel_statusPending;
	public static final int statusUpdating = R.string.galsarel_statusUpdating;
	public static final int tabCertificateList = R.string.galsarel_tabCertificateList;
	public static final int tabChain = R.string.galsarel_tabChain;
	public static final int tabWarnings = R.string.galsarel_tabWarnings;
	public static final int title = R.string.galsarel_title;
	public static final int toastExemptionAddFailed = R.string.galsarel_toastExemptionAddFailed;
	public static final int toastExemptionAdded = R.string.galsarel_toastExemptionAdded;
	public static final int toastExemptionRemoveFailed = R.string.galsarel_toastExemptionRemoveFailed;
	public static final int toastExemptionRemoved = R.string.galsarel_toastExemptionRemoved;
	public static final int trustedStatusTitle = R.string.galsarel_trustedStatusTitle;
	public static final int trustedText = R.string.galsarel_trustedText;
	public static final int unconfiguredDescription = R.string.galsarel_unconfiguredDescription;
	public static final int unconfiguredTitle = R.string.galsarel_unconfiguredTitle;
	public static final int unknownDescription = R.string.galsarel_unknownDescription;
	public static final int unknownTitle = R.string.galsarel_unknownTitle;
	public static final int untrustedDescription = R.string.galsarel_untrustedDescription;
	public static final int untrustedText = R.string.galsarel_untrustedText;
	public static final int untrustedTitle = R.string.galsarel_untrustedTitle;
	public static final int upn_prefix = R.string.galsarel_upn_prefix;
	public static final int warnDescription = R.string.galsarel_warnDescription;
	public static final int warnTitle = R.string.galsarel_warnTitle;
	public static final int warningStatusTitle = R.string.galsarel_warningStatusTitle;
	public static final int warningSummary = R.string.galsarel_warningSummary;
	// CHECKSTYLE:ON
	}
