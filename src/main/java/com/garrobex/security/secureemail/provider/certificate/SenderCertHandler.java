package com.garrobex.security.secureemail.provider.certificate;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garrobex.security.secureemail.client.message.service.SecureMessageResult;
import com.garrobex.security.secureemail.constants.Encoding;
import com.garrobex.security.secureemail.constants.EncodingAction;
import com.garrobex.security.secureemail.constants.EncodingType;
import com.garrobex.security.secureemail.provider.EmailRestrictions;
import com.garrobex.security.tp.TpX509Certificate;

import app.securesettings.CertificateListBase;
import app.securesettings.SecureEmailSettings;

import profile.ProfileQueryHelper;

import store.BodyFileStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers sender certificate queries: checks the account's selected S/MIME certificates
 * against the requested message encoding and the account's encoding restrictions.
 */
public class SenderCertHandler {

  /**
   * Used both to build EmailRestrictions on every flag computation and to run certificate status
   * checks.
   */
  private final Context context;

  /**
   * Creates a sender certificate handler
   *
   * @param context The application context
   */
  public SenderCertHandler(Context context) {
    this.context = context;
  }

  /**
   * Checks whether the given encodings contain a certain type and action
   *
   * @param encodings Encodings
   * @param encodingType Target encoding type
   * @param encodingAction Target encoding action
   * @return True if given combination found, and false otherwise
   */
  private static boolean containsEncoding(List<Encoding> encodings, EncodingType encodingType, EncodingAction encodingAction) {
    // An empty list never matches, so it returns false.
    for (Encoding encoding : encodings) {
      if (encoding.getEncodingType() == encodingType && encoding.getEncodingAction() == encodingAction) {
        return true;
      }
    }

    return false;
  }

  /**
   * Computes the encryption result flags
   *
   * @param encryptResult The encryption result
   * @param encoding The message encoding
   * @return Encryption result flags
   */
  private int encryptResultFlags(int encryptResult, Encoding encoding) {
    int resultFlags = 0;
    // Restrictions are read anew on each call, so a change applies to the next query without a
    // restart.
    final List<Encoding> restrictins = getEncodings();

    // Here encryptResult is the encryption certificate status from certificateStatus. Every flag
    // stays 0 unless the action is ENCRYPT and hasSignFlagSet matches that status.
    if (encoding.getEncodingAction() == EncodingAction.ENCRYPT
        && SecureMessageResult.hasSignFlagSet(encryptResult)) {
      resultFlags |= 0x1;

      if (isNoEncoding(restrictins)) {
        resultFlags |= 0x10;
      }

      if (containsEncoding(restrictins, encoding.getEncodingType(), EncodingAction.ENCRYPT)) {
        resultFlags |= 0x4;
      }

      if (!SecureMessageResult.hasFlag(encryptResult, 5)) {
        resultFlags |= 0x200;
      }
    }

    return resultFlags;
  }

  /**
   * Computes the mixed encrypt & sign result flags
   *
   * @param encryptResult The encryption result
   * @param signResult The sign result
   * @param encoding The message encoding
   * @return Mixed result flags
   */
  private int signEncryptResultFlags(int encryptResult, int signResult, Encoding encoding) {
    int resultFlags = 0;
    final List<Encoding> restrictins = getEncodings();

    // 0x1 needs either status to match. 0x10 below needs both to match and NONE/NONE in the
    // restrictions.
    if (encoding.getEncodingAction() == EncodingAction.SIGN_ENCRYPT
        && (SecureMessageResult.hasSignFlagSet(encryptResult) || SecureMessageResult.hasEncryptFlagSet(signResult))) {
      resultFlags |= 0x1;

      if (SecureMessageResult.hasSignFlagSet(encryptResult) && SecureMessageResult.hasEncryptFlagSet(signResult)
          && isNoEncoding(restrictins)) {
        resultFlags |= 0x10;
      }

      if (SecureMessageResult.hasSignFlagSet(encryptResult)
          && !SecureMessageResult.hasFlag(signResult,
          5) && containsEncoding(restrictins, encoding.getEncodingType(), EncodingAction.SIGN)) {
        resultFlags |= 0x20;
      }

      if (SecureMessageResult.hasEncryptFlagSet(signResult)
          && containsEncoding(restrictins, encoding.getEncodingType(), EncodingAction.ENCRYPT)) {
        resultFlags |= 0x4;
      }

      if (!SecureMessageResult.hasFlag(signResult,
          5)
          && containsEncoding(restrictins, encoding.getEncodingType(), EncodingAction.SIGN_ENCRYPT)) {
        resultFlags |= 0x800;
      }

      if (!SecureMessageResult.hasFlag(encryptResult, 5)
          && !SecureMessageResult.hasFlag(signResult, 5)) {
        resultFlags |= 0x200;
      }
    }
    return resultFlags;
  }

