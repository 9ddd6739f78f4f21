package app.galsarel.provider;

import android.net.Uri;

/**
 * Uri of the hub provider's remote search.
 *
 */
public final class RemoteSearchContract
    extends ProviderContract
{

  /**
   * A hub authority, not one of the unified providers; the path ends with a slash.
   */
  public static final Uri remoteSearchUri = Uri.parse( "content://com.garrobex.hub/remotesearch/" );
}
