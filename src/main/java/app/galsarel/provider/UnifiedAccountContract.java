package app.galsarel.provider;

import android.net.Uri;

/**
 * Needed data for the unified account provider
 *
 */
public final class UnifiedAccountContract
    extends ProviderContract
{

  /*
   * Takes a Uri and converts it to the Unified Account equivalent.
   */
  public static Uri toUnifiedAccountUri( Uri uri )
  {
    // Only the authority changes; the scheme, path and query are kept.
    return uri.buildUpon().authority( "com.garrobex.unified.account.provider" ).build();
  }
}