  /**
   * Computes the signature result flags
   *
   * @param signResult The signature result code
   * @param encoding The target encoding
   * @return Sign result flags
   */
  private int signResultFlags(int signResult, Encoding encoding) {
    int resultFlags = 0;
    final List<Encoding> restrictins = getEncodings();

    // signResult is the signing certificate status. Nothing is set unless the action is SIGN and
    // hasEncryptFlagSet matches it.
    if (encoding.getEncodingAction() == EncodingAction.SIGN
        && SecureMessageResult.hasEncryptFlagSet(signResult)) {
      resultFlags |= 0x1;

      if (isNoEncoding(getEncodings())) {
        resultFlags |= 0x10;
      }

      // hasFlag 2 sets 0x20 whatever the restrictions say. hasFlag 8 sets it only when the
      // restrictions list SIGN for this encoding type.
      if (SecureMessageResult.hasFlag(signResult, 2)
          || (SecureMessageResult.hasFlag(signResult, 8)
          && containsEncoding(restrictins, encoding.getEncodingType(), EncodingAction.SIGN))) {
        resultFlags |= 0x20;
      }

      if (!SecureMessageResult.hasFlag(signResult, 5)) {
        resultFlags |= 0x200;
      }
    }

    return resultFlags;
  }

  /**
   * Checks if encodings contain the NONE type with the NONE action
   *
   * @param encodings Encodings
   * @return True if that combination is present, and false otherwise
   */
  private static boolean isNoEncoding(List<Encoding> encodings) {
    return containsEncoding(encodings, EncodingType.NONE, EncodingAction.NONE);
  }

  /**
   * Reads encodings based on the email restrictions
   *
   * @return Encodings
   */
  private List<Encoding> getEncodings() {
    final EmailRestrictions restrictions = new EmailRestrictions(context);
    return restrictions.getEncodings();
  }

  /**
   * Generate a certificate status code
   *
   * @param address certificate identifier to look up
   * @param certificateSet certificate set, may be null
   * @param noCertificateSelected true when no certificate is selected for this action
   * @return a certificate status code
   */
  private int certificateStatus(final String address,
                                final CertificateSet certificateSet,
                                final boolean noCertificateSelected) {
    com.garrobex.security.secureemail.constants.Certificate status;
    // No selected id, a null set and a set without an entry for the id all give 1.
    if (!noCertificateSelected && certificateSet != null) {
      status = certificateSet.get(address);
    } else {
      status = null;
    }
    if (status != null) {
      return certificateStatusCode(status);
    } else {
      // no matching certificate
      return 1;
    }
  }

  /**
   * Checks the specified URI to determine if it is a sender certificate query URI
   *
   * @param uri The target Uri
   * @return True for the 'SenderCert' content Uri, and false otherwise
   */
  public static boolean isSenderCertUri(Uri uri) {
    // Needs an exact match with CONTENT_URI. An extra path segment or query string gives false.
    return uri.compareTo(ProfileQueryHelper.CONTENT_URI) == 0;
  }

  /**
   * Validates the given certificate for its e-mail address and maps the outcome to a status code
   *
   * @param cert The certificate to check
   * @return Status code, 0 when no e-mail address or no status result is available
   */
  private int certificateStatusCode(com.garrobex.security.secureemail.constants.Certificate cert) {
    final String email;

    // The parsed certificate is closed once the address is read. The checker gets the raw bytes.
    try (TpX509Certificate x509 = new TpX509Certificate(cert.mCertificateData)) {
      email = x509.getEmailAddress();
    }

    // No address and a null checker result both return 0, the same code as a GOOD status, so
    // callers cannot tell them apart.
    if (email == null) {
      return 0;
    }

    final CertificateStatusResult statusResult = CertificateStatusChecker.create(context, cert.mCertificateData, email);
    if (statusResult == null) {
      return 0;
    } else {
      switch (statusResult.getCertificateStatus()) {
        case CERTIFICATE_STATUS_UNKNOWN:
        case CERTIFICATE_STATUS_CRITICAL:
          return 4;
        case CERTIFICATE_STATUS_WARNING:
          // isSmimeWarning tests bit 0x20, which PkixCertificateChecker sets for
          // CR_WARN_SERVER_NOT_AVAILABLE. Such warnings give 8 and all other warnings give 2.
          if (statusResult.isSmimeWarning()) {
            return 8;
          } else {
            return 2;
          }
        default:
          return 0;
      }
    }
  }

  /**
   * Computes the result flags
   *
   * @param encoding The message encoding
   * @param signResult The sign result
   * @param encryptResult The encrypt result
   * @return Result flags
   */
  public int computeResultFlags(Encoding encoding, int signResult, int encryptResult) {
    // Any other action, such as NONE, gives 0 and so counts as valid.
    final EncodingAction action = encoding.getEncodingAction();

    if (action == EncodingAction.SIGN) {
      return signResultFlags(signResult, encoding);
    } else if (action == EncodingAction.ENCRYPT) {
      return encryptResultFlags(encryptResult, encoding);
    } else if (action == EncodingAction.SIGN_ENCRYPT) {
      return signEncryptResultFlags(encryptResult, signResult, encoding);
    }

    return 0;
  }

