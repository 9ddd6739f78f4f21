/*
 * Provides the settings provider URIs and a shared default ContentValues, which is filled once
 * when the class loads.
 */
package app.galsarel.provider;

import android.content.ContentValues;
import android.net.Uri;

/**
 * The public contract of the settings provider. Constants only.
 *
 */
public final class SettingsContract
{
  public static final Uri    settingsUri    = Uri.parse( "content://com.garrobex.settings.provider" );
  /**
   * All callers share this one mutable instance, so a put on it changes the defaults every caller
   * sees.
   */
  public static final ContentValues defaultValues = new ContentValues();

  static 
  {
      defaultValues.put( "StringSet", "" );
  };
  
    
  public interface PriorityPreferencesContract
  {
    public static final Uri priorityPreferencesUri  = Uri.parse( "content://com.garrobex.settings.provider/preferences.priority" );
  }
}
