package app.ringtone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.common.Logger2;

import com.garrobex.message.service.AccountAttributeValue;

import java.io.File;
import java.util.HashMap;

import app.device2.BuildFlags;

public final class RingtoneResolver
{

  /**
   * Returns the account's notification sound URI, or null for silence. A stored URI whose media
   * file is gone falls back to the system default notification sound.
   */
  public static Uri getSoundUri(Context context, HashMap<String, AccountAttributeValue> accountAttributes)
  {
    Uri defRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);

    String retVal = null;

    Uri ringtoneUri;

    final AccountAttributeValue ringtoneAttr = accountAttributes.get("SoundUri");

    if (ringtoneAttr != null && ringtoneAttr.valueBytes != null)
    {
      retVal = new String(ringtoneAttr.valueBytes);
      if (!TextUtils.isEmpty(retVal))
      {
        ringtoneUri = Uri.parse(retVal);

        //If the sound is now unavailable for example: was on sdcard and it has been removed
        if (!mediaFileExists(context, ringtoneUri))
        {
          ringtoneUri = defRingtoneUri;
        }
      }
      else
      {
        // An empty stored value means silent and gives null, not the default.
        ringtoneUri = null;
      }
    }
    else
    {
      // With no stored URI bytes, "SoundEnabled" must be present and hold an Integer, or this line
      // throws.
      boolean soundEnabled = (Integer) accountAttributes.get("SoundEnabled").getValue() > 0;
      if (soundEnabled)
      {
        ringtoneUri = defRingtoneUri;
        Logger2.log(BuildFlags.TAG,
            "AccountAttributes missing ATT_NAME_SOUND_URI, defaulting to system ringtone since sound enabled is on");
      }
      else
        ringtoneUri = null;
    }
    return ringtoneUri;
  }


  /**
   * Only MediaStore URIs are checked; any other authority counts as present. A MediaStore query
   * with no row counts as missing.
   */
  private static boolean mediaFileExists(Context context, Uri uri)
  {
    ContentResolver cr = context.getContentResolver();
    String authority = uri.getAuthority();
    boolean fileExists = true;
    if (MediaStore.AUTHORITY.equals(authority))
    {
      try (Cursor cursor = cr.query(uri, new String[]
          { MediaStore.MediaColumns.DATA }, null, null, null))
      {
        if (cursor.moveToFirst())
        {
          String filePath = cursor.getString(0);
          fileExists = new File(filePath).exists();
        }
        else
        {
          fileExists = false;
        }
      }
    }
    return fileExists;
  }
}
