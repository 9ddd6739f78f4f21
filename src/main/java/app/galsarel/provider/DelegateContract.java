/*
 * Defines the delegates URI on the account provider and an eleven-column projection: _ID,
 * account_key, name, address, five level columns and two flag columns.
 */
package app.galsarel.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract of the account delegates.
 *
 */
public final class DelegateContract implements BaseColumns
{
  public static final Uri delegatesUri = Uri.parse( "content://com.garrobex.account.provider/delegates" );

  public static final String[] projection = { _ID, "account_key", "name",
      "address", "calendar_level", "contacts_level",
      "inbox_level", "notes_level", "tasks_level",
      "receive_meeting_requests", "view_private_items" };
}
