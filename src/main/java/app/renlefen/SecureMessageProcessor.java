/*
 * Classifies a message by its security code and records the result. buildSecurityInfo sends code
 * 30 down the multipart-signed path, 20 down the opaque path and 40 to a receipt, each yielding a
 * state mask, a signature-type value and a flag for storing a placeholder body.
 * processMessageWithState then writes that body if asked, merges the mask into the message state
 * and inserts a row in the message-type table. The state goes through an interceptor when one is
 * given, else through the message store. Signed and unsigned variants are told apart by the
 * Content-Type property read from the message's mime URI.
 */
package app.renlefen;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import app.common.Logger2;
import app.account.setup.MessageStore;
import app.intercept.InterceptorReceiver;

import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageValue;

import java.io.IOException;
import java.io.InputStream;

import mail.message.PropertyParser;

import contract.MessageTypeTable;
import contract.SignatureType;

/**
 * This file exposes the logic to mark a message as SecureEmail signed,encrypted or plain text.
 */
public final class SecureMessageProcessor {

  /**
   * Immutable result handed from buildSecurityInfo to processMessageWithState. A stateMask of 0
   * means nothing is recorded, and a messageType of -1 means the type-table row is skipped.
   */
  private static class SecureProcessingResult {

    final long stateMask;

    final int messageType;

    /**
     * When true, a placeholder body is saved, but only if the mask bits are not already set in the
     * current state.
     */
    final boolean storeBody;

    SecureProcessingResult(long stateMask, int messageType, boolean storeBody) {
      this.stateMask = stateMask;
      this.messageType = messageType;
      this.storeBody = storeBody;
    }
  }

  private static Uri getMimeUri(ContentValues messageValues) {
    // A missing message_mime_uri gives null, which each builder treats as its no-URI case.
    String mimeUriString = messageValues.getAsString("message_mime_uri");
    return mimeUriString != null ? Uri.parse(mimeUriString) : null;
  }

  /**
   * Loads the stream as properties and tests whether Content-Type contains toFind as a substring.
   * A null URI, an IOException or an absent property all give false.
   */
  private static boolean hasMimeType(Context context, Uri mimeUri, String toFind) {
    String mimeType = null;
    if (mimeUri != null) {
      try(InputStream inputStream = context.getContentResolver().openInputStream(mimeUri)){
        PropertyParser propertyParser = new PropertyParser();
        propertyParser.load(inputStream);
        mimeType = propertyParser.getProperty("Content-Type");
      } catch (IOException e) {
        // The exception is logged and swallowed, so a read failure makes the caller take its
        // S/MIME encrypted or S/MIME clear-signed branch.
        Logger2.logThrowable("SecureEmail", e, "Unable to check content type");
      }
    }
    return mimeType != null && mimeType.contains(toFind);
  }

  private static boolean isSmimeSigned(Context context, Uri mimeUri) {
    return hasMimeType(context, mimeUri, "smime-type=signed-data");
  }

  private static boolean isPgpSigned(Context context, Uri mimeUri) {
    return hasMimeType(context, mimeUri, "application/pgp-signature");
  }

  /**
   * For code 20, signed-data content gives mask 0x400000 with the opaque-signed type, and anything
   * else gives 0x800000 with the encrypted type. With no URI the mask is still 0x800000 but the
   * type is -1, so the state is updated while the type row is skipped. storeBody is true on every
   * branch.
   */
  private static SecureProcessingResult buildOpaqueInfo(Context context, Uri mimeUri, ContentValues messageValues) {
    int messageType, stateMask;
    if (mimeUri != null) {
      if (isSmimeSigned(context, mimeUri)) {
        stateMask = 0x400000;
        messageType = SignatureType.SMIME_OPAQUE_SIGNED.getValue();
      } else {
        stateMask = 0x800000;
        messageType = SignatureType.SMIME_ENCRYPTED.getValue();
      }
    } else {
      stateMask = 0x800000;
      messageType = -1;
      Logger2.error("SecureEmail",
          "No mime uri for opaque signed/encrypted message with id %d",
          messageValues.getAsLong("_id"));
    }
    return new SecureProcessingResult(stateMask, messageType, true);
  }

  /**
   * For code 30 the mask is always 0x400000 and no body is stored. Only the type varies: PGP
   * clear-signed when Content-Type holds the pgp-signature marker, S/MIME clear-signed otherwise,
   * or -1 with no URI.
   */
  private static SecureProcessingResult buildMultipartSignedInfo(Context context, Uri mimeUri, ContentValues
      messageValues) {
    int messageType;
    if (mimeUri != null) {
      if (isPgpSigned(context, mimeUri)) {
        messageType = SignatureType.PGP_CLEAR_SIGNED.getValue();
      } else {
        messageType = SignatureType.SMIME_CLEAR_SIGNED.getValue();
      }
    } else {
      messageType = -1;
      Logger2.error("SecureEmail",
          "No mime uri for multi-part signed message with id %d",
          messageValues.getAsLong("_id"));
    }
    return new SecureProcessingResult(0x400000L, messageType, false);
  }

