package app.galsarel.provider;

import android.net.Uri;

/**
 * Useful functions for the unified cert provider
 *
 */
public class UnifiedCertContract
    extends ProviderContract
{

  public static Uri toUnifiedCertUri(Uri uri)
  {
    // Path and query carry over unchanged; only the authority is swapped.
    return withAuthority(uri, "com.garrobex.unified.cert.provider");
  } 
}
