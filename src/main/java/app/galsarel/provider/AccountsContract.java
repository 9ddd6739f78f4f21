package app.galsarel.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract of the accounts table of the account provider (com.garrobex.account.provider).
 *
 */
public final class AccountsContract implements BaseColumns
{
  public static final Uri    PROVIDER_URI      = Uri.parse( "content://com.garrobex.account.provider" );

  public static final Uri    CONTENT_URI       = Uri.parse( "content://com.garrobex.account.provider/account" );
  public static final Uri    contentUri        = CONTENT_URI;
  public static final Uri    accountUri        = CONTENT_URI;
  public static final Uri    accountsUri       = CONTENT_URI;
  public static final Uri    ACCOUNTS_BASE_URI = CONTENT_URI;

  public static final String CONTENT_TYPE      = "vnd.android.cursor.dir/vnd.blackberry.account";
  public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.blackberry.account";

  /**
   * The type that the provider-changed broadcast carries for an account row uri ("account/#").
   */
  public static final String ACCOUNT_TYPE      = CONTENT_ITEM_TYPE;

  /**
   * Every column of the Accounts table, in table order.
   */
  public static final String[] FULL_PROJECTION = { _ID, "display_name", "name", "type", "cp_authority", "status",
      "capabilities", "package_name", "application_name", "application_icon", "description", "profile_id",
      "local_acct_id", "color", "show_splat", "application_icon_res_name", "automatic_add_addresses_field_type",
      "automatic_add_addresses_list" };
  public static final String[] fullProjection     = FULL_PROJECTION;
  public static final String[] PROJECTION         = FULL_PROJECTION;
  public static final String[] DEFAULT_PROJECTION = FULL_PROJECTION;

  public static final String[] ID_PROJECTION      = { _ID };
  public static final String[] idProjection       = ID_PROJECTION;

  /**
   * Read by index: 1 is the colour, then the name, the type and the capability flags.
   */
  public static final String[] CONTENT_PROJECTION = { _ID, "color", "name", "type", "capabilities" };
}
