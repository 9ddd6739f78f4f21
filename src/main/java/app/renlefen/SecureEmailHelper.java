/*
 * Static checks that classify messages and accounts for secure-mail handling, based on the CPU
 * ABI, a system property, a message's first header, a stored signature type, a draft's encoding
 * row and an account's service info. getSecurityType produces the codes 30 and 20 that the message
 * processor's switch consumes, and it returns null when no header matches. The only state kept is
 * the ABI flag, which is computed once when the class loads.
 */
package app.renlefen;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.message.service.MessageValue;

import app.device2.SystemPropertyReader;
import app.secure.SecureMessageUtils;
import mail.smime.SmimeContentTypes;

import contract.DraftMessageColumns;
import contract.SignatureType;

public final class SecureEmailHelper {

  /**
   * Only the first entry of SUPPORTED_ABIS, the preferred ABI, is tested by prefix. A device
   * listing arm64-v8a first counts as arm, while one listing x86_64 first does not.
   */
  private final static boolean armDevice = Build.SUPPORTED_ABIS[0].startsWith("arm");

  public static boolean isArmDevice() {
    return armDevice;
  }

  public static boolean isNiapEnabled() {
    // Boolean.parseBoolean gives true only for the text "true" in any letter case, so any other
    // value reads as false.
    return Boolean.parseBoolean(SystemPropertyReader.getProperty("persist.service.dpm.niap_enable"));
  }

  /**
   * Only headers[0] is examined, by prefix against the first entry of each content-type table.
   * Multipart-signed is tested before the enveloped and signed-data forms. Null, empty or
   * unmatched input returns null rather than a code.
   */
  public static Integer getSecurityType(String[] headers) {
    if (headers != null && headers.length > 0) {
      String headerOne = headers[0];
      if (headerOne != null) {
        if (headerOne.startsWith(SmimeContentTypes.multipartSignedHeaders[0])) {
          return 30;
        }
        if (headerOne.startsWith(SmimeContentTypes.envelopedHeaders[0])
            || headerOne.startsWith(SmimeContentTypes.signedDataHeaders[0])) {
          return 20;
        }
      }
    }
    return null;
  }

  public static boolean isPgpClearSigned(Context context, MessageValue message) {
    return (SecureMessageUtils.getMessageType(context, message.id) == SignatureType.PGP_CLEAR_SIGNED
        .getValue());
  }

  /**
   * Non-drafts always give false. A signed state gives true without a query. Otherwise the draft
   * table must hold a row for this message and account with a non-zero message_encoding.
   */
  public static boolean hasMessageEncoding(Context context, MessageValue message) {
    if (!message.isDraft()) {
      return false;
    }
    if (SecureMessageUtils.isSigned(message.getState())) {
      return true;
    }

    String[] projection = {"message_encoding"};
    String[] selectionArgs = {String.valueOf(message.id), String.valueOf(message.accountId)};
    String selection = "message_id=? AND account_id=? AND message_encoding!=0";
    try (Cursor cursor = context.getContentResolver()
        .query(DraftMessageColumns.CONTENT_URI, projection, selection, selectionArgs, null)) {
      // A null cursor is treated the same as no matching row, so the result is false.
      if (cursor != null && cursor.getCount() > 0) {
        return true;
      }
    }
    return false;
  }

  public static boolean isUnifiedEmailSecure(Context context, Account account) {
    // On non-arm devices this is false without looking up the service. On arm, the receive
    // protocol's service must have the fixed unified account type and also pass isEasOrEwsInfo.
    if (isArmDevice()) {
      EmailServiceUtils.EmailServiceInfo serviceInfo =
          EmailServiceUtils.getServiceInfo(context, account.hostAuthRecv.protocol);
      return "com.garrobex.email.unified"
          .equals(serviceInfo.accountType) && EmailServiceUtils.isEasOrEwsInfo(serviceInfo);
    }
    return false;
  }

}