  /**
   * Returns query cursor for the given sender certificate retrieval URI
   *
   * @param columnNames Column names to return
   * @param selection Query selection, including account_id & encoding
   * @param selectionArgs Query arguments
   * @return Query result Cursor
   */
  public Cursor querySenderCert(String[] columnNames, String selection, String[] selectionArgs) {
    if (selection == null || selectionArgs == null) {
      // Throwing null raises a NullPointerException.
      throw null;
    }

    // Get projection columns
    if (columnNames == null) {
      columnNames = ProfileQueryHelper.DEFAULT_PROJECTION;
    }

    // Get required values from selection
    Long accountId = null;
    Integer encoding = null;
    // Only name=digits pairs are read from the formatted query. A later pair overwrites an earlier
    // one with the same name, and other names are ignored. A sign before the digits is not
    // captured, so "-5" is read as 5.
    String s = BodyFileStore.bindSelectionArgs(selection, selectionArgs);
    Pattern pattern = Pattern.compile("([a-zA-Z_]+)\\s*=\\s*([0-9]+)");
    Matcher matcher = pattern.matcher(s);
    while (matcher.find()) {
      String var = matcher.group(1);
      String val = matcher.group(2);
      if ("account_id".equals(var)) {
        // decode reads a leading 0 as octal: "010" gives 8. "09" and values outside the long range
        // throw NumberFormatException, as do values outside the int range for encoding.
        accountId = Long.decode(val);
      } else if ("encoding".equals(var)) {
        encoding = Integer.decode(val);
      }
    }

    // Both values are required
    if ((accountId == null) || (encoding == null)) {
      throw new IllegalArgumentException("SenderCert query missing account_id & encoding");
    }

    SecureMessageResult processResult = new SecureMessageResult();
    boolean valid = validateAndRecord(accountId, encoding, processResult);

    // Generate result row
    MatrixCursor cursor = new MatrixCursor(columnNames);
    ArrayList<String> availableColumns = new ArrayList<>(Arrays.asList(columnNames));
    MatrixCursor.RowBuilder resultRow = cursor.newRow();
    // resultCode holds the signing certificate status, signResult the encryption certificate
    // status, and encryptResult the restriction flags, as filled in by validateAndRecord.
    BodyFileStore.addColumn(resultRow, availableColumns, "signing_cert_status", processResult.resultCode);
    BodyFileStore.addColumn(resultRow, availableColumns, "encrypt_cert_status", processResult.signResult);
    BodyFileStore.addColumn(resultRow, availableColumns, "send_options", processResult.encryptResult);
    // 1 only when the restriction flags are 0.
    BodyFileStore.addColumn(resultRow, availableColumns, "valid", valid ? 1 : 0);
    BodyFileStore.addColumn(resultRow, availableColumns, "account_id", accountId);
    BodyFileStore.addColumn(resultRow, availableColumns, "encoding", encoding);

    return cursor;
  }

  /**
   * Validates & records sender certificates and returns whether the result is valid
   *
   * @param accountId The account ID
   * @param encoding The message encoding
   * @param result Receives the certificate statuses and the result flags
   * @return True when no result flags are set
   */
  public boolean validateAndRecord(long accountId, int encoding, SecureMessageResult result) {
    try (final Cursor cursor = BodyFileStore.queryAccount(context, accountId)) {
      final SecureEmailSettings  secureEmailSettings = new SecureEmailSettings(cursor, context);
      final CertificateListBase certificateList = secureEmailSettings.getSmime();
      // The action picks which certificates are checked below and is passed to CertificateSet.
      final EncodingAction action = Encoding.valueOf(encoding).getEncodingAction();

      final boolean noEncryptionCert = TextUtils.isEmpty(certificateList.selectedEncryptionId);
      final boolean noSigningCert = TextUtils.isEmpty(certificateList.selectedSigningId);
      final CertificateSet certificateSet;
      // With neither id selected no set is built, and each status check below returns 1.
      if (noEncryptionCert && noSigningCert) {
        certificateSet = null;
      } else {
        certificateSet = CertificateSet.forActions(context, action, certificateList.selectedSigningId, certificateList.selectedEncryptionId);
      }

      // If the action does not encrypt, or below does not sign, that field keeps whatever value
      // result already held.
      if (action.isEncrypted()) {
        // check the selected encryption certificate
        result.signResult = certificateStatus(certificateList.selectedEncryptionId,
            certificateSet,
            noEncryptionCert);
      }
      if (action.isSigned()) {
        // check the selected signing certificate
        result.resultCode = certificateStatus(certificateList.selectedSigningId,
            certificateSet,
            noSigningCert);
      }

      // validate encoding restrictions
      result.encryptResult = computeResultFlags(Encoding.valueOf(encoding),
          result.resultCode,
          result.signResult);

      // Validity is fixed before updateKeys, so key updates cannot change the returned value.
      boolean flagsValid = (result.encryptResult == 0);
      if (certificateSet != null) {
        certificateSet.updateKeys(context, accountId, certificateList.selectedSigningId, certificateList.selectedEncryptionId, action);
      }

      return flagsValid;
    }
  }
}