  private static SecureProcessingResult buildSecurityInfo(Context context, ContentValues messageValues,
      Integer securityType) {
    SecureProcessingResult result;
    Uri mimeUri = getMimeUri(messageValues);
    // The switch unboxes securityType, so a null code throws NullPointerException. processMessage
    // filters null, but direct callers of processMessageWithState must not pass one.
    switch (securityType) {
      case 30:
        result = buildMultipartSignedInfo(context, mimeUri, messageValues);
        break;
      case 20:
        result = buildOpaqueInfo(context, mimeUri, messageValues);
        break;
      case 40:
        result = new SecureProcessingResult(0x400000L,
            SignatureType.SMIME_RECEIPT.getValue(), true);
        break;
      // Any other code gives mask 0, which makes recordSecureMessage do nothing.
      default:
        result = new SecureProcessingResult(0, -1, false);
    }
    return result;
  }

  /**
   * The body is written only when the state is absent or shares no bit with the mask. For example,
   * state 0x400000 with mask 0x400000 skips the write, while state 0x800000 with mask 0x400000
   * writes it.
   */
  private static void storeSmimeBody(Context context, long stateMask, ContentValues messageValues) {
    Long currentState = messageValues.getAsLong("state");
    if (currentState == null || (stateMask & currentState) == 0) {
      MessageBodyValue bodyValue = MessageStore.createMessageBody(context, messageValues
          .getAsString("remote_id"), 1, "<S/MIME>",
          messageValues.getAsLong("account_id"));
      MessageBodyValue
          .saveForMessage(context, messageValues.getAsLong("_id"), bodyValue
              .toContentValues(true));
    }
  }

  /**
   * Builds a row linking the account and message ids to the signature-type value. The caller logs
   * a null result from insert as a failure.
   */
  private static Uri insertReceivedMessage(Context context, ContentValues messageValues, int messageType) {
    ContentValues receivedValues = new ContentValues();
    receivedValues.put("account_id", messageValues.getAsLong("account_id"));
    receivedValues.put("message_id", messageValues.getAsLong("_id"));
    receivedValues.put("message_type", messageType);
    return context.getContentResolver().insert(MessageTypeTable.CONTENT_URI, receivedValues);
  }

  private static void recordSecureMessage(InterceptorReceiver interceptor, Context context,
      ContentValues messageValues, int messageType, long stateMask) {
    // A zero mask skips both the state update and the type row. A failed state update is only
    // logged and does not stop the type-row insert.
    if (stateMask != 0) {
      boolean updateSucceeded = updateSecureState(interceptor, context, messageValues, stateMask);
      if (!updateSucceeded) {
        Logger2.error("SecureEmail", "Updating state in MCP failed");
      }
      if (messageType == -1) {
        Logger2.error("SecureEmail", "Unknown smcp message type - not storing in received message "
            + "table");
      } else {
        Uri result = insertReceivedMessage(context, messageValues, messageType);
        if (result == null) {
          Logger2.error("SecureEmail", "Storing in SMCP ReceivedMessages failed");
        }
      }
    }
  }

  /**
   * Uses messageClass as the security code and returns early when it is null. No interceptor is
   * passed, so the state update goes to the message store.
   */
  public static void processMessage(Context context, MessageValue message) {
    ContentValues messageValues = message.toContentValues(false);
    Integer securityType = message.messageClass;
    if (securityType == null) {
      return;
    }

    processMessageWithState(null, context, messageValues, securityType);
  }

  public static void processMessageWithState(InterceptorReceiver interceptor, Context context,
      ContentValues messageValues, Integer securityType) {
    // The body must be stored before the state update: storeSmimeBody reads the old "state" in
    // messageValues, which updateSecureState then overwrites with the new value.
    SecureProcessingResult result = buildSecurityInfo(context, messageValues, securityType);
    if (result.storeBody) {
      storeSmimeBody(context, result.stateMask, messageValues);
    }
    recordSecureMessage(interceptor, context, messageValues, result.messageType, result.stateMask);
  }

  /**
   * Update the State column of the store and MCP.
   *
   * @param interceptor (optional) an interceptor receiver that will be used to update MCP copy
   * @param context the context
   * @param messageValues mesage values
   * @param stateMask bit mask to be applied to state
   * @return true if the update succeeded, otherwise false
   */
  private static boolean updateSecureState(InterceptorReceiver interceptor, Context context,
      ContentValues messageValues, long stateMask) {
    // 0xc00000 is the union of the two masks 0x400000 and 0x800000, so a message moves between
    // them rather than holding both. For example, state 0x400005 with mask 0x800000 becomes
    // 0x000005 | 0x800000 = 0x800005.
    Long currentState = messageValues.getAsLong("state");

    // Clear the crypto flags from the existing state and apply the specified state mask
    Long newState;
    if (currentState == null) {
      newState = stateMask;
    } else {
      // Clear the crypto state and apply the new settings
      newState = (currentState & ~0xc00000L) | stateMask;
    }
    // An unchanged state returns true without any write. A null state always leads to a write.
    if (currentState != null && currentState.equals(newState)) {
      // The state is already set correctly - no need to update
      return true;
    }
    // The new state is put back into the caller's messageValues, so the interceptor save sees it
    // too.
    messageValues.put("state", newState);
    if (interceptor != null) {
      return interceptor.saveMessageValues(messageValues);
    }
    return MessageStore.updateMessageState(context, messageValues
        .getAsLong("_id"), newState);
  }

}
