package app.galsarel.provider;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Useful function and constants for interacting with the Unified Contact Provider
 *
 */
public final class UnifiedContactsContract
    extends ProviderContract
{
  public static final Uri contentUri      = Uri.parse( "content://com.garrobex.unified.contacts.provider" );
  public static final Uri unifiedUri      = Uri.parse( "content://com.garrobex.unified.contacts.provider/unified" );

  public static final Uri lookupUri       = Uri.withAppendedPath( unifiedUri, "lookup" );
  public static final Uri joinUri         = Uri.withAppendedPath( unifiedUri, "join" );
  public static final Uri splitUri        = Uri.withAppendedPath( unifiedUri, "split" );

  /**
   * System ContactsContract Uris moved to the unified authority, with no ids appended.
   */
  public static final Uri rawContactsUri  = buildNoIdUri( ContactsContract.RawContacts.CONTENT_URI );
  public static final Uri dataUri         = buildNoIdUri( ContactsContract.Data.CONTENT_URI );
  
  public static final Uri emailLookupUri  = Uri.withAppendedPath( contentUri,  "data/emails/lookup" );

  /**
   * Appends a source id (such as a formatted "profile-row" id) as the last path segment.
   */
  public static Uri withAppendedSid( Uri uri, String sid )
  {
    return Uri.withAppendedPath( uri, sid );
  }

  /**
   * Builds a unified Uri with just the uid as a parameter
   * @param uri  - the base to place the ids
   * @param uid  - unified id
   * 
   * @return the built Uri
   */
  public static Uri buildUidUri( Uri uri, String uid )
  {
    // The pid is null, so only uid is appended, and the authority is set to the unified provider.
    return buildPidUri( uri, uid, null );
  }

  /**
   * The Unified Contacts provider requires three ID types. However, they can differ and vary based on the URI being utilized in order to effeciently acquire 
   * the required data. For example:
   * <pre> 
   * -content://com.garrobex.unified.contacts.provider/unified/lookup/pid="id1"&sid="id2"&uid="id3"
   * -content://com.garrobex.unified.contacts.provider/unified"&sid="id2"&uid="id3"
   * -content://com.garrobex.unified.contacts.provider"&pid="id1"
   * </pre>
   * <p>This util is used to build the required ID tag. Any of the ids can be null if not needed. 
   * @param  builder  - The builder to update
   * @param  uid      - unifed id
   * @param  pid      - id of the element of type (Contacts.Entities.RowId, data.RowId)
   * @param  sid      - source id column
   * @param  lookup   - lookup key
   * 
   * @returns Built Uri
   * 
   */
  public static Uri appendIds( Uri.Builder builder, String uid, Long pid, Long sid, String lookup )
  {
    if ( uid != null )
    {
      builder.appendQueryParameter( "uid", uid );
    }

    if ( sid != null )
    {
      builder.appendQueryParameter( "sid", String.valueOf( sid ) );
    }

    if ( lookup != null )
    {
      builder.appendQueryParameter( "lookup", lookup );
    }

    // pid is unboxed, so -1 is compared by value, and -1 and null both mean no pid. uid, sid and
    // lookup are skipped only when null.
    if ( ( pid != null ) && ( pid != -1 ) )
    {
      builder.appendQueryParameter( "pid", String.valueOf( pid ) );
    }

    // Parameters are added in the order uid, sid, lookup, pid; e.g. uid "a" with pid 7 gives
    // ?uid=a&pid=7.
    return builder.build();
  }

  /**
   * Builds a lookup Uri with just the uid as a parameter
   * @param uri  - the base to place the ids
   * @param uid  - unique id to use in the selection
   * 
   * @return the built Uri
   */
  public static Uri buildLookupUri( Uri uri, String uid )
  {
    // Unlike buildUidUri, this keeps the Uri's own authority.
    return appendIds( uri.buildUpon(), uid, null, null, null );
  }

  /**
   * Builds a uri that has no id values appended
   * @param   uri
   * 
   * @return  uri
   */
  public static Uri buildNoIdUri( Uri uri )
  {
    return buildPidUri( uri, null, null );
  }

  /**
   * Builds a Uri appended with the uid and pid. @see buildUnifiedUri()
   * 
   * @param uri
   * @param uid
   * @param pid
   * 
   * @returns uri
   */
  public static Uri buildPidUri( Uri uri, String uid, Long pid )
  {
    return buildUnifiedUri( uri, uid, pid, null );
  }

  /**
   * Attaches Unified ids to the Uri. The ids are differentiated by keys. The keys will be UID, PID and SID. Invalid ids are represented as null or -1. A null uri returns a null Uri.
   * @param uri
   * @param uid
   * @param pid
   * @param sid
   * 
   * @returns uri
   */
  public static Uri buildUnifiedUri( Uri uri, String uid, Long pid, Long sid )
  {
    // A null uri returns null here; the other builders call methods on their uri directly.
    if ( uri == null )
    {
      return null;
    }
    return appendIds( uri.buildUpon().authority( "com.garrobex.unified.contacts.provider" ), uid, pid, sid, null );
  }

  private static Long getLongParam( Uri uri, String id )
  {
    String value = uri.getQueryParameter( id );
    if ( value == null )
    {
      return null;
    }
    // A non-numeric parameter throws NumberFormatException; a missing one returns null.
    return ( Long.valueOf( value ) );
  }

  public static Long getPid( Uri uri )
  {
    return getLongParam( uri, "pid" );
  }

  public static String getPidSelection( Long pid )
  {
    // e.g. pid 42 gives "pid42_selection", and a null pid gives "pidnull_selection".
    return String.format( "pid%s_selection", pid );
  }

  /**
   * Utility method to provide the length of an AssetFileDescriptor correctly
   * 
   * @param afd
   * 
   * @return the length, or the bytes available from its stream if the length is unknown
   */
  public static int getLength( AssetFileDescriptor afd )
  {
    int len = (int) afd.getLength();

    // UNKNOWN_LENGTH is -1; in that case the length comes from the stream instead.
    if ( len == AssetFileDescriptor.UNKNOWN_LENGTH )
    {
      FileInputStream fis = null;

      try
      {
        fis = afd.createInputStream();
        // available() counts only the bytes readable without blocking, which can be fewer than the
        // whole content.
        return fis.available();
      }
      catch ( IOException e )
      {
        // If the stream cannot be opened, UNKNOWN_LENGTH (-1) is returned.
        return len;
      }
      finally
      {
        if ( fis != null )
        {
          // A failure to close is ignored, so it cannot replace the value already being returned.
          try
          {
            fis.close();
          }
          catch ( IOException ignored )
          {
          }
        }
      }
    }
    else
    {
      return len;
    }
  }

  public static Long getSid( Uri uri )
  {
    return getLongParam( uri, "sid" );
  }

  public static final class GroupsContract
  {
    public static final Uri groupsUri = Uri.parse( "content://com.garrobex.unified.contacts.provider/groups" );
  }

  public static final class GroupMembersContract
  {
    public static final Uri groupMembersUri = Uri.parse( "content://com.garrobex.unified.contacts.provider/group_members" );
  }
}
