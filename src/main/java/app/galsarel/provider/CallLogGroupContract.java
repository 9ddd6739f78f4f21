/*
 * Gathers constants for call log groups: a group URI under the platform call log, and projections
 * for calls, ribbon items, messages, events, contacts and data rows. It also holds selection
 * strings with ? placeholders that callers fill with arguments in column order.
 */
package app.galsarel.provider;

import android.net.Uri;
import android.provider.CallLog;

/**
 * The contract of the call log groups.
 *
 */
@SuppressWarnings("MissingJavadoc")
public final class CallLogGroupContract
{
  /**
   * Appends the path segment group to CallLog.Calls.CONTENT_URI, so it keeps the call log
   * authority.
   */
  public static final Uri groupUri = android.net.Uri.withAppendedPath( CallLog.Calls.CONTENT_URI, "group" );

  public static final String[] callProjection = { CallLog.Calls._ID, CallLog.Calls.NUMBER, "subscription_id", CallLog.Calls.TYPE,
      CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.FEATURES, "presentation", CallLog.Calls.NEW };

  /**
   * The alias duid AS _id exposes duid under _id, the column name Android cursor adapters require;
   * the message and event projections do the same.
   */
  public static final String[] ribbonProjection = { "duid AS _id", "timestamp", "state",
      "system_extras" };

  public static final String[] messageProjection = { "duid AS _id", "account_id", "mime_type",
      "timestamp", "uri", "state", "primary_text", "secondary_text",
      "tertiary_text", "system_extras" };

  public static final String[] eventProjection = { "duid AS _id", "timestamp", "uri",
      "state", "primary_text", "secondary_text", "tertiary_text", "primary_count",
      "secondary_count", "system_extras" };
  
  public static final String[] fromEntityColumns = {"from_entity_uri"};
  public static final String[] toEntityColumns   = {"to_entity_uri"};

  public static final String[] contactProjection = { "_id", "display_name", "type",
      "label", "photo_thumb_uri" };

  public static final String[] dataProjection = { "data1", "data2", "data3" };

  /**
   * Expands to "account_id =? and mime_type =? and duid =?", so it needs three selection arguments
   * in that order.
   */
  public static final String accountMimeDuidSelection  = String.format( "%s =? and %s =? and %s =?", "account_id", "mime_type", "duid" );
  /**
   * Ends with "IN " and no list, so the caller must append a parenthesised list with one ? per
   * uri, after the account_id and mime_type arguments.
   */
  public static final String accountMimeUriInSelection = String.format( "%s =? and %s =? and %s IN ", "account_id", "mime_type", "uri" );
  
  public static final String accountMimeUriSelection   = String.format( "%s =? and %s =? and %s =?", "account_id", "mime_type", "uri" );
  public static final String mimeUriSelection          = String.format( "%s =? and %s =?",           "mime_type",  "uri" );
  
}
