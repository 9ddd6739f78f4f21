/*
 * Defines the global attribute URI on the account provider and a three-column projection; unlike
 * AttributeContract, it has no account_key column.
 */
package app.galsarel.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract of the global account attributes.
 *
 */
@SuppressWarnings("MissingJavadoc")
public final class GlobalAttributeContract implements BaseColumns
{
  public static final Uri globalAttributeUri = Uri.parse( "content://com.garrobex.account.provider/globalattribute" );

  public static final String[] projection = { _ID, "name", "value" };  
}
