/*
 * Content provider whose data operations all do nothing: query, insert, update and delete are
 * logged and return null or 0, and getType reports a fixed string. Creating it logs and schedules
 * its own shutdown.
 */
package app.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class KeepAliveProvider extends ContentProvider {
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    Logger2.d("KeepAliveProvider", "Ignoring delete");
    return 0;
  }

  /**
   * The same fixed type string is returned for every Uri.
   */
  public String getType(Uri uri) {
    return "KeepAlive";
  }

  public Uri insert(Uri uri, ContentValues values) {
    Logger2.d("KeepAliveProvider", "Ignoring insert... returning null");
    return null;
  }

  public boolean onCreate() {
    Logger2.d("KeepAliveProvider", "Provider created");

    // Posted to the main looper, so shutdown() runs 5000 ms after creation on the main thread,
    // long after onCreate has returned true.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        Logger2.d("KeepAliveProvider", "Provider shutting down");
        KeepAliveProvider.this.shutdown();
      }
    }, 5000);
    return true;
  }

  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Logger2.d("KeepAliveProvider", "Ignoring query... returning null");
    return null;
  }

  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    Logger2.d("KeepAliveProvider", "Ignoring update");
    return 0;
  }
}
