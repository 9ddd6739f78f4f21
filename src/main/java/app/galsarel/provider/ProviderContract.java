package app.galsarel.provider;

import android.net.Uri;

/**
 * Useful functions for the contract providers
 *
 */
public abstract class ProviderContract
{

  public static Uri withAuthority( Uri uri, String authority )
  {
    // Replaces only the authority; a null uri throws NullPointerException.
    return uri.buildUpon().authority( authority ).build();
  }
}
