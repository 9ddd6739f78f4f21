package app.galsarel.provider;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Collection of useful functions relating to Uris
 *
 */
public class UriUtils
{

  /**
   * Build a URI for syncing. If an id is given, we add it to the URI.
   *
   * @param  srcUri     - Uri to build
   * @param  id         - if not -1, then append that id.
   * @param  isSyncUri  - if true, then indicates to ContentProvider that this is a SyncAdapter URI.
   *
   * @return            - built URI
   */
  public static Uri buildSyncUri( Uri srcUri, long id, boolean isSyncUri )
  {
    Uri uri = srcUri;
    // Only -1 means no id. Any other value, including 0, is appended as a path segment.
    if ( id != -1 )
    {
      uri = ContentUris.withAppendedId( srcUri, id );
    }
    // caller_is_syncadapter is the query parameter Android providers read to detect sync adapter
    // calls.
    return isSyncUri ? uri.buildUpon().appendQueryParameter( "caller_is_syncadapter", "true" ).build() : uri;
  }

  public static Uri buildSyncUri( Uri srcUri, boolean isSyncUri )
  {
    return buildSyncUri( srcUri, -1, isSyncUri );
  }

  /**
   * Indicates, given a provided Uri, if it was made to be used by a SyncAdapter
   * 
   * @param  uri     -the uri to check
   * 
   * @return - true if the caller_is_syncadapter query parameter is "true"
   */
  public static boolean isSyncAdapterUri( Uri uri )
  {
    String param = uri.getQueryParameter( "caller_is_syncadapter" );
    // Only the exact lowercase string "true" counts; "1" or "TRUE" give false.
    return (param != null && param.equals( "true" ));
  }
}
