package app.galsarel.provider;

import android.net.Uri;

/**
 * Points at the suitable unified provider
 *
 */
public final class UnifiedSettingsContract
    extends ProviderContract
{

  /* 
   * Takes a Uri and converts it to the Unified Settings equivalent.
   */
  public static Uri toUnifiedSettingsUri( Uri uri )
  {
    // Only the authority changes; the scheme, path and query are kept.
    return uri.buildUpon().authority( "com.garrobex.unified.settings.provider" ).build();
  }

}
