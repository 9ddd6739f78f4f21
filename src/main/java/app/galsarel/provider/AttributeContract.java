/*
 * Defines the attribute table URI on the account provider and a five-column projection whose first
 * column, _ID, comes from BaseColumns.
 */
package app.galsarel.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract of the account attributes.
 *
 */
@SuppressWarnings("MissingJavadoc")
public final class AttributeContract implements BaseColumns
{
  public static final Uri attributeUri = Uri.parse( "content://com.garrobex.account.provider/attribute" );

  public static final String[] projection = { _ID, "account_key", "name",
      "value", "pim_type" };  
}
